/*
 * Renders a plan progress card from a PlanProgressSummaryCardData value, top to bottom: a header
 * row with the title and a colored status chip, a row pairing a progress label with
 * PlanProgressView, two lines of summary text, and an optional action row. Data flows one way from
 * the data object into text, colors and the bar, and the card keeps no state of its own. The
 * action row appears only when statusAction is non-null. Its button appears only when
 * onActionClick is also supplied, so a caller can show the status value without making it
 * clickable.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.views.common.CustomButton
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.bodyTextColor
import com.tortetra.ui.theme.surfaceColor
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.theme.valueFontFamily

/**
 * Shared by the progress label and both summary lines, so changing it restyles all three together.
 */
@Composable
fun progressSummaryTextStyle(): TextStyle {
    return appTextStyle(
        color = bodyTextColor(),
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}

@Composable
fun PlanProgressSummaryCard(
    data: PlanProgressSummaryCardData,
    modifier: Modifier = Modifier,
    onActionClick: (() -> Unit)? = null
) {
    // Modifier order matters here: the first 10dp top padding sits outside the clipped rounded
    // background as a margin, while the later 29dp/24dp padding insets the content inside the
    // colored surface; reordering would move the margin inside the surface or paint past the
    // rounded corners.
    Column(
        modifier = modifier
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(color = surfaceColor())
            .padding(
                start = 29.dp,
                top = 24.dp,
                end = 29.dp,
                bottom = 24.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The fixed 28dp height with bottom alignment lines up the bottoms of the 24sp-line title
        // and the smaller chip, and SpaceBetween pushes the chip to the far right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                modifier = Modifier,
                text = data.title,
                style = appTextStyle(
                    color = titleTextColor(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp
                ),
            )

            // Padding is split around clip and background: the outer 2dp bottom lifts the whole
            // chip off the row's bottom edge, while the inner 6/1/3dp inset the text inside the
            // colored box.
            Text(
                modifier = Modifier
                    .padding(bottom = 2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(data.progressStatusBackgroundColor)
                    .padding(start = 6.dp, end = 6.dp, top = 1.dp, bottom = 3.dp),
                text = data.progressStatusText,
                style = appTextStyle(
                    color = data.progressStatusTextColor,
                    fontSize = 12.sp
                )
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = data.progressLabel,
                style = progressSummaryTextStyle()
            )
            // weight(1f) gives the bar all width left after the label; because padding comes
            // first, the 12dp gap is taken out of that weighted slot.
            PlanProgressView(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
                currentProgress = data.currentProgress,
                expectedProgress = data.expectedProgress,
                progressLagLevel = data.progressLagLevel
            )
        }
        Text(
            modifier = Modifier.padding(top = 10.dp),
            text = data.expectedEndDateText,
            style = progressSummaryTextStyle()
        )
        Text(
            modifier = Modifier.padding(top = 6.dp),
            text = data.practiceProgressText,
            style = progressSummaryTextStyle()
        )
        // When statusAction is null the whole row, including its top padding, is left out of the
        // layout.
        data.statusAction?.let { action ->
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = action.label,
                    style = appTextStyle(
                        color = bodyTextColor(),
                        fontSize = 12.sp
                    )
                )
                Text(
                    text = action.value,
                    style = appTextStyle(
                        color = action.valueColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = valueFontFamily()
                    )
                )
                // Checked separately from statusAction, so the label and value still show without
                // a handler.
                if (onActionClick != null) {
                    // Arguments are passed by position in CustomButton's parameter order, with
                    // only onClick named, so a change to that signature must be mirrored here; the
                    // label text is drawn in surfaceColor.
                    CustomButton(
                        Modifier
                            .padding(start = 10.dp)
                            .width(66.dp),
                        22,
                        2,
                        6,
                        action.actionText,
                        appTextStyle(
                            color = surfaceColor(),
                            fontSize = 11.sp
                        ),
                        action.actionBackgroundColor,
                        action.actionForegroundColor,
                        onClick = onActionClick
                    )
                }
            }
        }
    }
}
