/*
 * Draws a plan summary card as a Box whose text lines are placed by fixed top padding instead of a
 * Column, so each line sits at an absolute offset. When there is no current-progress text, the
 * card height and the button offset both shrink by 26.dp, which is the gap between lines. Showing
 * the button adds 65.dp to the height (252 against 187). overviewTextStyle supplies the shared
 * body style.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.getSpacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.ui.theme.BodyTextColor
import com.tortetra.ui.theme.CardBackgroundColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun PlanOverviewCard(
    data: PlanOverviewCardData,
    modifier: Modifier = Modifier,
    onActionClick: (() -> Unit)? = null
) {
    // This single flag drives three things: whether the fourth text line is drawn, the 26.dp cut
    // in card height and the 26.dp cut in button offset.
    val hideProgress = data.currentProgressText == null
    // The button sits at 184.dp with the progress line, or 158.dp without it, so it moves up into
    // the space the missing line would take.
    val actionTop = 184.dp - if (hideProgress) 26.dp else 0.dp
    // The height condition must match the button condition below, or the button is clipped or
    // leaves empty space. Example heights: 252.dp with button and progress, 226.dp with button
    // only, 187.dp with progress only, 161.dp with neither.
    Box(
        modifier = modifier
            .padding(start = getSpacingSize(), top = 15.dp, end = getSpacingSize())
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .height(if (data.actionText != null && onActionClick != null) (252.dp - if (hideProgress) 26.dp else 0.dp) else (187.dp - if (hideProgress) 26.dp else 0.dp))
            .background(color = CardBackgroundColor)
            .padding(start = 29.dp, end = 23.dp, top = 8.dp, bottom = 15.dp)
    ) {
        Text(
            text = data.title,
            modifier = Modifier.padding(top = 16.dp),
            style = customTextStyle(
                color = TitleTextColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp
            )
        )
        // The dates and progress lines are spaced 26.dp apart (68, 94, 120, 146), the same step
        // that is removed when the last line is hidden.
        Text(
            text = data.startDateText,
            modifier = Modifier.padding(top = 68.dp),
            style = overviewTextStyle()
        )
        Text(
            text = data.endDateText,
            modifier = Modifier.padding(top = 94.dp),
            style = overviewTextStyle()
        )
        Text(
            text = data.practiceProgressText,
            modifier = Modifier.padding(top = 120.dp),
            style = overviewTextStyle()
        )
        // Reading the value into a local lets the null check smart-cast it to a non-null String.
        val currentProgressText = data.currentProgressText
        if (currentProgressText != null) {
            Text(
                text = currentProgressText,
                modifier = Modifier.padding(top = 146.dp),
                style = overviewTextStyle(),
                maxLines = 1
            )
        }
        val actionText = data.actionText
        // The button is skipped when either the label or the callback is null.
        if (actionText != null && onActionClick != null) {
            CustomButton(
                Modifier
                    .padding(top = actionTop, end = 6.dp)
                    .fillMaxWidth(),
                47,
                4,
                12,
                actionText,
                onClick = onActionClick
            )
        }
        val statusIconResId = data.statusIconResId
        if (statusIconResId != null) {
            // The icon is centred vertically at the right edge and overlaps the text instead of
            // taking layout space. It has no content description, so accessibility services treat
            // it as decorative.
            Image(
                painter = painterResource(id = statusIconResId),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(top = 16.dp)
                    .size(85.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * This 14.sp body style is shared by every line except the title.
 */
@Composable
fun overviewTextStyle() = customTextStyle(
    color = BodyTextColor,
    fontSize = 14.sp,
    lineHeight = 20.sp
)
