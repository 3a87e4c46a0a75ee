/*
 * Builds the practice record screen: a summary card, a month-by-month sign calendar and a tip box
 * stacked in one vertically scrolling column, with loading and network-error overlays drawn above
 * it. The calendar is a HorizontalPager whose page count and page content both come from the view
 * model's months list. Each time the shown page changes, one effect writes its index and title
 * back into the view model, animates the pager height to that month's row count, and asks the view
 * model to add or load months. The arrow buttons and the back-to-current-month link only scroll
 * the pager, so every month change reaches the view model through that effect.
 */
package com.drarevik.pratices.ui.record

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.pratices.R
import com.tortetra.base.pageHorizontalPadding
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.base.views.picDays.PicDays
import com.tortetra.common.util.getResString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.noRippleClickable
import com.tortetra.ui.modifier.singleClickable
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.TextOnImage
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.TextSecondary
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.appFontFamily
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.widget.safeStatusBarPadding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the calendar card and keeps the pager and view model in step. The view model's months list
 * is the single source for page count, page keys, page content and the title, so months must hold
 * at least two entries for the initial page 1 to exist.
 */
@Composable
fun renderSignCalendar(viewModel: PracticeRecordViewModel) {
    // Click handlers run outside composition, but animateScrollToPage is a suspend call, so they
    // launch it in this composition-bound scope; scrolls still running when the card leaves
    // composition are cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    // Starting pager height in dp, used only until the first run of the effect below animates it
    // to the real month height.
    val animatedHeight = remember { Animatable(227f) }

    // Starts on page 1 rather than 0, so the effect does not take its index-0 branch on first
    // display; the page count is read from months.size whenever the pager asks for it.
    val pagerState = rememberPagerState(initialPage = 1) { getMonthCount(viewModel) }
    val currentPage = pagerState.currentPage

    // Sync the selected month, resize the pager to its rows and load data when needed.
    LaunchedEffect(currentPage) {
        // A new currentPage value cancels the still-running previous run of this block, so a
        // height animation in progress is cut off and restarted toward the new month's height.
        viewModel.monthIndex.intValue = pagerState.currentPage
        // The title is the month's monthStr, and that same string is later passed to
        // formatPreviousMonth and getMonthData, so its format is what those methods parse.
        viewModel.monthTitle.value = viewModel.months[viewModel.monthIndex.intValue].monthStr
        // One 37dp row for the weekday header plus one 37dp row per grid line, matching the row
        // heights in renderCalendarMonth; for lineCount 5 the target is (5 + 1) * 37 = 222dp, for
        // 6 it is 259dp.
        val newHeight = (viewModel.months[viewModel.monthIndex.intValue].lineCount + 1) * 37f
        animatedHeight.animateTo(newHeight)
        // Reaching the first page asks the view model to add the month before the shown one; how
        // addMonth places it in months is up to the view model, and the pager keys keep page state
        // tied to month strings if indexes shift.
        if (viewModel.monthIndex.intValue == 0) {
            viewModel.addMonth(viewModel.formatPreviousMonth(viewModel.monthTitle.value))
        }
        // The isDataLoaded flag stops a month already fetched from being fetched again each time
        // the user pages back to it.
        if (!viewModel.months[viewModel.monthIndex.intValue].isDataLoaded) {
            viewModel.getMonthData(viewModel.monthTitle.value)
        }
    }

    // The first padding sits outside the clip and background, so it acts as a top margin; the last
    // padding sits inside them, so it spaces the content from the white card edge.
    Column(
        modifier = Modifier
            .padding(top = 15.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(ColorWhite)
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 20.dp)
    ) {
        // A Box lets the arrows and title stay centred while the back-to-current link is aligned
        // to the right edge on top of the same row.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left arrow only scrolls the pager one page back; the month data and title
                // follow from the effect once currentPage changes.
                Image(
                    painter = painterResource(R.mipmap.ic_calendar_prev),
                    contentDescription = null,
                    modifier = Modifier
                        .width(16.dp)
                        .height(16.dp)
                        .singleClickable { scrollToPreviousMonth(coroutineScope, pagerState) },
                    contentScale = ContentScale.FillBounds
                )
                // Reads the view model's monthTitle state, so the header text changes as soon as
                // the effect writes a new month.
                Text(
                    text = viewModel.monthTitle.value,
                    modifier = Modifier.padding(start = 12.dp, end = 12.dp),
                    style = appTextStyle(
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp
                    )
                )
                Image(
                    painter = painterResource(R.mipmap.ic_calendar_next),
                    contentDescription = null,
                    modifier = Modifier
                        .width(16.dp)
                        .height(16.dp)
                        .singleClickable { scrollToNextMonth(coroutineScope, pagerState) },
                    contentScale = ContentScale.FillBounds
                )
            }
            // The back-to-current link is shown only while another month is on screen, compared by
            // month string against currentMonth.
            if (viewModel.monthTitle.value != viewModel.currentMonth) {
                // The click area is the whole row, icon and text together, and uses
                // noRippleClickable, unlike the arrows, which use singleClickable.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .noRippleClickable { scrollToCurrentMonth(viewModel, coroutineScope, pagerState) },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.mipmap.ic_calendar_today),
                        contentDescription = null,
                        modifier = Modifier
                            .width(10.dp)
                            .height(12.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = getResString(Res.R.string.record_back_to_current_month),
                        modifier = Modifier.padding(start = 6.dp),
                        style = appTextStyle(
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    )
                }
            }
        }
        // Thin grey divider between the month header and the weekday row; its vertical padding
        // adds to the 0.5dp line height.
        Spacer(
            modifier = Modifier
                .padding(top = 16.dp, bottom = 4.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFDBDBDB))
        )
        // The height reads animatedHeight.value during composition, so the pager recomposes on
        // each animation frame and grows or shrinks with it. Pages are keyed by month string, so
        // the months list must not hold two entries with the same monthStr.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(animatedHeight.value.dp),
            key = { getMonthLabel(viewModel, it) }
        ) { page ->
            renderMonthPage(viewModel, page)
        }
    }
}


