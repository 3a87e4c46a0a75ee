/*
 * Builds the card-style Compose views for the plan-editing screens: a seek bar for the daily
 * question count, a checkbox list, a radio list and a four-column grid of practice days. None of
 * these views keeps state of its own. The caller passes in the current selection (an index, a
 * collection of values, one value or a set of day ids), receives each tap through a callback, and
 * must recompose the view with the updated selection before the change shows. Selection is matched
 * by equality, so the values passed in need a meaningful equals.
 */
package com.drarevik.shm.parent.plan.view

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.views.CustomSeekBar
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.base.views.LabelItemView
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.modifier.clickableNoRippleEnabled
import com.tortetra.ui.theme.CardBackgroundColor
import com.tortetra.ui.theme.PrimaryTextColor
import com.tortetra.ui.theme.SecondaryTextColor
import com.tortetra.ui.theme.customTextStyle

/**
 * Shows a seek bar over the given points. It reports each change as a position plus the point
 * itself. The default selectedValue reads the point at selectedIndex and falls back to 0 when the
 * index is out of range. For example, with point values 10, 20 and 30, index 1 gives 20 and index
 * 5 gives 0. That default is worked out from the arguments of the call, so a caller that passes
 * its own selectedValue can make it disagree with selectedIndex.
 */
