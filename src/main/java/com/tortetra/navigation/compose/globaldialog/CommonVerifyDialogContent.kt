/*
 * Draws a full-screen modal confirmation dialog for a CommonVerifyDialogContent whenever
 * GlobalDialogController holds any content, and sends every way out of it back through that
 * controller. The card stacks a close image, an optional title row with an icon, the description
 * and one or two buttons. Texts, colors, alignment and callbacks come from the content's fields,
 * and some styles are fixed here. Every exit first clears the controller and only then runs the
 * matching callback from the content. The exits are the close image, the system back action and
 * both buttons. Back and the close image both end in onClose, so a caller cannot tell them apart.
 */
package com.tortetra.navigation.compose.globaldialog

import Res.R

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.DialogBackground
import com.tortetra.ui.theme.customTextStyle

/**
 * Takes the content to render as a parameter. The controller's flow only decides whether anything
 * is drawn, so the text and callbacks come from the argument.
 */
@Composable
fun CommonVerifyDialog(
    content: GlobalDialogContent.CommonVerifyDialogContent
) {
    // Collected as state, so dismiss() setting the flow to null recomposes this function and
    // removes the dialog.
    val current by GlobalDialogController.contentFlow.collectAsState()
    // While this function is composed, the system back action is consumed here and handled exactly
    // like the close image.
    BackHandler(onBack = { onBackPressed(content) })

    current?.let {
        Box(
            Modifier
                .fillMaxSize()
                // swallow taps on the scrim
                .clickableNoRipple { }
                .background(Color(0x99000000)),
            Alignment.Center
        ) {
            Column(
                Modifier
                    .padding(horizontal = 48.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(DialogBackground)
            ) {
                // The outer padding places the icon 11dp from the top and 9dp from the end. The
                // trailing 2dp padding inside the 17dp size leaves a 13dp area (17 - 2 - 2) that
                // both draws the image and takes the click.
                Image(
                    painter = painterResource(R.mipmap.z),
                    contentDescription = "close",
                    modifier =
                        Modifier
                            .padding(0.dp, 11.dp, 9.dp, 0.dp)
                            .align(Alignment.End)
                            .size(17.dp)
                            .padding(2.dp)
                            .clickableNoRipple { onCloseClick(content) }
                )
                // When hasTitle is false, the whole row, icon included, is left out and the
                // description sits directly under the close image.
                if (content.hasTitle) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(0.dp, 8.dp, 0.dp, 0.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.mipmap.b),
                            contentDescription = "warning",
                            modifier = Modifier.size(22.dp)
                        )
                        Text(
                            modifier = Modifier.padding(8.dp, 0.dp, 0.dp, 0.dp),
                            text = content.title,
                            style = customTextStyle(
                                color = Color(0xFF0C0C0D),
                                fontSize = 17.sp,
                                lineHeight = 24.sp
                            )
                        )
                    }
                }
                // The description is always shown, and its alignment is taken from descTextAlign
                // instead of being fixed here.
                Text(
                    modifier = Modifier
                        .padding(25.dp, 10.dp, 25.dp, 0.dp)
                        .fillMaxWidth(),
                    text = content.desc,
                    style = customTextStyle(
                        color = Color(0xFF6C6C6D),
                        fontSize = 14.sp,
                        lineHeight = 24.sp
                    ),
                    textAlign = content.descTextAlign
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(25.dp, 20.dp, 25.dp, 30.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons use weight(1f). With the cancel button shown, they split the
                    // width left after the 22dp spacer equally; without it, the confirm button
                    // fills the whole row.
                    if (content.showNavButton) {
                        DialogButton(
                            modifier = Modifier.weight(1f),
                            height = 40,
                            3,
                            11,
                            text = content.cancelBtnTxt,
                            textStyle = customTextStyle(
                                color = Color(0xFFA8AEBC),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 20.sp
                            ),
                            backgroundColor = content.cancelFgColor,
                            pressBackgroundColor = content.cancelBgColor
                        ) { onFirstButtonClick(content) }
                        Spacer(Modifier.width(22.dp))
                    }
                    // When useWarningButtonStyle is set, the content's confirm colors are replaced
                    // by a fixed pair for both the normal and the pressed state.
                    DialogButton(
                        modifier = Modifier.weight(1f),
                        height = 40,
                        3,
                        11,
                        text = content.confirmBtnTxt,
                        backgroundColor = if (content.useWarningButtonStyle) Color(0xFFFD8888) else content.confirmFgColor,
                        pressBackgroundColor = if (content.useWarningButtonStyle) Color(0xFFF27474) else content.confirmBgColor
                    ) { onSecondButtonClick(content) }
                }
            }
        }
    }
}

/**
 * Dismisses before calling onConfirm. A callback that calls GlobalDialogController.show for a
 * follow-up dialog therefore keeps it on screen instead of having it cleared afterwards.
 */
private fun onSecondButtonClick(content: GlobalDialogContent.CommonVerifyDialogContent) {
    GlobalDialogController.dismiss()
    content.onConfirm()
}

/**
 * Same order as the confirm path: clear the dialog, then run onCancel.
 */
private fun onFirstButtonClick(content: GlobalDialogContent.CommonVerifyDialogContent) {
    GlobalDialogController.dismiss()
    content.onCancel()
}

/**
 * Ends in onClose, the same callback the back action uses.
 */
private fun onCloseClick(content: GlobalDialogContent.CommonVerifyDialogContent) {
    GlobalDialogController.dismiss()
    content.onClose()
}

/**
 * Identical to onCloseClick, so both exits reach onClose after the dialog is cleared.
 */
private fun onBackPressed(content: GlobalDialogContent.CommonVerifyDialogContent) {
    GlobalDialogController.dismiss()
    content.onClose()
}