/**
 * Page count for the pager, read straight from the months list size.
 */
fun getMonthCount(model: PracticeRecordViewModel): Int {
    return model.months.size
}

/**
 * Moves one page back from the current page with animation; the target is computed when the
 * coroutine starts, not when the arrow is drawn.
 */
fun scrollToPreviousMonth(uiScope: CoroutineScope, pagerState: PagerState) {
    uiScope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
}


/**
 * Moves one page forward from the current page with animation; reaching the new page triggers the
 * same effect as a swipe would.
 */
fun scrollToNextMonth(uiScope: CoroutineScope, pagerState: PagerState) {
    uiScope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
}


/**
 * Finds the first month whose string equals currentMonth and scrolls there; when no entry matches,
 * indexOfFirst gives -1 and the click does nothing.
 */
fun scrollToCurrentMonth(model: PracticeRecordViewModel, uiScope: CoroutineScope, pagerState: PagerState) {
    val todayIndex = model.months.indexOfFirst { it.monthStr == model.currentMonth }
    if (todayIndex != -1) {
        uiScope.launch { pagerState.animateScrollToPage(todayIndex) }
    }
}


/**
 * Key of a pager page, the month string at that index; the page index must be within months.
 */
fun getMonthLabel(model: PracticeRecordViewModel, page: Int): Any {
    return model.months[page].monthStr
}

/**
 * Content of one pager page, looked up by the page index the pager passes in.
 */
@Composable
fun renderMonthPage(model: PracticeRecordViewModel, page: Int) {
    renderCalendarMonth(model.months[page])
}


/**
 * Draws one month: a 37dp weekday header row and a 7-column grid of day cells. Cells fill the grid
 * in list order, so month.days must begin with the day that belongs under the first weekday
 * column, including days of neighbouring months.
 */
