/*
 * Draws a rounded summary card: a bold title, then a row of stat columns with thin dividers
 * between them, then an optional progress line and an optional status line. Each optional section
 * is drawn only when its argument is non-null. The progress line may also show a tappable action.
 * Stat values and status values take their text colour from the data. All other colours and fonts
 * come from the shared theme helpers.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.getCardBackground
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.ui.theme.getSecondaryTextColor
import com.tortetra.ui.theme.getTitleTextColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun PlanSummaryCard(
    title: String,
    stats: List<PlanSummaryStat>,
    progress: PlanSummaryProgress? = null,
    status: PlanSummaryStatus? = null,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the fill stays inside the rounded corners. Padding comes
    // last so it insets the content, not the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(getCardBackground())
            .padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            style = customTextStyle(
                color = getTitleTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp
            )
        )

        // The row has a fixed 63dp height and does not wrap. Stats are placed left to right in
        // list order.
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .height(63.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A divider goes before every stat except the first. For example, three stats give
            // stat, divider, stat, divider, stat.
            stats.forEachIndexed { index, stat ->
                if (index > 0) {
                    // The Spacer measures 13dp plus 16dp of bottom padding, which is 29dp in all.
                    // The row centres those 29dp, so the 13dp line sits 8dp above the stat centre
                    // line. The 28dp start padding is the gap before the line.
                    Spacer(
                        modifier = Modifier
                            .padding(start = 28.dp, bottom = 16.dp)
                            .width(1.dp)
                            .height(13.dp)
                            .background(Color(0x19000000))
                    )
                }
                // The first column has no start padding. Later ones get 28dp, so each divider has
                // 28dp of space on both sides.
                Column(
                    modifier = Modifier.padding(
                        start = if (index == 0) 0.dp else 28.dp,
                        bottom = 10.dp
                    ),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stat.value,
                        style = customTextStyle(
                            color = stat.valueColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = getRoundedFontFamily()
                        )
                    )
                    Text(
                        text = stat.label,
                        style = customTextStyle(
                            color = getSecondaryTextColor(),
                            fontSize = 12.sp
                        )
                    )
                }
            }
        }

        progress?.let { planProgress ->
            Row(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight of 1f gives the progress text all remaining width. This pushes the
                // action text to the row's end edge.
                Text(
                    text = planProgress.text,
                    modifier = Modifier.weight(1f),
                    style = customTextStyle(
                        color = getSecondaryTextColor(),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                )
                // The action is drawn only when its label is non-empty and a callback exists.
                // These checks let both nullable fields be used below without further null
                // handling.
                if (!planProgress.actionText.isNullOrEmpty() && planProgress.onAction != null) {
                    Text(
                        text = planProgress.actionText,
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .clickableNoRipple { planProgress.onAction.invoke() },
                        style = customTextStyle(
                            color = getAppTheme().accentColor,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )
                    )
                }
            }
        }

        // Label and value sit next to each other with no gap or separator. Any spacing must
        // already be part of the label text.
        status?.let { planStatus ->
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = planStatus.label,
                    style = customTextStyle(
                        color = getSecondaryTextColor(),
                        fontSize = 14.sp
                    )
                )
                Text(
                    text = planStatus.value,
                    style = customTextStyle(
                        color = planStatus.valueColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = getRoundedFontFamily()
                    )
                )
            }
        }
    }
}
