/*
 * Shows a modal confirmation dialog whenever the shared showDialog state is true, and hides it by
 * writing false back to that same state. The caller owns the MutableState: setting it to true
 * opens the dialog. The close icon, the cancel button and the confirm button each first clear the
 * flag and then run their own callback (onClose, onCancel or onConfirm). The isWarning flag
 * decides two things: whether the icon-and-title row appears, and whether the confirm button uses
 * the configured colors or fixed ones.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_alerm
import zalretia.shareui.generated.resources.share_ui_ic_close_x
import zalretia.shareui.generated.resources.share_ui_plan_modify_dialog_title

//通用弹框
@Composable
fun CommonVerifyDialog(
    showDialog: MutableState<Boolean>,
    content: String,
    cancelText: String,
    confirmText: String,
    title: String = stringResource(Res_2.string.share_ui_plan_modify_dialog_title),
    isWarning: Boolean = true,
    cancelContainerColor: Color = Color(0xFFF5F7FB),
    cancelContentColor: Color = Color(0xFFD0D5E1),
    confirmContainerColor: Color = Color(0xFFA7A3F1),
    confirmContentColor: Color = Color(0xFF9087F2),
    showCancelButton: Boolean = true,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onClose: () -> Unit = {}
) {
    // Nothing is composed while the flag is false, so the caller's state alone controls
    // visibility. The defaults, including the title string resource, are still resolved on each
    // call.
    if (showDialog.value) {
        // Back presses and outside taps are turned off, so the user has to use one of the dialog's
        // own controls to leave it. Turning off the platform default width lets the backdrop below
        // fill the whole window instead of a narrow platform-sized box.
        Dialog(
            onDismissRequest = { showDialog.value = false },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            )
        ) {
            // Fills the window behind the panel and centres it, so the panel's width comes only
            // from its 48dp horizontal margins.
            Box( //背景
                Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000)),
                contentAlignment = Alignment.Center
            ) {
                //中间的弹框
                Column( //最上面的面板
                    Modifier
                        .padding(horizontal = 48.dp)
                        .fillMaxWidth()
                        .clip(shape = RoundedCornerShape(16.dp))
                        .background(Color.White)
                ) {
                    // The 2dp inner padding comes after size(17.dp) and before the click handler.
                    // That leaves a 13dp square (17 − 2 − 2) for both the drawn icon and its tap
                    // area.
                    Image(
                        modifier = Modifier
                            .padding(end = 9.dp, top = 11.dp)
                            .align(Alignment.End)
                            .size(17.dp)
                            .padding(2.dp)
                            .clickableNoRipple {
                                // The flag is cleared before onClose runs, so the callback can set
                                // it back to true to reopen the dialog.
                                showDialog.value = false
                                onClose()
                            },
                        painter = painterResource(Res.drawable.share_ui_ic_close_x),
                        contentDescription = "close"
                    )
                    // When isWarning is false, the title is never shown, even if the caller passes
                    // one. Only the content text appears above the buttons.
                    if (isWarning) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The warning icon is 22dp and is centred vertically against the 24sp
                            // line height of the title.
                            Image(
                                modifier = Modifier.size(22.dp),
                                painter = painterResource(Res.drawable.share_ui_ic_alerm),
                                contentDescription = "warning"
                            )
                            Text(
                                text = title,
                                modifier = Modifier.padding(start = 8.dp),
                                style = commonTextStyle(
                                    color = Color(0xFF0C0C0D),
                                    fontSize = 17.sp,
                                    lineHeight = 24.sp,
                                )
                            )
                        }
                    }
                    // The content is centred and inset by 25dp on each side, so long messages wrap
                    // within the panel rather than reaching its edges.
                    Text(
                        text = content,
                        modifier = Modifier
                            .padding(top = 10.dp, start = 25.dp, end = 25.dp)
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = commonTextStyle(
                            color = Color(0xFF6C6C6D),
                            fontSize = 14.sp,
                            lineHeight = 24.sp,
                        )
                    )
                    // The 30dp bottom padding also serves as the panel's bottom margin, because
                    // the Column itself has no vertical padding.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, end = 24.dp, bottom = 30.dp, top = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the cancel button is hidden, its spacer is skipped as well, and the
                        // confirm button's weight gives it the whole row width.
                        if (showCancelButton) {
                            // The same sizing arguments (40, 3, 11) are passed here and to the
                            // confirm button, so the two buttons match. The cancel label color is
                            // fixed, while the two cancel color parameters are passed through in
                            // content-then-container order.
                            CommonButton(
                                Modifier.weight(1f),
                                40,
                                3,
                                11,
                                cancelText,
                                commonTextStyle(
                                    color = Color(0xFFA8AEBC),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                cancelContentColor,
                                cancelContainerColor,
                                onClick = {
                                    showDialog.value = false
                                    onCancel()
                                }
                            )
                            // The 22dp gap is taken out before the weighted buttons split the
                            // remaining width, so each button gets half of what is left.
                            Spacer(modifier = Modifier.width(22.dp))
                        }
                        // Confirm clears the flag before calling onConfirm, for the same reason as
                        // cancel: the callback can reopen the dialog. Its label is always white,
                        // whichever colors are used.
                        CommonButton(
                            Modifier.weight(1f),
                            40,
                            3,
                            11,
                            confirmText,
                            commonTextStyle(
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            // warning dialogs use fixed red colors instead of the configured ones
                            if (isWarning) Color(0xFFF27474) else confirmContentColor,
                            if (isWarning) Color(0xFFFD8888) else confirmContainerColor,
                            onClick = {
                                showDialog.value = false
                                onConfirm()
                            }
                        )
                    }
                }
            }
        }
    }
}