@Composable
fun renderCalendarMonth(month: CalendarMonth) {
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(37.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The seven weekday labels come from resources in index order 0 to 6 and each takes an
            // equal weight, so their order must match the column order of month.days.
            val weekDays = arrayOf(
                getResString(Res.R.string.calendar_week_0),
                getResString(Res.R.string.calendar_week_1),
                getResString(Res.R.string.calendar_week_2),
                getResString(Res.R.string.calendar_week_3),
                getResString(Res.R.string.calendar_week_4),
                getResString(Res.R.string.calendar_week_5),
                getResString(Res.R.string.calendar_week_6)
            )
            for (weekDay in weekDays) {
                Text(
                    text = weekDay,
                    modifier = Modifier
                        .weight(1.0f)
                        .wrapContentSize(Alignment.Center),
                    style = appTextStyle(
                        color = TextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }
        // The grid gets a fixed height of lineCount rows of 37dp, the same figure the pager height
        // is built from, so all rows fit and the grid has no need to scroll inside the pager.
        LazyVerticalGrid(
            columns = GridCells.Fixed(7),
            modifier = Modifier
                .fillMaxWidth()
                .height((month.lineCount * 37).dp)
        ) {
            // The key joins year, the isCurrentMonth flag, the day number and the sign state; for
            // day 5 of the shown month not yet signed it is the year followed by -true-5-false. A
            // change in sign state gives the cell a new key, so it is treated as a new item.
            items(
                month.days,
                key = { day -> "${month.year}-${day.isCurrentMonth}-${day.day}-${day.isSign().value}" }
            ) { day ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(37.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Days outside the shown month use the secondary colour, and signed days are
                    // drawn bold; isSign() returns a state whose value is read here, so a change
                    // to it recomposes the cell.
                    Text(
                        text = day.day.toString(),
                        style = appTextStyle(
                            color = if (day.isCurrentMonth) TextPrimary else TextSecondary,
                            fontSize = 14.sp,
                            fontWeight = if (day.isSign().value) FontWeight.Bold else null,
                            lineHeight = 20.sp
                        )
                    )
                }
            }
        }
    }
}


/**
 * Draws the same month layout as renderCalendarMonth, but builds the grid with itemsIndexed and
 * ignores the index in both the key and the cell content.
 */
@Composable
fun renderCalendarMonthNew(month: CalendarMonth) {
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(37.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val weekDays = arrayOf(
                getResString(Res.R.string.calendar_week_0),
                getResString(Res.R.string.calendar_week_1),
                getResString(Res.R.string.calendar_week_2),
                getResString(Res.R.string.calendar_week_3),
                getResString(Res.R.string.calendar_week_4),
                getResString(Res.R.string.calendar_week_5),
                getResString(Res.R.string.calendar_week_6)
            )
            for (weekDay in weekDays) {
                Text(
                    text = weekDay,
                    modifier = Modifier
                        .weight(1.0f)
                        .wrapContentSize(Alignment.Center),
                    style = appTextStyle(
                        color = TextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(7),
            modifier = Modifier
                .fillMaxWidth()
                .height((month.lineCount * 37).dp)
        ) {
            itemsIndexed(
                month.days,
                key = { _, day -> "${month.year}-${day.isCurrentMonth}-${day.day}-${day.isSign().value}" }
            ) { _, day ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(37.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = day.day.toString(),
                        style = appTextStyle(
                            color = if (day.isCurrentMonth) TextPrimary else TextSecondary,
                            fontSize = 14.sp,
                            fontWeight = if (day.isSign().value) FontWeight.Bold else null,
                            lineHeight = 20.sp
                        )
                    )
                }
            }
        }
    }
}

/**
 * Draws the summary card: a background image with a title, the PicDays view fed with continueDays,
 * and a looping Lottie animation with a tag label above it.
 */
@Composable
fun renderSummaryCard(viewModel: PracticeRecordViewModel) {
    val highlightStyle =
        SpanStyle(
            color = TextSecondary,
            fontSize = 10.sp,
            fontFamily = appFontFamily,
            baselineShift = BaselineShift(0.01f)
        )

    // Loads the animation JSON and its images from the app assets; until loading finishes the
    // composition is null and LottieAnimation draws nothing.
    val composition by rememberLottieComposition(
        spec = LottieCompositionSpec.Asset("fishing/data.json"),
        imageAssetsFolder = "fishing/images"
    )
    // Children of this Box stack in order, so the background image is drawn first and the column
    // of content over it at the fixed 284dp card height.
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(284.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.mipmap.bg_record_summary),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = getResString(Res.R.string.record_summary_title),
                style = appTextStyle(
                    color = appColors.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp
                )
            )
            // Receives viewModel.continueDays as its data, placed in a 70dp band under the title.
            PicDays(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(70.dp),
                viewModel.continueDays
            )
            // The inner padding plus BottomEnd alignment place the animation in the lower-right
            // part of the remaining card area, while the tag Box below is aligned to its top-left
            // instead.
            Box(
                modifier = Modifier
                    .padding(start = 40.dp, top = 10.dp, end = 38.dp, bottom = 10.dp)
                    .fillMaxSize(),
                contentAlignment = Alignment.BottomEnd
            ) {
                // IterateForever makes the animation loop for as long as the card is in
                // composition.
                LottieAnimation(
                    composition = composition,
                    modifier = Modifier
                        .width(236.dp)
                        .height(97.dp),
                    iterations = LottieConstants.IterateForever
                )
                // The tag is a 120 by 25dp Box with an image background and the label text centred
                // on it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 10.dp, top = 26.dp)
                        .width(120.dp)
                        .height(25.dp),
                    contentAlignment = Alignment.Center
                ) {

                    Image(
                        painter = painterResource(R.mipmap.bg_record_summary_tag),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = getResString(Res.R.string.record_summary_tag),
                        style = appTextStyle(
                            color = TextOnImage,
                            fontSize = 12.sp,
                            lineHeight = 30.sp
                        )
                    )
                }
            }
        }
    }
}


