/*
 * Shows a modal prompt to bind a phone number, drawn only while GlobalDialogController's
 * contentFlow holds a non-null value. The flow decides whether the dialog is visible, while the
 * text and callbacks come from the content parameter. Every exit calls dismiss() on the controller
 * first and then one callback: onCancel for back or close, onConfirm for the left button,
 * onNoShowAgain for the right. BindPhoneTip draws the icon-and-text rows, and buildBindPhoneTitle
 * highlights a keyword in the title.
 */
package com.tortetra.navigation.compose.globaldialog

import Res.R

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState

import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.dialogBackgroundColor
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.customTextStyle

@Composable
fun BindPhoneDialog(content: GlobalDialogContent.BindPhoneDialogContent) {
    // Collecting the flow as state makes this composable recompose whenever the controller shows
    // or clears a dialog.
    val currentContent by GlobalDialogController.instance.contentFlow.collectAsState()

    // Both the back press and the close icon come here, so both run onCancel. The two buttons
    // below dismiss without calling onCancel.
    fun dismissDialog() {
        GlobalDialogController.instance.dismiss()
        content.onCancel.invoke()
    }

    // This is registered before the early return below, so it is set up on every composition. When
    // the content is null the handler is disabled and back presses go to the app's other handlers.
    BackHandler(enabled = currentContent != null) {
        dismissDialog()
    }

    // Once the controller clears its content, nothing is drawn, even though this composable may
    // still be in the tree.
    if (currentContent == null) {
        return
    }

    // The empty click handler takes taps on the dimmed scrim so they don't reach the screen
    // underneath, and it does not dismiss the dialog. The scrim colour is black at alpha 0x99,
    // which is 153/255, or about 60%.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickableNoRipple { }
            .background(Color(0x99000000)),
        contentAlignment = Alignment.Center,
    ) {
        // TopCenter alignment puts both the card and the header image, which is drawn after the
        // card and so on top of it, at the top centre of this box.
        Box(
            modifier = Modifier
                .padding(horizontal = 48.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The 66dp top padding is about half the 133dp header image (133 / 2 = 66.5), so half
            // the image overlaps the card's top edge. The clip comes before the background so the
            // fill follows the rounded corners.
            Column(
                modifier = Modifier
                    .padding(top = 66.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(dialogBackgroundColor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 关闭按钮
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(69.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Modifier order decides the sizes here. The outer 10dp padding offsets the
                    // icon from the corner, and size(17dp) with an inner 2dp padding leaves 17 -
                    // 2*2 = 13dp for the icon. Because the click modifier comes after the inner
                    // padding, only that 13dp area responds to taps.
                    Image(
                        painter = painterResource(R.mipmap.ic_dialog_close),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 10.dp, end = 10.dp)
                            .size(17.dp)
                            .padding(2.dp)
                            .clickableNoRipple { dismissDialog() }
                    )
                }

                // 标题
                Text(
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth(),
                    text = buildBindPhoneTitle(),
                    style = customTextStyle(
                        color = Color(0xFF0C0C0D),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                    ),
                )

                // There is no horizontal padding here, so the description spans the full card
                // width, unlike the title's 20dp inset.
                Text(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth(),
                    text = getString2(R.string.bind_phone_desc),
                    style = customTextStyle(
                        color = Color(0xFF6C6C6D),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                    ),
                )

                Column(
                    modifier = Modifier
                        .padding(start = 24.dp, end = 24.dp, top = 14.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The first tip has no top padding, and each later tip adds 10dp, so the gaps
                    // fall only between rows.
                    BindPhoneTip(text = getString2(R.string.bind_phone_tip_first))
                    BindPhoneTip(
                        text = getString2(R.string.bind_phone_tip_second),
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    BindPhoneTip(
                        text = getString2(R.string.bind_phone_tip_third),
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }

                Row(
                    modifier = Modifier
                        .padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 30.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons get weight(1f), so they split the row equally once the 22dp
                    // spacer is taken out. This one passes its own border and fill colours, while
                    // the primary button leaves them out and uses DialogButton's defaults.
                    DialogButton(
                        Modifier.weight(1f),
                        40,
                        3,
                        11,
                        getString2(R.string.bind_phone_secondary_button),
                        customTextStyle(
                            color = Color(0xFFA8AEBC),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                        Color(0xFFD0D5E1),
                        Color(0xFFF5F7FB),
                    ) {
                        // The secondary button runs onConfirm.
                        GlobalDialogController.instance.dismiss()
                        content.onConfirm.invoke()
                    }

                    Spacer(modifier = Modifier.width(22.dp))

                    DialogButton(
                        Modifier.weight(1f),
                        40,
                        3,
                        11,
                        getString2(R.string.bind_phone_primary_button),
                        customTextStyle(
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                    ) {
                        // The primary button runs onNoShowAgain.
                        GlobalDialogController.instance.dismiss()
                        content.onNoShowAgain.invoke()
                    }
                }
            }

            // 顶部插图，压在卡片上沿
            Image(
                painter = painterResource(R.mipmap.ic_bind_phone_header),
                contentDescription = null,
                modifier = Modifier.size(133.dp),
                contentScale = ContentScale.FillBounds
            )
        }
    }
}

/**
 * Draws one tip row: a 20dp icon, then text that fills the rest of the width. Because the text has
 * weight(1f), long text wraps inside the row instead of pushing past it. Top alignment keeps the
 * icon level with the first line, and a 20sp line height roughly matches the icon's 20dp height.
 */
@Composable
private fun BindPhoneTip(
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_bind_phone_tip),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )

        Text(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            text = text,
            style = customTextStyle(
                color = Color(0xFF797979),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
        )
    }
}

/**
 * Builds the title from the localized string, then finds the first match of a fixed keyword and
 * makes it bold in the theme's primary colour. If the translation does not contain the keyword,
 * indexOf returns -1 and the title stays plain. Only the first match is styled.
 */
@Composable
private fun buildBindPhoneTitle(): AnnotatedString = buildAnnotatedString {
    val title = getString2(R.string.bind_phone_title)
    append(title)

    val keyword = "绑定手机号"
    val start = title.indexOf(keyword)
    if (start >= 0) {
        // The keyword is 5 characters long, so a match at index 2 styles the range from 2 to 7,
        // with 7 excluded.
        addStyle(
            style = SpanStyle(
                color = getAppTheme().primaryColor,
                fontWeight = FontWeight.Bold,
            ),
            start = start,
            end = start + keyword.length,
        )
    }
}
