package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_practice_record_calendar_next
import zalretia.shareui.generated.resources.share_ui_ic_practice_record_calendar_pos
import zalretia.shareui.generated.resources.share_ui_ic_practice_record_calendar_pre
import zalretia.shareui.generated.resources.share_ui_practice_record_calendar_back

@Composable
private fun ErrNoteBookCalendarCard(controller: ShareUiErrNotebookController) {
    val coroutineScope = rememberCoroutineScope()
    val pagerState = rememberPagerState(
        initialPage = controller.visibleMonthIndex,
        pageCount = { controller.calendarMonths.size },
    )

    // Pushes a month chosen by the controller into the pager. The page check avoids a redundant
    // scroll, and the range check skips an index that has no page yet.
    LaunchedEffect(controller.visibleMonthIndex) {
        if (pagerState.currentPage != controller.visibleMonthIndex && controller.visibleMonthIndex in 0 until pagerState.pageCount) {
            pagerState.scrollToPage(controller.visibleMonthIndex)
        }
    }

    // Reports the pager's page back to the controller. It is keyed on the month count and
    // readiness too, so the first report happens once data has loaded, not only when the page is
    // swiped.
    LaunchedEffect(
        pagerState.currentPage,
        controller.calendarMonths.size,
        controller.isCalendarReady,
    ) {
        // Nothing is reported before the calendar is ready or while it has no months. Otherwise a
        // default page could overwrite the controller's month.
        if (controller.isCalendarReady && controller.calendarMonths.isNotEmpty()) {
            controller.updateVisibleMonth(pagerState.currentPage)
        }
    }

    // Draws nothing at all while there are no months or the page has no month yet.
    val currentMonth = controller.calendarMonths.getOrNull(pagerState.currentPage) ?: return
    val canGoPreviousMonth = controller.canGoPreviousMonth()
    val canGoNextMonth = controller.canGoNextMonth()
    // 37dp for each week row, plus one more row
    val dayCellHeight = currentMonth.days.size / 7 * 37 + 37

    // Clip comes before background so the white fill gets the rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 20.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(Res.drawable.share_ui_ic_practice_record_calendar_pre),
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .clickableNoRipple(canGoPreviousMonth) {
                            // The arrow click is disabled when the controller says there is no
                            // month on that side. The scroll runs in a coroutine.
                            coroutineScope.launch {
                                pagerState.goToPreviousMonth()
                            }
                        },
                )
                Text(
                    text = controller.currentMonthLabel,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    style = controller.errNotebookTextStyle(
                        fontSize = 16.sp,
                        color = color_333,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
                Image(
                    painter = painterResource(Res.drawable.share_ui_ic_practice_record_calendar_next),
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .clickableNoRipple(canGoNextMonth) {
                            coroutineScope.launch {
                                pagerState.goToNextMonth()
                            }
                        },
                )
            }

            // The "back" shortcut only appears when another month than today's is shown.
            if (controller.currentMonthLabel != controller.todayMonthLabel) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickableNoRipple {
                            coroutineScope.launch {
                                controller.setTodayMonth()
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(Res.drawable.share_ui_ic_practice_record_calendar_pos),
                        contentDescription = null,
                        modifier = Modifier.width(10.dp).height(12.dp),
                    )
                    Text(
                        text = stringResource(Res.string.share_ui_practice_record_calendar_back),
                        modifier = Modifier.padding(start = 6.dp),
                        style = controller.errNotebookTextStyle(
                            fontSize = 12.sp,
                            color = color_666,
                            lineHeight = 17.sp,
                        ),
                    )
                }
            }
        }

        // Padding comes before height and background, so only the 0.5dp line itself is filled
        // grey.
        Spacer(
            modifier = Modifier
                .padding(top = 16.dp, bottom = 4.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFDBDBDB)),
        )

        // Every page gets the current month's height, so the pager height changes while swiping.
        // For 35 days it is 35 / 7 * 37 + 37 = 222dp.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(dayCellHeight.dp),
            key = { it },
        ) { page ->
            val pageMonth = controller.calendarMonths[page]
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ErrNoteBookWeekdayRow(pageMonth.weekdays)
                // Each chunk of seven days is one row. The last row is shorter if the day count is
                // not a multiple of seven.
                pageMonth.days.chunked(7).forEach { week ->
                    ErrNoteBookWeekRow(
                        week = week,
                        controller = controller,
                        onUnavailableClick = controller::showUnavailableFromCalendar,
                        onUnavailableDayClick = null,
                    )
                }
            }
        }
    }
}