/**
 * Draws the tip box with a yellow border, a title badge and the tip text. The caller passes no
 * modifier, so its own 16dp side padding is what lines it up with the padded cards above.
 */
@Composable
fun renderTip(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .padding(start = 16.dp, top = 15.dp, end = 16.dp)
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color(0xFFFFFDF4))
            .border(1.dp, Color(0xFFF7D761), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .width(103.dp)
                .height(28.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Image(
                painter = painterResource(Res.R.mipmap.bg_record_tip_title),
                contentDescription = "math",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Text(
                text = getResString(Res.R.string.record_tip_title),
                modifier = Modifier.padding(start = 35.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = appTextStyle(
                    color = TextOnImage,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp
                )
            )
        }
        // Characters 4..6 of the tip are highlighted.
        val tipText = buildAnnotatedString {
            append(getResString(Res.R.string.record_tip_content))
            // The end index of addStyle is exclusive, so the bold primary colour covers characters
            // at indexes 4 and 5 only; the resource text, in every language, must hold at least
            // six characters for that range to fit.
            addStyle(
                SpanStyle(
                    color = appColors.primary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = appFontFamily
                ),
                4,
                6
            )
        }
        // Draws the annotated tip text with a grey base colour; only the span set above overrides
        // it.
        Text(
            text = tipText,
            modifier = Modifier
                .padding(start = 20.dp, top = 4.dp, end = 20.dp)
                .fillMaxWidth(),
            style = appTextStyle(
                color = Color(0xFF6C6C6D),
                fontSize = 12.sp,
                lineHeight = 24.sp
            )
        )
    }
}

/**
 * Entry point of the screen: a light background, a gradient header band, the scrolling content
 * column, and the loading and error overlays stacked in one Box.
 */
@Composable
fun PracticeRecordPage() {
    val scrollState = rememberScrollState()
    // viewModel() returns the same instance across recompositions for the current owner, so all
    // sections below share the state it holds.
    val viewModel: PracticeRecordViewModel = viewModel()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8F9)),
        contentAlignment = Alignment.TopStart
    ) {
        // Gradient band drawn behind the top of the content; it does not scroll, since it sits
        // outside the scrolling column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(259.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFAEA8F9),
                            Color(0xFFF5F7FB)
                        )
                    )
                )
        )
        // The status-bar padding comes before verticalScroll, so the title bar and cards scroll
        // below the status bar instead of under it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarPadding()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title bar is transparent so the gradient behind it shows, and its back button
            // pops the navigation stack.
            CommonTitleBar(
                title = getResString(Res.R.string.record_page_title),
                backIcon = Res.R.mipmap.ic_title_back,
                backgroundColor = Color.Transparent,
                titleStyle = appTextStyle(
                    color = ColorWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onBackClick = { ZNavigator.popBackStack() }
            )
            Column(
                modifier = Modifier
                    .padding(start = pageHorizontalPadding, end = pageHorizontalPadding)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The summary card and the calendar share the page horizontal padding, and both
                // get the same view model instance.
                renderSummaryCard(viewModel)

                renderSignCalendar(viewModel)
            }
            // The tip sits outside the padded column and applies its own horizontal padding
            // instead.
            renderTip()
        }
        // Drawn after the column, so the loading dialog sits above the content; it reads the view
        // model's isLoading flag.
        LoadingDialog(viewModel.isLoading) { }
        // On error the error view covers the page; Retry first clears isError, removing the
        // overlay, and then asks the view model for the record data again.
        if (viewModel.isError.value) {
            NetErrorView(
                onBack = { ZNavigator.popBackStack() },
                onRetry = {
                    viewModel.isError.value = false
                    viewModel.getRecordData()
                }
            )
        }
    }
}
