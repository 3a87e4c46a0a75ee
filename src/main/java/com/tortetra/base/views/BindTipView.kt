/*
 * Renders a full-screen prompt that asks the user to bind an account: an image and explanatory
 * text scroll in the upper area, and a fixed button column sits below. Visibility belongs to the
 * caller through the shared isShowTipView state; this code only ever sets it to false, and never
 * sets it back to true. The confirm button opens "login_page" with bind arguments, and the
 * optional back button and the system back gesture hide the tip only when needBack is set. The
 * skip button stores the "no_bind_tips" preference and pops the navigator. BindTipTextSection and
 * BindTipItem build the styled text and the icon rows shown in the upper area.
 */
package com.tortetra.base.views

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import com.tortetra.base.smallIconSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import androidx.compose.foundation.clickable
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.hintTextColor
import com.tortetra.ui.theme.surfaceColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding

/**
 * Shared log tag for the enter, dispose, back and confirm trace lines, so one instance's lifecycle
 * can be filtered from the log.
 */
const val TRACE_TAG = "BindTipTrace"

@Composable
fun BindTipView(
    needBack: Boolean,
    showSkip: Boolean = false,
    isPage: Boolean = true,
    isShowTipView: MutableState<Boolean>,
    fromUserInfo: Boolean = false,
) {
    // Only the middle column scrolls; the button column is outside it, so the buttons stay in
    // place while long text scrolls.
    val scrollState = rememberScrollState()

    // The tag is keyed on the identity of the state object, so it is rebuilt only when the caller
    // passes a different MutableState, and log lines from separate tip instances can be told
    // apart.
    val tag = remember(isShowTipView) { "bindTip@${System.identityHashCode(isShowTipView)}" }
    // The Unit key runs this once when the view enters composition, and onDispose runs when it
    // leaves; the enter line logs the parameter values from the first composition only.
    DisposableEffect(Unit) {
        Logger.error(TRACE_TAG, "$tag enter needBack=$needBack isPage=$isPage fromUserInfo=$fromUserInfo visible=${isShowTipView.value}")
        onDispose { Logger.error(TRACE_TAG, "$tag dispose visible=${isShowTipView.value}") }
    }

    // The handler is always enabled, so a system back press is consumed even when needBack is
    // false; in that case nothing happens and the screen stays up.
    BackHandler {
        if (needBack) {
            Logger.error(TRACE_TAG, "$tag backHandler hideTip fromUserInfo=$fromUserInfo visibleBefore=${isShowTipView.value}")
            isShowTipView.value = false
        }
    }

    // Outer column: the main area takes weight(1f), so it gets whatever height the fixed-height
    // button column leaves.
    Column(
        modifier = Modifier
            .background(surfaceColor)
            .fillMaxSize()
            // empty click handler keeps taps from passing through
            .clickable { }
            .safeStatusBarsPadding(),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        // ===== 主体内容 =====
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {

            // Top illustration, a 210dp square inset 38dp from the top and fitted without
            // cropping.
            Image(
                painter = painterResource(R.mipmap.u),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 38.dp)
                    .size(210.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(34.dp))

            // The text section adds its own horizontal padding, so none is applied here.
            BindTipTextSection()
        }

        // ===== 底部按钮 =====
        Column(
            modifier = Modifier
                .padding(horizontal = smallIconSize)
                .fillMaxWidth()
                .height(if (isPage) 168.dp else 88.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {

            // The bottom column is 168dp tall in page mode and 88dp otherwise. In page mode the
            // tip is hidden before the log line runs, so visibleAfterHide reads false; otherwise
            // it shows the unchanged value. In both modes the login page then opens with isBind
            // true and the caller's fromUserInfo flag.
            CustomButton(
                modifier = Modifier.fillMaxWidth(),
                54,
                text = getString2(R.string.i),
                textStyle = customTextStyle(
                    color = surfaceColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                ),
                onClick = {
                    if (isPage) {
                        isShowTipView.value = false
                    }
                    Logger.error(TRACE_TAG, "$tag confirmPushLogin fromUserInfo=$fromUserInfo visibleAfterHide=${isShowTipView.value}")
                    ZNavigator.navigateWithArguments(
                        "login_page",
                        mapOf(
                            "isBind" to true,
                            "isFromUserInfoCheckPage" to fromUserInfo
                        )
                    )
                }
            )

            // The secondary button and its hint appear only when going back is allowed; this
            // button hides the tip whatever isPage is, unlike the confirm and skip buttons.
            if (needBack) {
                CustomButton(
                    modifier = Modifier
                        .padding(top = 15.dp)
                        .fillMaxWidth(),
                    54,
                    text = getString2(R.string.u),
                    textStyle = customTextStyle(
                        color = Color(0xFFA8AEBC),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp
                    ),
                    borderColor = Color(0xFFD0D5E1),
                    backgroundColor = Color(0xFFF5F7FB),
                    onClick = {
                        isShowTipView.value = false
                    }
                )
                // The hint is centred by its own align modifier, overriding the column's start
                // alignment.
                Text(
                    text = getString2(R.string.v),
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .align(Alignment.CenterHorizontally),
                    style = customTextStyle(
                        color = hintTextColor,
                        fontSize = 12.sp,
                        lineHeight = 24.sp
                    )
                )
            }

            // Skip stores the "no_bind_tips" flag and leaves the screen through the navigator; the
            // tip state is cleared first only in page mode.
            if (showSkip) {
                CustomButton(
                    modifier = Modifier
                        .padding(top = 25.dp)
                        .fillMaxWidth(),
                    54,
                    text = getString2(R.string.y3),
                    textStyle = customTextStyle(
                        color = Color(0xFFA8AEBC),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp
                    ),
                    borderColor = Color(0xFFD0D5E1),
                    backgroundColor = Color(0xFFF5F7FB),
                    onClick = {
                        if (isPage) {
                            isShowTipView.value = false
                        }
                        SharedPrefUtils.commitBoolean("no_bind_tips", true)
                        ZNavigator.navigateBack()
                    }
                )
            }
        }
    }
}

/**
 * Builds the text block: a title with one highlighted phrase, a grey subtitle, and three icon rows
 * aligned as a group.
 */
@Composable
fun BindTipTextSection(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        // 第一行：加粗高亮
        val fullText = getString2(R.string.A)
        // The title is an AnnotatedString so that one phrase can take a different colour and
        // weight from the rest.
        val builder = AnnotatedString.Builder().apply {
            append(fullText)

            // indexOf returns -1 when the phrase is absent, so the check skips the style instead
            // of passing a negative range.
            val startIndex = fullText.indexOf("完善账号信息")
            if (startIndex >= 0) {
                // The end offset is the start plus 6, which equals the length of the searched
                // phrase. For example, if the phrase starts at index 3, characters 3 to 8 (end
                // offset 9, exclusive) are styled; changing the phrase means changing the 6 as
                // well.
                addStyle(
                    SpanStyle(
                        color = appColors.highlight,
                        fontWeight = FontWeight.Bold
                    ),
                    startIndex,
                    startIndex + 6
                )
            }
        }
        Text(
            text = builder.toAnnotatedString(),
            modifier = Modifier
                .padding(horizontal = smallIconSize)
                .fillMaxWidth(),
            style = customTextStyle(
                color = Color(0xFF0C0C0D),
                fontSize = 20.sp,
                textAlign = TextAlign.Start,
                lineHeight = 24.sp
            )
        )

        Spacer(modifier = Modifier.height(20.dp))

        // This subtitle has no horizontal padding, unlike the title and the item rows, so it lines
        // up with the screen edges.
        Text(
            text = getString2(R.string.w),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = customTextStyle(
                color = Color(0xFF6C6C6D),
                fontSize = 14.sp,
                textAlign = TextAlign.Start,
                lineHeight = 20.sp
            )
        )

        // 三行小 item 对齐
        Box(
            modifier = Modifier
                .padding(
                    start = smallIconSize,
                    top = 10.dp,
                    end = smallIconSize
                )
                .fillMaxWidth()
        ) {
            // IntrinsicSize.Max sizes the column from its tallest intrinsic content, so the three
            // rows get one measured height.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.height(IntrinsicSize.Max)
            ) {
                // The first row has no top padding; the next two are spaced 10dp apart.
                BindTipItem(getString2(R.string.x))
                BindTipItem(getString2(R.string.y), modifier = Modifier.padding(top = 10.dp))
                BindTipItem(getString2(R.string.z), modifier = Modifier.padding(top = 10.dp))
            }
        }
    }
}

/**
 * One checklist row: a 20dp icon followed by grey text 10dp to its right, vertically centred
 * against each other.
 */
@Composable
fun BindTipItem(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // The icon is decorative here, with an empty content description and a fixed 20dp size
        // whatever the text length.
        Image(
            painter = painterResource(R.mipmap.q0),
            contentDescription = "",
            modifier = Modifier.size(20.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 10.dp),
            style = customTextStyle(
                color = Color(0xFF797979),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
    }
}