@Composable
fun DailyQuestionCountView(
    questionCountPoints: List<CustomSeekBarPoint>,
    selectedIndex: Int,
    onQuestionCountSelected: (Int, CustomSeekBarPoint) -> Unit,
    modifier: Modifier = Modifier,
    title: String,
    hint: String,
    selectedValue: Int = questionCountPoints.getOrNull(selectedIndex)?.value ?: 0,
    extraContent: (@Composable (Int) -> Unit)? = null,
) {
    // clip comes before background, so the fill is rounded. Padding comes after background, so the
    // 20dp inset sits inside the coloured card. Only horizontal padding is set here, which is why
    // the bottom gap comes from the closing Spacer.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(CardBackgroundColor)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top
    ) {
        LabelItemView(
            title,
            modifier = Modifier.padding(top = 20.dp)
        )
        // The callback gets back the point, and indexOf finds its position by equality. If the
        // point is equal to more than one entry, the first index is reported. If it equals none,
        // the index is -1.
        CustomSeekBar(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth(),
            data = questionCountPoints,
            defaultValueIndex = selectedIndex,
            onValueChange = {
                onQuestionCountSelected(questionCountPoints.indexOf(it), it)
            }
        )
        Text(
            text = hint,
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth(),
            style = customTextStyle(
                color = SecondaryTextColor,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        )
        // The extra content receives selectedValue from the current arguments. After a drag, it
        // shows the new value only once the caller recomposes with the new index.
        extraContent?.invoke(selectedValue)
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Lists options as checkbox rows. A tap on a row passes that option's value to onOptionToggle, and
 * the caller adds it to or removes it from selectedValues. A row shows as checked when its value
 * is contained in selectedValues. With a Set this lookup is hashed; with a List it is a linear
 * scan on every recomposition.
 */
@Composable
fun <T> PlanMultiChoiceCard(
    title: String,
    options: List<PlanMultiChoiceItem<T>>,
    selectedValues: Collection<T>,
    onOptionToggle: (T) -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = CardBackgroundColor,
    hint: String? = null,
    onHintClick: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    // Padding here covers all four sides, so unlike the other cards this one needs no trailing
    // Spacer.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 4dp by 16dp accent bar with rounded ends, drawn in the same colour as the hint
            // link.
            Spacer(
                modifier = Modifier
                    .clip(RoundedCornerShape(2.dp))
                    .width(4.dp)
                    .height(16.dp)
                    .background(Color(0xFF9991F2))
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 8.dp),
                style = customTextStyle(
                    color = PrimaryTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // The hint link is only shown when it has both text and a click handler
            if (!hint.isNullOrEmpty() && onHintClick != null) {
                // The weighted Spacer takes all spare width in the Row, which pushes the hint link
                // to the far end.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = hint,
                    modifier = Modifier.clickableNoRipple {
                        onHintClick()
                    },
                    style = customTextStyle(
                        color = Color(0xFF9991F2),
                        fontSize = 12.sp
                    )
                )
            }
        }
        // enabled only controls whether a row reacts to taps. The checkbox images look the same
        // either way, and the hint link stays clickable even when enabled is false.
        options.forEach { option ->
            Row(
                modifier = Modifier
                    .padding(top = 13.dp)
                    .fillMaxWidth()
                    .clickableNoRippleEnabled(
                        enabled = enabled,
                    ) {
                        onOptionToggle(option.value)
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(
                        if (option.value in selectedValues) {
                            R.mipmap.ic_check_selected
                        } else {
                            R.mipmap.ic_check_unselected
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                // A weight with fill set to false lets the label take only the width it needs. The
                // recommend tag then sits right after short labels, while long labels wrap instead
                // of pushing the tag out of the row.
                Text(
                    text = option.label,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f, false),
                    style = customTextStyle(
                        color = PrimaryTextColor,
                        fontSize = 14.sp
                    )
                )
                if (option.recommended) {
                    Image(
                        painter = painterResource(R.mipmap.ic_recommend_tag),
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .width(41.dp)
                            .height(16.dp),
                        contentDescription = null
                    )
                }
            }
        }
    }
}

/**
 * Lists options as radio rows. Each tap reports that option's value, and the caller decides the
 * new selectedValue. A null selectedValue marks no row, unless T is nullable and some option's
 * value is itself null, in which case that row matches.
 */
@Composable
fun <T> PlanSingleChoiceCard(
    title: String,
    options: List<PlanSingleChoiceItem<T>>,
    selectedValue: T?,
    onOptionSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = CardBackgroundColor,
    onTrailingOptionSelected: (T) -> Unit = {},
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top
    ) {
        LabelItemView(
            title,
            modifier = Modifier.padding(top = 20.dp)
        )
        options.forEachIndexed { index, option ->
            Row(
                modifier = Modifier
                    .padding(top = if (index == 0) 15.dp else 12.dp)
                    .fillMaxWidth()
                    .clickableNoRipple {
                        onOptionSelected(option.value)
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(
                        if (selectedValue == option.value) {
                            R.mipmap.ic_radio_selected
                        } else {
                            R.mipmap.ic_radio_unselected
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Text(
                    text = option.label,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f, false),
                    style = customTextStyle(
                        color = PrimaryTextColor,
                        fontSize = 14.sp,
                        lineHeight = 18.sp
                    )
                )
                // The trailing label has its own tap target. That target passes the row's value to
                // onTrailingOptionSelected, whose default does nothing.
                if (option.trailingLabel != null) {
                    Text(
                        text = option.trailingLabel!!,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .clickableNoRipple { onTrailingOptionSelected(option.value) },
                        style = customTextStyle(
                            color = Color(0xFF9991F2),
                            fontSize = 14.sp,
                            lineHeight = 18.sp
                        )
                    )
                }
                if (option.recommended) {
                    Image(
                        painter = painterResource(R.mipmap.ic_recommend_tag),
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .width(41.dp)
                            .height(16.dp),
                        contentDescription = null
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Shows selectable days as bordered chips in a grid. A chip counts as selected when its id is in
 * selectedDayIds, and a tap hands the whole day to onDaySelected so the caller can update the ids.
 */
@Composable
fun PracticeDaySelectView(
    days: List<PlanPracticeDay>,
    selectedDayIds: Collection<Int>,
    onDaySelected: (PlanPracticeDay) -> Unit,
    modifier: Modifier = Modifier,
    title: String,
    hint: String? = null,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(CardBackgroundColor)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top
    ) {
        LabelItemView(
            title,
            modifier = Modifier.padding(top = 20.dp)
        )
        // The fixed 63dp height fits two rows of 27dp chips with the 8dp gap (27 + 8 + 27 = 62).
        // With four columns, up to eight days show at once; a ninth day starts a third row that
        // must be scrolled to inside the grid.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .height(63.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Lazy grid keys must be unique. Two days with the same id and name produce the same
            // key, which Compose rejects at runtime.
            items(
                days,
                key = { day -> "${day.id}_${day.name}" }
            ) { item ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .fillMaxWidth()
                        .height(27.dp)
                        .border(
                            1.dp,
                            if (item.id in selectedDayIds) {
                                Color(0xFF9991F2)
                            } else {
                                Color(0xFFDCDCDC)
                            },
                            RoundedCornerShape(8.dp)
                        )
                        .background(
                            if (item.id in selectedDayIds) {
                                // In these ARGB values the 0x1A alpha is about 10% opacity, so the
                                // fill is a faint tint of the matching border colour.
                                Color(0x1A9991F2)
                            } else {
                                Color(0x1ADCDCDC)
                            }
                        )
                        .clickableNoRipple {
                            onDaySelected(item)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Both children take the Box's centre alignment. The text fills the chip and
                    // centres itself vertically through wrapContentHeight, and the image is drawn
                    // after it, on top, at the centre.
                    Text(
                        text = item.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(27.dp)
                            .wrapContentHeight(Alignment.CenterVertically),
                        style = customTextStyle(
                            color = if (item.id in selectedDayIds) {
                                Color(0xFF9991F2)
                            } else {
                                SecondaryTextColor
                            },
                            fontSize = 14.sp,
                            lineHeight = 17.sp
                        )
                    )
                    Image(
                        painter = painterResource(
                            if (item.id in selectedDayIds) {
                                // These icons come from the module's own resource class, not from
                                // the imported Res.R used by the other views.
                                com.drarevik.shm.parent.R.mipmap.ic_day_selected
                            } else {
                                com.drarevik.shm.parent.R.mipmap.ic_day_unselected
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .width(18.dp)
                            .height(10.dp)
                    )
                }
            }
        }
        // Any non-null hint is shown, including an empty one, and it carries the 20dp bottom gap
        // itself. Without a hint, the Spacer gives the same gap.
        if (hint != null) {
            Text(
                text = hint,
                modifier = Modifier.padding(top = 12.dp, bottom = 20.dp),
                style = customTextStyle(
                    color = SecondaryTextColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            )
        } else {
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
