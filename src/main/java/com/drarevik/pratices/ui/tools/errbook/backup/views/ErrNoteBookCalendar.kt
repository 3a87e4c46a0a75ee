/*
 * Draws a calendar card whose pages come from the view model's month list, with one month per page
 * in a horizontal pager. An effect keyed on the visible page writes that page's index and label
 * back to the view model. The same effect adds a month at either end while the limit checks allow
 * it and asks for data for months not yet loaded. The header arrows and the back-to-today row only
 * scroll the pager. Taps on signed days of the shown month reach the view model through each cell.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.R
import com.drarevik.pratices.ui.record.CalendarDay
import com.drarevik.pratices.ui.record.CalendarMonth
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookViewModelBak
import com.tortetra.common.util.resString
import com.tortetra.ui.modifier.clickableAction
import com.tortetra.ui.modifier.clickableWhen
import com.tortetra.ui.theme.CardBackground
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.TextSecondary
import com.tortetra.ui.theme.textStyle
import kotlinx.coroutines.launch

@Composable
fun ErrNoteBookCalendar(viewModel: ErrNoteBookViewModelBak) {
    val scope = rememberCoroutineScope()
    // Read once. rememberPagerState uses it only when the state is first created, so later writes
    // to monthIndex do not move the pager; the effect below keeps monthIndex in step with the
    // pager instead.
    val initialMonthIndex = viewModel.monthIndex.value
    // The page count is a lambda that reads months.size each time, so months added by prependMonth
    // or appendMonth change the count without building a new pager state.
    val pagerState = rememberPagerState(
        initialPage = initialMonthIndex,
        pageCount = { viewModel.months.size }
    )

    // Sync the selected month with the visible page
    LaunchedEffect(pagerState.currentPage, viewModel.months.size, viewModel.isMathCategory.value) {
        // The effect does nothing while the list is empty or the math category is off. Because
        // isMathCategory is one of the keys, switching it back on runs the effect again.
        if (viewModel.months.isEmpty() || !viewModel.isMathCategory.value) return@LaunchedEffect

        // This indexes months with currentPage, and only emptiness is checked first, so the page
        // index must stay inside the list.
        viewModel.monthIndex.value = pagerState.currentPage
        val currentMonth = viewModel.months[pagerState.currentPage]
        viewModel.selectedMonth.value = currentMonth.monthStr

        // Extend the month list when the first or last page is reached
        if (pagerState.currentPage == 0 && viewModel.isMonthAfterLimit(currentMonth.monthStr)) {
            val lastMonth = viewModel.getPreviousMonthLabel(currentMonth.monthStr)
            viewModel.prependMonth(lastMonth)
        }

        // This mirrors the case above at the other end: on the last page, while the month is
        // before the upper limit, the following month is appended.
        if (pagerState.currentPage == pagerState.pageCount - 1 &&
            viewModel.isMonthBeforeLimit(currentMonth.monthStr)) {
            val nextMonth = viewModel.getNextMonthLabel(currentMonth.monthStr)
            viewModel.appendMonth(nextMonth)
        }

        // Load data for current month if not loaded
        if (!currentMonth.isDataLoaded) {
            viewModel.loadMonthData(currentMonth.monthStr)
        }
    }

    // These use the same limit checks that decide list growth. getOrNull turns an out-of-range
    // page, such as on an empty list, into false, which disables the arrow.
    val canGoPrevious = viewModel.months.getOrNull(pagerState.currentPage)
        ?.let { viewModel.isMonthAfterLimit(it.monthStr) } == true
    val canGoNext = viewModel.months.getOrNull(pagerState.currentPage)
        ?.let { viewModel.isMonthBeforeLimit(it.monthStr) } == true

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment =  Alignment.Start,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(color = CardBackground)
            .padding(start = 18.dp,end =18.dp,top = 18.dp,bottom = 20.dp)
    ) {
        Box(Modifier.fillMaxWidth(),contentAlignment = Alignment.Center) {

            Row(Modifier,verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(R.mipmap.ic_calendar_previous),
                    null,
                    Modifier.size(16.dp).clickableWhen(canGoPrevious) {
                        // The target page is clamped at 0, so this never scrolls to a negative
                        // page even if it fires on the first page.
                        scope.launch {
                            pagerState.animateScrollToPage(
                                if (pagerState.currentPage > 0) pagerState.currentPage - 1 else 0
                            )
                        }
                    },
                    contentScale = ContentScale.FillBounds
                )
                Text(viewModel.selectedMonth.value,Modifier.padding(start = 12.dp,end = 12.dp), style = textStyle(
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp
                ))
                Image(
                    painterResource(R.mipmap.ic_calendar_next),
                    null,
                    Modifier.size(16.dp).clickableWhen(canGoNext) {
                        scope.launch {
                            pagerState.animateScrollToPage(
                                if (pagerState.currentPage < pagerState.pageCount - 1) pagerState.currentPage + 1 else pagerState.currentPage
                            )
                        }
                    },
                    contentScale = ContentScale.FillBounds
                )
            }
            // The return row appears only when the shown label differs from
            // viewModel.currentMonth, so it is hidden while the current month is on screen.
            if (viewModel.selectedMonth.value != viewModel.currentMonth) {
                Row(Modifier.align(Alignment.CenterEnd).clickableAction {
                    // Find page index for current month
                    val currentMonthIndex = viewModel.months.indexOfFirst { month ->
                        month.monthStr == viewModel.currentMonth
                    }
                    // indexOfFirst gives -1 when the current month is not in the loaded list. In
                    // that case the tap does nothing.
                    if (currentMonthIndex >= 0) {
                        scope.launch {
                            pagerState.animateScrollToPage(currentMonthIndex)
                        }
                    }
                }, verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painterResource(R.mipmap.ic_calendar_today),
                        null,
                        Modifier.size(width = 10.dp, height = 12.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                    Text(
                        resString(Res.R.string.back_to_today),
                        Modifier.padding(start = 6.dp), style = textStyle(
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        ))
                }

            }
        }
        Spacer(
            Modifier.padding(top = 16.dp, bottom = 4.dp).fillMaxWidth().height(0.5.dp).background(color = Color(0xFFDBDBDB))
        )
        // One 37 dp row for the weekday header plus 37 dp per week line. For example, 5 lines
        // gives 37 + 185 = 222 dp. A missing month counts as 0 lines and gives 37 dp.
        val height = (37 + (viewModel.months.getOrNull(pagerState.currentPage)?.lineCount ?: 0)*37).dp
        // Calendar Pager
        HorizontalPager(
            pagerState,
            Modifier.fillMaxWidth().height(height),
            key = { page -> viewModel.months[page].monthStr },
            pageContent = { page ->
                val month = viewModel.months[page]
                ErrNoteBookCalendarPage(month, viewModel.selectedDate.value,  { day ->
                    if (day.isCurrentMonth && day.isSign().value) viewModel.onDateSelected(day.date)
                })
            }
        )
    }

}

@Composable
private fun ErrNoteBookCalendarPage(
    month: CalendarMonth,
    selectedDate: String,
    onDayClick: (CalendarDay) -> Unit
) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().height(37.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Seven labels, one per column of the seven-column grid below. Each has weight 1, so
            // header and cells line up.
            listOf(
                resString(Res.R.string.week_header_first),
                resString(Res.R.string.week_header_second),
                resString(Res.R.string.week_header_third),
                resString(Res.R.string.week_header_fourth),
                resString(Res.R.string.week_header_fifth),
                resString(Res.R.string.week_header_sixth),
                resString(Res.R.string.week_header_seventh)
            ).forEach {
                Text(
                    it,
                    Modifier.weight(1f).wrapContentSize(Alignment.Center),
                    style = textStyle(
                        color = TextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }

        // The height is fixed at lineCount rows of 37 dp, the same as each day cell, and scrolling
        // is off. The whole month is laid out at once inside the pager's own fixed height.
        LazyVerticalGrid(
            GridCells.Fixed(7),
            Modifier.fillMaxWidth().height((month.lineCount *37).dp),
            userScrollEnabled = false,
        ) {


            // The key combines the month, the date, the sign state and the selected date. A change
            // in signing or selection gives affected cells a new key, so they are rebuilt rather
            // than reused. A new selected date changes every key in the grid.
            items(month.days,
                key = { it ->  "${month.monthStr}-${it.date}-${it.isSign().value}-${selectedDate}"  }){ day ->
                ErrNoteBookCalendarDay(day,selectedDate,onDayClick)
            }
        }
    }

}

@Composable
private fun ErrNoteBookCalendarDay(day: CalendarDay,selectedDate: String, onClick: (CalendarDay) -> Unit) {
    // isNow leaves out the selected day, so today gets the outline ring only when it is not
    // already the filled selection.
    val isSelected = selectedDate == day.date
    val isNow = day.isToday && !isSelected
    Box(
        modifier = Modifier.fillMaxWidth().height(37.dp)
            .clickableWhen(day.isCurrentMonth && day.isSign().value) { onClick(day) },
        contentAlignment = Alignment.Center
    ) {
        // The circle is placed in the Box before the Column, so the number and dot draw on top of
        // it.
        if (isSelected) {
            Spacer(Modifier.clip(CircleShape).size(31.dp).background(color = Color(0xFF9991F2)))
        } else if (isNow) {
            Spacer(
                Modifier.clip(CircleShape).size(31.dp).border(
                    width = 1.dp,
                    color = Color(0xFF9991F2),
                    shape = CircleShape
                )
            )
        }
        Column(Modifier.wrapContentSize(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                day.day.toString(),
                textAlign = TextAlign.Center,
                style = textStyle(
                    color = when {
                        // The out-of-month branch comes first, so a day outside the month stays
                        // dimmed even if its date equals the selected date.
                        !day.isCurrentMonth -> Color(0x4C333333)
                        isSelected -> Color(0xFFFFFFFF)
                        else -> Color(0xE5333333)
                    },
                    fontSize = 12.sp
                )
            )

            // Days of the shown month get a dot, red when signed and grey when not. Other days get
            // an empty 5 dp spacer of the same size, so every number sits at the same height.
            if (day.isCurrentMonth) {
                Spacer(Modifier.clip(CircleShape).size(5.dp).background(
                    color = if (day.isSign().value) Color(0xFFF36464) else Color(0xFFDFDFDF)
                ))
            }else{
                Spacer(Modifier.size(5.dp))
            }

        }
    }
}
