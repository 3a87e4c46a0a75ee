/*
 * Builds a stateless hint screen. EditProgressHintView hands EditProgressHintLayout a title, a 171
 * dp square image, paddings, a row of two buttons and a body. The body stacks a notice card above
 * an advice card. Every user action goes to one of the four callbacks the caller supplies, so all
 * navigation happens with the caller. The system back press and the left button both call onBack,
 * and the two underlined links in the advice card call onUnitDictation and onStudyPlan.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.views.common.CustomButton
import com.tortetra.biz.user.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.BodyTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * The lambdas are passed straight through without being wrapped. onBack is used in three places:
 * the back handler, the layout and the left button, so every back route calls the same
 * caller-supplied action.
 */
@Composable
fun EditProgressHintView(
    onBack: () -> Unit,
    onContinue: () -> Unit,
    onUnitDictation: () -> Unit,
    onStudyPlan: () -> Unit,
) {
    // BackHandler catches the system back press only while this composable is in the composition;
    // without it the press would go to the enclosing back dispatcher and skip onBack.
    BackHandler(onBack = onBack)
    EditProgressHintLayout(
        title = stringResource(R.string.edit_progress_hint_title),
        imageRes = R.mipmap.ic_edit_progress_hint,
        imageWidth = 171.dp,
        imageHeight = 171.dp,
        titleTopPadding = 90.dp,
        startPadding = 48.dp,
        onBack = onBack,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Both buttons use weight(1f) inside a full-width Row, so they split the width
                // left after the 18 dp gap equally; on a 360 dp row each button gets (360 - 18) /
                // 2 = 171 dp. This one gets its grey look from explicit text, background and
                // border colors.
                CustomButton(
                    modifier = Modifier.weight(1f),
                    height = 59,
                    shadowHeight = 5,
                    cornerRadius = 16,
                    text = stringResource(Res.R.string.back),
                    textStyle = customTextStyle(
                        color = Color(0xFFA8AEBC),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    backgroundColor = Color(0xFFF5F7FB),
                    borderColor = Color(0xFFD0D5E1),
                    onClick = onBack,
                )
                // No backgroundColor or borderColor is passed here, so this button takes whatever
                // defaults CustomButton supplies.
                CustomButton(
                    modifier = Modifier.weight(1f),
                    height = 59,
                    shadowHeight = 5,
                    cornerRadius = 16,
                    text = stringResource(R.string.edit_progress_continue),
                    textStyle = customTextStyle(
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    onClick = onContinue,
                )
            }
        },
        content = {
            ProgressCancellationExplanation(
                title = stringResource(R.string.progress_cancellation_title),
                content = stringResource(R.string.progress_cancellation_content),
            )
            ProgressOperationAdvice(
                onUnitDictation = onUnitDictation,
                onStudyPlan = onStudyPlan,
            )
        },
    )
}

/**
 * This is the only public composable after the entry point. The caller's modifier is applied
 * first, so anything it adds sits outside the clip, background and padding below.
 */
@Composable
fun ProgressCancellationExplanation(
    title: String,
    content: String,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here: clip before background paints a rounded fill, and the padding
    // after background insets the text inside that fill instead of around it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFFFDF4))
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null contentDescription leaves the icon out of accessibility services, and the
            // title text beside it is read instead.
            Image(
                painter = painterResource(Res.R.mipmap.ic_hint),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 5.dp),
                style = customTextStyle(
                    color = Color(0xFF0C0C0D),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        // A 24 sp line height on 14 sp text gives wrapped body lines extra spacing; the advice
        // body below uses the same style.
        Text(
            text = content,
            modifier = Modifier.padding(top = 6.dp),
            style = customTextStyle(
                color = BodyTextColor,
                fontSize = 14.sp,
                lineHeight = 24.sp,
            ),
        )
    }
}

@Composable
private fun ProgressOperationAdvice(
    onUnitDictation: () -> Unit,
    onStudyPlan: () -> Unit,
) {
    // The first padding(top = 20.dp) comes before clip and background, so it is an outer gap from
    // the notice card; the second padding is the inner inset.
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8F5FF))
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A 16 dp corner on a text only about 3 + line height + 3 dp tall rounds the ends fully,
        // which makes the label a pill.
        Text(
            text = stringResource(R.string.progress_operation_advice_label),
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFAEA8F9))
                .padding(horizontal = 13.dp, vertical = 3.dp),
            style = customTextStyle(
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        // Each section starts with a ProgressAdviceTitle, whose own 20 dp top padding spaces the
        // sections apart.
        ProgressAdviceTitle(stringResource(R.string.progress_advice_title))
        Text(
            text = stringResource(R.string.progress_advice_content),
            modifier = Modifier.padding(top = 6.dp),
            style = customTextStyle(
                color = BodyTextColor,
                fontSize = 14.sp,
                lineHeight = 24.sp,
            ),
        )

        ProgressAdviceTitle(stringResource(R.string.progress_advice_unit_dictation))
        // Both links show the same string, so only the title above each one tells the user which
        // action it triggers.
        ProgressAdviceLink(
            onClick = onUnitDictation,
        )

        ProgressAdviceTitle(stringResource(R.string.progress_advice_study_plan))
        ProgressAdviceLink(
            onClick = onStudyPlan,
        )
    }
}

/**
 * The Spacer serves as a 4 by 16 dp rounded accent bar. It only shows because background is
 * applied after width, height and clip.
 */
@Composable
private fun ProgressAdviceTitle(title: String) {
    Row(
        modifier = Modifier
            .padding(top = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(
            modifier = Modifier
                .width(4.dp)
                .height(16.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF9087F2)),
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            style = customTextStyle(
                color = Color(0xFF0C0C0D),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

@Composable
private fun ProgressAdviceLink(
    onClick: () -> Unit,
) {
    // Padding is applied before clickableNoRipple, so the 6 dp gap above the text stays outside
    // the clickable area and only the text itself responds to taps.
    Text(
        text = stringResource(R.string.progress_advice_link),
        modifier = Modifier
            .padding(top = 6.dp)
            .clickableNoRipple(onClick),
        style = customTextStyle(
            color = getAppTheme().linkColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textDecoration = TextDecoration.Underline,
            lineHeight = 20.sp,
        ),
    )
}
