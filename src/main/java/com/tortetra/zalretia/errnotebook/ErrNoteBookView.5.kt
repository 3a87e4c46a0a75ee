package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.Color_333
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_friday_simple
import zalretia.shareui.generated.resources.share_ui_monday_simple
import zalretia.shareui.generated.resources.share_ui_saturday_simple
import zalretia.shareui.generated.resources.share_ui_sunday_simple
import zalretia.shareui.generated.resources.share_ui_thursday_simple
import zalretia.shareui.generated.resources.share_ui_tuesday_simple
import zalretia.shareui.generated.resources.share_ui_wednesday_simple

// Moves the month pager to the month whose label matches today's month, if it is listed.
private fun scrollToCurrentMonth(
    controller: ShareUiErrNotebookController,
    scope: CoroutineScope,
    pagerState: PagerState,
) {
    // Matching is by label, so the first month with today's label wins; with no match indexOfFirst
    // gives -1 and the pager stays where it is.
    val targetPage = controller.calendarMonths.indexOfFirst { it.monthLabel == controller.todayMonthLabel }
    if (targetPage >= 0) {
        scope.launch {
            pagerState.animateScrollToPage(targetPage)
        }
    }
}

/**
 * The pager uses these labels as page keys, so each month's label must be distinct.
 */
private fun monthKey(controller: ShareUiErrNotebookController, index: Int): Any = controller.calendarMonths[index].monthLabel

@Composable
private fun PagerScope.CalendarMonthPage(controller: ShareUiErrNotebookController, pageIndex: Int) {
    // pageIndex must lie within calendarMonths.
    val month = controller.calendarMonths[pageIndex]
    Column(
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(37.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The headers run Monday to Sunday, so each month's days must start on a Monday for
            // the columns to match. They should also come in multiples of seven: 35 days give five
            // full rows, but a 36th would sit alone in a row and take its full width.
            listOf(
                stringResource(Res.string.share_ui_monday_simple),
                stringResource(Res.string.share_ui_tuesday_simple),
                stringResource(Res.string.share_ui_wednesday_simple),
                stringResource(Res.string.share_ui_thursday_simple),
                stringResource(Res.string.share_ui_friday_simple),
                stringResource(Res.string.share_ui_saturday_simple),
                stringResource(Res.string.share_ui_sunday_simple),
            ).forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f).wrapContentSize(Alignment.Center),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = Color_333,
                        lineHeight = 17.sp
                    )
                )
            }
        }
        // One row per week of seven days.
        month.days.chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    val selected = controller.selectedDate == day.date
                    // The click handler checks the same condition as the clickable's enabled flag,
                    // so only days of this month with mistakes can be selected.
                    ErrNoteBookCalendarDay(
                        modifier = Modifier.weight(1f),
                        controller = controller,
                        ui = day,
                        selected = selected,
                        onClick = {
                            if (day.isCurrentMonth && day.hasMistake) {
                                controller.selectDate(day.date)
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun ErrNoteBookCalendarDay(
    modifier: Modifier,
    controller: ShareUiErrNotebookController,
    ui: ShareUiErrNotebookCalendarDayUi,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The today ring is dropped when today is selected, because the filled circle takes its place.
    val today = ui.isToday && !selected
    // Kept across recompositions and paired with a null indication, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(37.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = ui.isCurrentMonth && ui.hasMistake,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Filled circle for the selected day, outlined circle for today.
        when {
            // The circle comes before the Column in the Box, so it draws behind the day number.
            selected -> Spacer(
                Modifier
                    .clip(CircleShape)
                    .size(31.dp)
                    .background(Color(0xFF9991F2)),
            )
            today -> Spacer(
                Modifier
                    .clip(CircleShape)
                    .size(31.dp)
                    .border(1.dp, color = Color(0xFF9991F2), CircleShape)
            )
        }
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = ui.day.toString(),
                style = commonTextStyle(
                    color = when {
                        // The outside-month check comes first, so such days stay dimmed even if
                        // their date is selected.
                        !ui.isCurrentMonth -> Color(0x4C333333)
                        selected -> Color.White
                        else -> Color(0xE5333333)
                    },
                    fontSize = 12.sp,
                    fontFamily = controller.resolvedFontFamily,
                    lineHeight = 17.sp
                )
            )
            // Dot marking days of this month that have mistakes.
            Spacer(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clip(CircleShape)
                    .size(5.dp)
                    .background(
                        when {
                            // Days without a dot still get a transparent one, so every cell keeps
                            // the same height and the day numbers line up across the row.
                            ui.isCurrentMonth && ui.hasMistake -> Color(0xFFF36464)
                            ui.isCurrentMonth -> Color.Transparent
                            else -> Color.Transparent
                        }
                    ),
            )
        }
    }
}
