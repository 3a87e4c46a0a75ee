/*
 * Shows a modal confirm dialog only while the caller's showDialog state is true. The caller owns
 * that state, and every built-in way of closing sets it to false before running any callback. The
 * card stacks, top to bottom: an optional close icon (or a spacer in its place), an optional
 * warning row, a body made of either custom composable content or centred text, and a row with an
 * optional cancel button and a confirm button. Whether back presses or outside taps close it
 * depends on two flags that are both off by default.
 */
package com.tortetra.base.views.common

import Res.R

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.tortetra.base.smallIconSize
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.dialogBackgroundColor
import com.tortetra.ui.theme.getAppTheme

/**
 * The default texts come from getString2 and the default confirm text colour from getAppTheme,
 * evaluated each time the function is called without them. onCancel and onConfirm must always be
 * given, while onExtra runs only from the close icon and defaults to an empty lambda.
 */
@Composable
fun CommonVerifyDialog(
    showDialog: MutableState<Boolean>,
    content: String,
    bodyContent: (@Composable () -> Unit)? = null,
    cancelText: String = getString2(R.string.cancel),
    confirmText: String = getString2(R.string.confirm),
    warningText: String = getString2(R.string.warning),
    showWarning: Boolean = true,
    cancelColor: Color = Color(0xFFF5F7FB),
    cancelTextColor: Color = Color(0xFFD0D5E1),
    confirmColor: Color = Color(0xFFA7A3F1),
    confirmTextColor: Color = getAppTheme().primaryColor,
    accentColors: Boolean = true,
    showCancelButton: Boolean = true,
    showCloseIcon: Boolean = true,
    dismissOnBackPress: Boolean = false,
    dismissOnClickOutside: Boolean = false,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onExtra: (() -> Unit)? = {}
) {
    // When the state is false nothing is composed, so setting it to false from any handler removes
    // the dialog on the next recomposition.
    if (showDialog.value) {
        // onDismissRequest fires only for the back press or outside tap enabled in
        // DialogProperties. With both flags false by default, only the close icon and the buttons
        // can close the dialog. usePlatformDefaultWidth is false so the content can span the
        // window instead of the platform's default dialog width.
        Dialog(
            onDismissRequest = { showDialog.value = false },
            properties = DialogProperties(
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside,
                usePlatformDefaultWidth = false
            )
        ) {
            // The full-size box acts as the outside area. Taps on the empty space around the card
            // land here and close the dialog when dismissOnClickOutside is true.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (dismissOnClickOutside) {
                            Modifier.clickableNoRipple {
                                showDialog.value = false
                            }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The padding comes before clip and background, so the 48 dp side margins stay
                // transparent and belong to the outer box. Tapping those margins therefore also
                // dismisses the dialog.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 48.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(dialogBackgroundColor)
                        .then(
                            if (dismissOnClickOutside) {
                                // Swallows clicks so they don't reach the dismissing outer box
                                Modifier.clickableNoRipple {
                                }
                            } else {
                                Modifier
                            }
                        )
                ) {
                    // The icon box is 17 dp with 2 dp of inner padding, and it is pushed to the
                    // end edge by align(Alignment.End) inside the column.
                    if (showCloseIcon){
                        Image(
                            painter = painterResource(R.mipmap.ic_close),
                            contentDescription = "close",
                            modifier = Modifier
                                .padding(
                                    top = 11.dp,
                                    end = 9.dp
                                )
                                .align(Alignment.End)
                                .size(17.dp)
                                .padding(2.dp)
                                .clickableNoRipple {
                                    // State is cleared before onExtra runs, so the dialog hides
                                    // even if the callback throws or is null.
                                    showDialog.value = false
                                    onExtra?.invoke()
                                }
                        )
                    }else{
                        // Keeps roughly the same top gap as the icon's 11 dp padding plus its 17
                        // dp size, so the content does not jump up when the icon is hidden.
                        Spacer(Modifier.height(28.dp))
                    }
                    if(showWarning){
                        Row(horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            Image(
                                painter = painterResource(R.mipmap.ic_warning),
                                contentDescription = "warning",
                                modifier = Modifier.size(22.dp)
                            )
                            Text(
                                text = warningText,
                                style = customTextStyle(lineHeight = 24.sp, fontSize = 17.sp, color = Color(0xFF0C0C0D)),
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }


                    // A non-null bodyContent replaces the content text entirely. The content
                    // string is still required but is not shown in that case.
                    if (bodyContent != null) {
                        Column(modifier = Modifier
                            .padding(start = 25.dp, top = 10.dp, end = 25.dp)
                            .fillMaxWidth()
                        ) {
                            bodyContent.invoke()
                        }
                    } else {
                        Text(
                            modifier = Modifier
                                .padding(start = 25.dp, top = 10.dp, end = 25.dp)
                                .fillMaxWidth(),
                            text = content,
                            textAlign = TextAlign.Center,
                            style = customTextStyle(lineHeight = 24.sp, fontSize = 14.sp, color = Color(0xFF6C6C6D)),
                        )
                    }

                    // smallIconSize gives the side insets, so the buttons' horizontal margin
                    // follows that value rather than a fixed dp.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = smallIconSize,
                                top = 20.dp,
                                end = smallIconSize,
                                bottom = 30.dp
                            ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The cancel button and its 22 dp gap are added or dropped together.
                        // Without them the confirm button, weighted 1f, fills the whole row
                        // between the smallIconSize insets.
                        if (showCancelButton) {
                            CustomButton(
                                modifier = Modifier.weight(1f),
                                height = 40,
                                shadowHeight = 3,
                                cornerRadius = 11,
                                text = cancelText,
                                textStyle = customTextStyle(
                                    color = Color(0xFFA8AEBC),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.W500
                                ),
                                shadowColor = cancelTextColor,
                                backgroundColor = cancelColor,
                                onClick = {
                                    showDialog.value = false
                                    onCancel()
                                }
                            )

                            Spacer(Modifier.width(22.dp))
                        }


                        // The red pair is used only when accentColors and showWarning are both
                        // true. For example, showWarning false with accentColors true falls back
                        // to confirmColor and confirmTextColor. confirmTextColor is passed as the
                        // shadow colour, and no text style is given for this button.
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            height = 40,
                            shadowHeight = 3,
                            cornerRadius = 11,
                            text = confirmText,
                            shadowColor = if (accentColors && showWarning) Color(0xFFF27474) else confirmTextColor,
                            backgroundColor = if (accentColors && showWarning) Color(0xFFFD8888) else confirmColor,
                            onClick = {
                                showDialog.value = false
                                onConfirm.invoke()
                            }
                        )
                    }
                }
            }
        }
    }
}
