/*
 * Draws a rounded card with a title, a bordered row of equal-width day columns, an optional hint
 * subtitle and bottom spacing. Each column shows the day's name above a checked or unchecked icon,
 * chosen by whether the day's id is in selectedDayIds. Taps are only reported to onDayClick. The
 * card keeps no selection state, so a caller must update selectedDayIds and recompose for a tap to
 * show.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.shm.parent.R
import com.tortetra.base.views.LabelItemView
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.CardBackground
import com.tortetra.ui.theme.TextHint
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.customTextStyle

/**
 * The caller's modifier comes first in the chain, so any padding it adds lies outside the rounded
 * background.
 */
@Composable
fun PracticeDayCard(
    days: List<PlanPracticeDay>,
    selectedDayIds: Collection<Int>,
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    onDayClick: ((PlanPracticeDay) -> Unit)? = null
) {
    // Clipping before background keeps the background rounded; the padding is horizontal only, so
    // vertical spacing comes from the title's top padding and the final spacer.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(CardBackground)
            .padding(horizontal = 18.dp)
    ) {
        LabelItemView(
            title,
            Modifier.padding(top = 20.dp)
        )

        // The 77dp height splits into a 38dp name strip, a 1dp line and 38dp left for the icon
        // box.
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .border(1.dp, Color(0xFFEAEBF1))
                .fillMaxWidth()
                .height(77.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            days.forEachIndexed { index, day ->
                // Divider between day columns
                if (index > 0) {
                    Spacer(
                        modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(Color(0xFFEAEBF1))
                    )
                }

                // A day whose id appears in the collection is selected, and two days sharing an id
                // are selected together.
                val selected = day.id in selectedDayIds
                // weight(1f) splits the width left after the 1dp dividers evenly among the days;
                // an empty list leaves an empty bordered strip. The click modifier is attached
                // even when onDayClick is null, in which case a tap does nothing.
                val itemModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickableNoRipple {
                        onDayClick?.invoke(day)
                    }

                Column(
                    modifier = itemModifier
                ) {
                    Text(
                        text = day.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .background(Color(0xFFF3F4FA))
                            .wrapContentSize(Alignment.Center),
                        style = customTextStyle(color = TextPrimary, fontSize = 12.sp, lineHeight = 17.sp)
                    )

                    Spacer(
                        modifier = Modifier
                            .height(1.dp)
                            .fillMaxWidth()
                            .background(Color(0xFFEAEBF1))
                    )

                    // fillMaxSize takes the height remaining under the name strip and line,
                    // centering the icon there.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Checked and unchecked icons differ in size, 24x16dp against 20x4dp. With
                        // a null contentDescription, screen readers get no selection state.
                        Image(
                            painter = painterResource(
                                if (selected) R.mipmap.ic_practice_day_checked else R.mipmap.ic_practice_day_unchecked
                            ),
                            contentDescription = null,
                            modifier = Modifier
                                .width(if (selected) 24.dp else 20.dp)
                                .height(if (selected) 16.dp else 4.dp)
                        )
                    }
                }
            }
        }

        // A null subtitle omits the text and its 12dp gap; an empty string still draws both.
        subtitle?.let {
            Text(
                it,
                Modifier.padding(top = 12.dp),
                style = customTextStyle(color = TextHint, fontSize = 12.sp, lineHeight = 18.sp)
            )
        }

        // Supplies the bottom spacing, since the column's padding is horizontal only.
        Spacer(Modifier.height(20.dp))
    }
}
