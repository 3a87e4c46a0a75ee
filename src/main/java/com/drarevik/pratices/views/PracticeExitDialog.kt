/*
 * Shows a modal exit-confirmation dialog whose visibility is a caller-owned MutableState<Boolean>.
 * The caller sets the state to true to show it, and composition then renders a full-screen Dialog
 * holding a card 290dp wide. The card has three tap targets: the close icon and the two buttons.
 * Each one first sets the state to false and then calls onUserClick, passing true only from the
 * first button. Back presses and outside taps are turned off, so those three targets are the only
 * ways out through this code.
 */
package com.drarevik.pratices.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.drarevik.pratices.R
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.TextColorLV2
import com.tortetra.ui.theme.customTextStyle

/**
 * 练习退出确认弹窗。
 *
 * @param showDialog 控制弹窗是否显示。
 * @param onUserClick 按钮点击回调：第一个按钮传 true，关闭图标和第二个按钮传 false。
 */
@Composable
fun PracticeExitDialog(
    showDialog: MutableState<Boolean>,
    onUserClick: (Boolean) -> Unit
) {
    // The caller must keep this state across recompositions, for example with remember; reading
    // value here makes the dialog appear and disappear whenever the caller or a handler flips it.
    if (showDialog.value) {
        // With back press and outside taps disabled, the platform will not call onDismissRequest
        // for those events. usePlatformDefaultWidth = false lets the content's fillMaxSize cover
        // the whole window instead of a default dialog width.
        Dialog(
            onDismissRequest = { dismissDialog(showDialog) },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // The same state and callback are passed down so each tap target can close the dialog
            // and report the choice without any other shared state.
            DialogContent(
                showDialog = showDialog,
                onUserClick = onUserClick
            )
        }
    }
}

/**
 * This is the single place that hides the dialog; all three tap handlers go through it before
 * notifying the caller.
 */
private fun dismissDialog(showDialog: MutableState<Boolean>) {
    showDialog.value = false
}

@Composable
private fun DialogContent(
    showDialog: MutableState<Boolean>,
    onUserClick: (Boolean) -> Unit
) {
    // This full-window layer centres the card and consumes taps on the dimmed area, so a tap
    // outside the card does nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickableNoRipple {
                // 空点击，拦截背景区域的点击事件。
            },
        contentAlignment = Alignment.Center
    ) {
        // Children stack from the top-left of this 290dp box. The background starts 29dp down, so
        // the top 29dp of the 129dp study image rises above the card's edge.
        Box(
            modifier = Modifier.width(290.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // 弹窗底图背景。
            Image(
                painter = painterResource(R.mipmap.practice_exit_bg),
                contentDescription = "bg",
                modifier = Modifier
                    .padding(top = 29.dp)
                    .width(290.dp)
                    .height(248.dp),
                contentScale = ContentScale.Fit
            )
            // 右上角关闭图标，点击后关闭弹窗并回调 false。
            Image(
                painter = painterResource(R.mipmap.practice_exit_close),
                contentDescription = "good",
                modifier = Modifier
                    .padding(start = 257.dp, top = 52.dp)
                    .width(17.dp)
                    .height(17.dp)
                    .clickableNoRipple {
                        // The icon sits at start 257dp with width 17dp, so it ends at 274dp and
                        // leaves 16dp to the card's right edge. Its top of 52dp places it 23dp
                        // below the background's top.
                        onCloseClick(showDialog, onUserClick)
                    }
            )
            // 内容列：主图、提示文案、双按钮。
            Column(
                modifier = Modifier
                    .padding(horizontal = 30.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.mipmap.practice_exit_study),
                    contentDescription = "study",
                    modifier = Modifier
                        .width(101.dp)
                        .height(129.dp)
                )
                // The string is looked up at composition time through getString2 on the resource
                // id.
                Text(
                    text = R.string.practice_exit_message.getString2(),
                    modifier = Modifier.padding(top = 16.dp),
                    style = customTextStyle(
                        color = Color(0xFF0C0C0D),
                        fontSize = 17.sp,
                        lineHeight = 24.sp
                    ),
                    textAlign = TextAlign.Center
                )
                // The column's inner width is 290 − 2·30 = 230dp. After the 20dp spacer, each
                // weight-1 button gets (230 − 20) / 2 = 105dp.
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // 第一个按钮，关闭弹窗并回调 true。
                    CustomButton(
                        modifier = Modifier.weight(1f),
                        text = R.string.practice_exit_confirm.getString2(),
                        height = 40,
                        shadowHeight = 3,
                        cornerRadius = 11,
                        textStyle = customTextStyle(
                            color = Color(0xFFA8AEBC),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        ),
                        shadowColor = Color(0xFFD0D5E1),
                        backgroundColor = Color(0xFFF5F7FB),
                        onClick = {
                            onExitConfirmed(showDialog, onUserClick)
                        }
                    )
                    // This fixed gap is subtracted before the weights split the remaining row
                    // width.
                    Spacer(modifier = Modifier.width(20.dp))
                    // 第二个按钮，关闭弹窗并回调 false。
                    CustomButton(
                        modifier = Modifier.weight(1f),
                        text = R.string.practice_exit_cancel.getString2(),
                        height = 40,
                        shadowHeight = 3,
                        cornerRadius = 11,
                        textStyle = customTextStyle(
                            color = TextColorLV2,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        ),
                        onClick = {
                            onContinueClick(showDialog, onUserClick)
                        }
                    )
                }
            }
        }
    }
}

/** 关闭图标：关闭弹窗并回调 false。 */
private fun onCloseClick(
    showDialog: MutableState<Boolean>,
    onUserClick: (Boolean) -> Unit
) {
    dismissDialog(showDialog)
    // The state is already false when the callback runs, so the caller can set it back to true to
    // show the dialog again.
    onUserClick(false)
}

/** 第一个按钮：关闭弹窗并回调 true。 */
private fun onExitConfirmed(
    showDialog: MutableState<Boolean>,
    onUserClick: (Boolean) -> Unit
) {
    dismissDialog(showDialog)
    // This is the only path that reports true; the caller treats it as the confirm result.
    onUserClick(true)
}

/** 第二个按钮：关闭弹窗并回调 false。 */
private fun onContinueClick(
    showDialog: MutableState<Boolean>,
    onUserClick: (Boolean) -> Unit
) {
    dismissDialog(showDialog)
    // This reports false, the same value as the close icon, so the caller cannot tell these two
    // taps apart.
    onUserClick(false)
}
