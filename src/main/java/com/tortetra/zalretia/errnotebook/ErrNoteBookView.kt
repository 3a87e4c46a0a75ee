/*
 * Renders the error-notebook screen in Compose: a month calendar pager, one card per mistake
 * group, math question rows, a load-failure page, a title bar and a bottom-sheet poetry dialog.
 * errNoteBookListItem is the entry point. It maps each list row kind to a composable, and
 * ErrNoteBookGroupCard then dispatches on the group type to a per-subject renderer. Every piece
 * reads its data and fonts from one shared ShareUiErrNotebookController. The calendar pager and
 * the controller's visibleMonthIndex are kept in step by two LaunchedEffects, one for each
 * direction. The poetry dialog content lives in a MutableState owned by the caller; tapping a
 * poetry card parses the item and writes the result into that state.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.zalretia.components.ShareUiRemoteImage
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_practice_wrong_mark
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666
import kotlin.math.max
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.share_ui_err_book_kid_answer
import zalretia.shareui.generated.resources.share_ui_err_book_right_answer
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.tortetra.zalretia.base.ui.color_333
import kotlinx.coroutines.launch
import zalretia.shareui.generated.resources.share_ui_ic_practice_record_calendar_next
import zalretia.shareui.generated.resources.share_ui_ic_practice_record_calendar_pos
import zalretia.shareui.generated.resources.share_ui_ic_practice_record_calendar_pre
import zalretia.shareui.generated.resources.share_ui_practice_record_calendar_back
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import com.tortetra.zalretia.base.styles.commonTextStyle
import kotlinx.coroutines.CoroutineScope
import zalretia.shareui.generated.resources.share_ui_friday_simple
import zalretia.shareui.generated.resources.share_ui_monday_simple
import zalretia.shareui.generated.resources.share_ui_saturday_simple
import zalretia.shareui.generated.resources.share_ui_sunday_simple
import zalretia.shareui.generated.resources.share_ui_thursday_simple
import zalretia.shareui.generated.resources.share_ui_tuesday_simple
import zalretia.shareui.generated.resources.share_ui_wednesday_simple
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.TextOverflow
import com.tortetra.zalretia.base.ui.color_999
import com.tortetra.zalretia.base.ui.color_FFF
import com.tortetra.zalretia.base.views.CommonButton
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_ic_delete_round
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig

/**
 * Draws each dictation item as a card sized to its character count. The upper row shows the
 * question characters in grid cells, and the lower row shows the kid's handwritten image for each
 * character. A wrong mark is overlaid on a cell where shouldShowWrongMark returns true. Cells are
 * placed by absolute start and top padding inside one Box rather than by a Row, so the offsets
 * below must stay consistent with each other.
 */
@Composable
private fun ChineseDictationGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Items of any other display type in the group are silently dropped.
    val items = group.items.filterIsInstance<ChineseDictationDisplayItem>()
    // FlowRow wraps a card onto a new line when it does not fit beside the previous one, with 10dp
    // gaps horizontally and between lines.
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items.forEach { item ->
            val charCount = item.question.length
            val cellSize = 44.dp
            val cardPadding = 9.dp
            // The width is both paddings plus one 44dp cell per character. For example, three
            // characters give 9 * 2 + 44 * 3 = 150dp. An empty question gives an 18dp card with no
            // cells.
            val cardWidth = cardPadding * 2 + cellSize * charCount
            val cardHeight = 103.dp
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(11.dp))
                    .width(cardWidth)
                    .height(cardHeight)
                    .background(Color(0xFFF6F7FB)),
                contentAlignment = Alignment.TopStart,
            ) {
                // For each character, xOffset = 9dp + 44dp * index; index 2 gives 97dp. The 40dp
                // question cell sits 9dp from the top, so a 4dp gap is left before the next cell.
                item.question.forEachIndexed { index, char ->
                    val xOffset = cardPadding + cellSize * index
                    // Question character in the upper row
                    ShareUiHanziGridText(
                        character = char.toString(),
                        family = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                        modifier = Modifier
                            .padding(start = xOffset, top = cardPadding)
                            .size(40.dp),
                        borderColor = Color(0xFFC0B5F6),
                        weight = FontWeight.Normal,
                    )
                    // The kid's handwritten answer in the lower row
                    Box(
                        modifier = Modifier
                            .padding(start = xOffset - 2.dp, top = 55.dp)
                            .clip(dictationAnswerCellShape(index, item.question.lastIndex))
                            .size(cellSize)
                            .background(Color.White),
                        contentAlignment = Alignment.Center,
                    ) {
                        // When there are fewer answer images than characters, getOrNull plus
                        // orEmpty passes an empty url for the missing cells instead of throwing.
                        ShareUiRemoteImage(
                            url = item.kidAnswers.getOrNull(index).orEmpty(),
                            contentDescription = null,
                            modifier = Modifier.size(cellSize),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The 46dp mark starts 1dp left of and 1dp above the 44dp answer cell (offsets
                    // -3 and 54 against -2 and 55), so it overhangs the cell by 1dp on every side.
                    if (item.shouldShowWrongMark(index)) {
                        Image(
                            painter = painterResource(Res.drawable.share_ui_ic_practice_wrong_mark),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = xOffset - 3.dp, top = 54.dp)
                                .size(46.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Collects display rows for the pinyin group. Section items contribute all their rows and loose
 * simple items are added directly, both in their original order. Items of any other kind are
 * skipped.
 */
@Composable
private fun ChinesePinyinGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    val rows = buildList<ChineseSimpleDisplayItem> {
        group.items.forEach { item ->
            when (item) {
                is ChinesePinyinSectionDisplayItem -> addAll(item.rows)
                is ChineseSimpleDisplayItem -> add(item)
                else -> Unit
            }
        }
    }
    // With no rows, nothing is emitted at all, not even an empty Column.
    if (rows.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { item ->
            ChinesePinyinItemCard(item = item, controller = controller)
        }
    }
}

/**
 * One pinyin mistake card. It shows the title, then on one line the right answer and the kid's
 * answer, with the kid's answer partly highlighted.
 */
@Composable
private fun ChinesePinyinItemCard(
    item: ChineseSimpleDisplayItem,
    controller: ShareUiErrNotebookController
) {
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title,
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 14.sp,
                        color = color_111,
                        lineHeight = 20.sp
                    ),
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The right-answer resource string is formatted with the item's subtitle as
                    // its argument.
                    Text(
                        text =  stringResource(Res.string.share_ui_err_book_right_answer, item.subtitle),
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = color_666,
                            lineHeight = 17.sp
                        ),
                    )
                    Text(
                        text = buildAnnotatedString {
                            // buildAnnotatedString and withStyle are inline, so this composable
                            // stringResource call still runs in the composable body.
                            val tag = stringResource(Res.string.share_ui_err_book_kid_answer, item.tag)
                            append(tag)
                            // The colour comes from addStyle over text that was already appended,
                            // because nothing is appended inside withStyle. For example, if the
                            // formatted string is "Label：abc", the colon is at index 5, start is
                            // 6, and the span covers "abc". With no full-width colon the whole
                            // string is highlighted.
                            withStyle(SpanStyle(color = Color(0xFFE9695A))) {
                                // Highlight the part after the full-width colon
                                val indexOf = tag.indexOf('：')
                                var start = if (indexOf >= 0) indexOf + 1 else 0
                                addStyle(
                                    SpanStyle(
                                        color = Color(0xFFE9695A)
                                    ),
                                    start = start,
                                    end = tag.length
                                )
                            }
                        },
                        modifier = Modifier.padding(start = 12.dp),
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = color_666,
                            lineHeight = 17.sp
                        ),
                    )
                }
            }
    }
}

/**
 * Lists poetry items as tappable cards. A tap passes the item to onItemClick, which
 * errNoteBookListItem uses to open the poetry dialog.
 */
@Composable
private fun ChinesePoetryGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
    onItemClick: (ChineseSimpleDisplayItem) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only simple display items are drawn; others in the group are ignored.
        group.items.filterIsInstance<ChineseSimpleDisplayItem>().forEach { item ->
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF6F7FB))
                    .clickableNoRipple { onItemClick(item) },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.title,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 14.sp,
                            color = color_111,
                            lineHeight = 20.sp
                        ),
                    )
                    // The grey tag chip is only drawn when the tag has visible text, so a blank
                    // tag leaves no empty chip.
                    if (item.tag.isNotBlank()) {
                        Text(
                            text = item.tag,
                            style = errNotebookTextStyle(
                                controller = controller,
                                fontSize = 10.sp,
                                color = Color(0xFF727794),
                                lineHeight = 14.sp
                            ),
                            modifier = Modifier
                                .padding(
                                    top = 8.dp
                                )
                                .clip(RoundedCornerShape(3.dp))
                                .background(
                                    Color(0xFFE5E7F1)
                                )
                                .padding(
                                    horizontal = 5.dp,
                                    vertical = 3.dp
                                )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows radical mistakes in a two-column grid of 84dp cells, each with the radical in large bold
 * orange and its subtitle below it.
 */
@Composable
private fun ChineseRadicalGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController
) {
    val radicalItems = group.items.filterIsInstance<ChineseRadicalDisplayItem>()
    // rowCount is the item count divided by two, rounded up: 5 items give 2 + 1 = 3 rows.
    val rowCount = radicalItems.size / 2 + radicalItems.size % 2
    // A lazy grid nested in a vertically scrolling parent needs a bounded height, so the height is
    // computed from the rows. For 3 rows it is 3 * 84 + 2 * 10 = 272dp, which matches the 84dp
    // cells and 10dp spacing. Zero items give a height of 0dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(
                (rowCount * 84 + max(0, rowCount - 1) * 10).dp
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(radicalItems) { item ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(84.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF6F6FB)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = item.title,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 22.sp,
                            color = Color(0xFFFF7A00),
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Bold
                        ),
                    )
                    Text(
                        text = item.subtitle,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = color_666,
                            lineHeight = 16.sp
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Adds one grid item per radical row. Each slot's content is what ChineseRadicalItemContent(rows,
 * controller) returns, invoked with the item scope and the index.
 */
private fun LazyGridScope.chineseRadicalItems(
    rows: List<ChineseRadicalDisplayItem>,
    controller: ShareUiErrNotebookController,
) {
    items(rows.size) { index -> ChineseRadicalItemContent(rows, controller).invoke(this, index) }
}

/**
 * Shows stroke mistakes as 58dp tappable tiles holding the character. A tap calls
 * controller.emitStrokeEvent with that item.
 */
@Composable
private fun ChineseStrokeGroup(group: ShareUiErrNotebookDisplayGroup, controller: ShareUiErrNotebookController) {
    FlowRow(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        group.items.filterIsInstance<ChineseSimpleDisplayItem>().forEach { item ->
            val onClick = remember(controller, item) { { controller.emitStrokeEvent(item) } }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .width(58.dp)
                    .background(Color(0xFFF6F7FB))
                    .clickableNoRipple(onClick),
                contentAlignment = Alignment.Center,
            ) {
                // The Hanzi font is used when it is resolved; otherwise the general resolved font
                // is the fallback.
                ShareUiHanziGridText(
                    character = item.title,
                    modifier = Modifier.width(Dp(40f)),
                    family = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                    borderColor = Color(0xFFC0B5F6),
                    weight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws a grammar answer line: a small coloured label chip followed by the sentence with each
 * blank filled by the matching entry from errors in labelTextColor.
 */
@Composable
internal fun EnglishGrammarAnswerRow(
    controller: ShareUiErrNotebookController,
    questionLabel: String,
    segments: String,
    errors: List<String>,
    labelBackgroundColor: Color,
    labelTextColor: Color,
    topPadding: Dp = 0.dp,
) {
    // The sentence is split at its blanks; each blank is filled with the matching answer.
    val segmentList = remember(segments) { segments.split("|____|") }
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(labelBackgroundColor)
                .padding(horizontal = 5.dp, vertical = 2.dp),
            text = questionLabel,
            style = errNotebookTextStyle(controller, 10.sp, color_111, 12.sp, FontWeight.Bold, true),
        )
        val text = buildAnnotatedString {
            segmentList.forEachIndexed { index, segment ->
                if (index > 0 && index - 1 < errors.size) {
                    withStyle(
                        SpanStyle(
                            color = labelTextColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.Default,
                        ),
                    ) {
                        // A blank answer is shown as the no-answer resource string in the same
                        // answer style.
                        val errMsg = errors[index - 1].ifBlank {
                            stringResource(Res.string.share_ui_err_book_state_no_answer)
                        }
                        append(errMsg)
                    }
                }
                append(segment)
            }
        }
        Text(
            modifier = Modifier.padding(start = 8.dp),
            text = text,
            style = errNotebookTextStyle(controller, 14.sp, color_111, 20.sp),
        )
    }
}

/**
 * Month calendar card: a header with previous and next arrows, the month label and an optional
 * jump back to today, then a divider and a horizontal pager with one month per page.
 */
@Composable
private fun ErrNoteBookCalendarCard(controller: ShareUiErrNotebookController) {
    val coroutineScope = rememberCoroutineScope()
    // The page count is read through a lambda, so the pager follows changes in the size of
    // calendarMonths without being recreated.
    val pagerState = rememberPagerState(
        initialPage = controller.visibleMonthIndex,
        pageCount = { controller.calendarMonths.size },
    )

    // This effect carries the controller's month to the pager: when visibleMonthIndex changes, the
    // pager jumps without animation. It only jumps when the index is in range and differs from the
    // current page, which stops the two effects from driving each other in a loop.
    LaunchedEffect(controller.visibleMonthIndex) {
        if (pagerState.currentPage != controller.visibleMonthIndex && controller.visibleMonthIndex in 0 until pagerState.pageCount) {
            pagerState.scrollToPage(controller.visibleMonthIndex)
        }
    }

    // This effect carries the pager's page back to the controller, but only once the calendar is
    // ready and has months. Size and readiness are keys, so the current page is reported again as
    // soon as data arrives, even when the user has not swiped.
    LaunchedEffect(
        pagerState.currentPage,
        controller.calendarMonths.size,
        controller.isCalendarReady,
    ) {
        if (controller.isCalendarReady && controller.calendarMonths.isNotEmpty()) {
            controller.updateVisibleMonth(pagerState.currentPage)
        }
    }

    // If the current page has no month, for example when the list is empty, the function returns
    // and the card is not drawn.
    val currentMonth = controller.calendarMonths.getOrNull(pagerState.currentPage) ?: return
    // These flags are passed as the enabled argument of the arrow click modifiers, so a disabled
    // arrow ignores taps but stays visible.
    val canGoPreviousMonth = controller.canGoPreviousMonth()
    val canGoNextMonth = controller.canGoNextMonth()
    // 37dp for each week row, plus one more row
    val dayCellHeight = currentMonth.days.size / 7 * 37 + 37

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
                            // The scroll runs in the composition's coroutine scope because the
                            // click handler itself cannot suspend.
                            coroutineScope.launch {
                                scrollToPreviousPage(pagerState)
                            }
                        },
                )
                Text(
                    text = controller.currentMonthLabel,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    style = errNotebookTextStyle(controller, 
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
                                scrollToNextPage(pagerState)
                            }
                        },
                )
            }

            // The back-to-today link is only shown when the displayed month label differs from
            // today's month label.
            if (controller.currentMonthLabel != controller.todayMonthLabel) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickableNoRipple {
                            coroutineScope.launch {
                                // goToToday runs in the remembered coroutine scope. The pager only
                                // moves if that changes visibleMonthIndex, through the first
                                // effect.
                                controller.goToToday()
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
                        text = stringResource(Res_2.string.share_ui_practice_record_calendar_back),
                        modifier = Modifier.padding(start = 6.dp),
                        style = errNotebookTextStyle(controller, 
                            fontSize = 12.sp,
                            color = color_666,
                            lineHeight = 17.sp,
                        ),
                    )
                }
            }
        }

        // A 0.5dp grey divider, drawn by giving a Spacer a background.
        Spacer(
            modifier = Modifier
                .padding(top = 16.dp, bottom = 4.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFDBDBDB)),
        )

        // The height comes from dayCellHeight: 35 day cells give 35 / 7 * 37 + 37 = 222dp, which
        // is five week rows plus the 37dp weekday header in CalendarMonthPage. Pages are keyed by
        // their index.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(dayCellHeight.dp),
            key = { it },
        ) { page ->
            CalendarMonthPage(controller, page)
        }
    }
}

// Moves the month pager to the month whose label matches today's month, if it is listed.
private fun scrollToCurrentMonth(
    controller: ShareUiErrNotebookController,
    scope: CoroutineScope,
    pagerState: PagerState,
) {
    // indexOfFirst returns -1 when no month carries today's label, and in that case no scroll is
    // launched. Otherwise the pager animates to the first match.
    val targetPage = controller.calendarMonths.indexOfFirst { it.monthLabel == controller.todayMonthLabel }
    if (targetPage >= 0) {
        scope.launch {
            pagerState.animateScrollToPage(targetPage)
        }
    }
}

/**
 * Returns the month label as a key. index must lie inside calendarMonths, or the list access
 * throws.
 */
private fun monthKey(controller: ShareUiErrNotebookController, index: Int): Any = controller.calendarMonths[index].monthLabel

@Composable
private fun PagerScope.CalendarMonthPage(controller: ShareUiErrNotebookController, pageIndex: Int) {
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
            // The weekday strings come from two generated resource classes, Res and Res_2, as the
            // imports show, so each label must be taken from the class that declares it.
            listOf(
                stringResource(Res.string.share_ui_monday_simple),
                stringResource(Res_2.string.share_ui_tuesday_simple),
                stringResource(Res_2.string.share_ui_wednesday_simple),
                stringResource(Res_2.string.share_ui_thursday_simple),
                stringResource(Res.string.share_ui_friday_simple),
                stringResource(Res_2.string.share_ui_saturday_simple),
                stringResource(Res_2.string.share_ui_sunday_simple),
            ).forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f).wrapContentSize(Alignment.Center),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = color_333,
                        lineHeight = 17.sp
                    )
                )
            }
        }
        // One row per week of seven days.
        month.days.chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // A day counts as selected when its date string equals the controller's
                // selectedDate. The click only selects a day of this month that has mistakes; the
                // day's clickable modifier is disabled in the other cases, so the rule is checked
                // twice.
                week.forEach { day ->
                    val selected = controller.selectedDate == day.date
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

/**
 * One 37dp calendar cell: an optional circle behind it, the day number, and a 5dp dot beneath the
 * number.
 */
@Composable
private fun ErrNoteBookCalendarDay(
    modifier: Modifier,
    controller: ShareUiErrNotebookController,
    ui: ShareUiErrNotebookCalendarDayUi,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The today ring is suppressed on the selected day, so the filled selection circle takes
    // precedence over the outline.
    val today = ui.isToday && !selected
    // Passing a remembered interaction source with a null indication makes the cell tappable
    // without any ripple.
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
            // Both circles are 31dp and centred in the Box, behind the Column drawn after them.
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
                        // Days from the neighbouring months use a faint text colour, and the
                        // selected day uses white to read against the filled circle.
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
                            // Only days of this month with mistakes get the red dot. The other
                            // cases stay transparent but still take the 5dp space, so every day
                            // number sits at the same height.
                            ui.isCurrentMonth && ui.hasMistake -> Color(0xFFF36464)
                            ui.isCurrentMonth -> Color.Transparent
                            else -> Color.Transparent
                        }
                    ),
            )
        }
    }
}

/**
 * A white group card with a header row (title, count in full-width parentheses, optional hint)
 * followed by the renderer for the group's type. Only the bottom corners are rounded, and only
 * when rounded is true, so cards stacked one after another join flush.
 */
@Composable
private fun ErrNoteBookGroupCard(
    group: ShareUiErrNotebookDisplayGroup,
    rounded: Boolean,
    controller: ShareUiErrNotebookController,
    onItemClick: (ChineseSimpleDisplayItem) -> Unit
) {
    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomStart = if (rounded) 16.dp else 0.dp,
                    bottomEnd = if (rounded) 16.dp else 0.dp,
                )
            )
            .fillMaxWidth()
            .background(Color(0xFFFFFFFF))
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = group.title,
                style = errNotebookTextStyle(controller, 
                    fontSize = 14.sp,
                    color = Color(0xFFA69FF3),
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            )
            Text(
                text = "（${group.count}）",
                style = errNotebookTextStyle(controller, 
                    fontSize = 14.sp,
                    color = color_999,
                    lineHeight = 20.sp,
                )
            )
            // The hint is only drawn when it has visible text, so no stray 10dp gap appears.
            if (group.hint.isNotBlank()) {
                Text(
                    text = group.hint,
                    style = errNotebookTextStyle(controller, 
                        fontSize = 14.sp,
                        color = color_999,
                        lineHeight = 20.sp,
                    ),
                    modifier = Modifier.padding(start = 10.dp)
                )
            }
        }
        // The group type picks the body renderer. EnglishWord and EnglishDictation share
        // EnglishWordGroup, and poetry is the only type that receives the item click callback.
        when (group.type) {
            ShareUiErrNotebookDisplayGroupType.ChinesePinyin -> {
                ChinesePinyinGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChineseRadical -> {
                ChineseRadicalGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChineseStroke -> {
                ChineseStrokeGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChineseDictation -> {
                ChineseDictationGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChinesePoetry -> {
                ChinesePoetryGroup(
                    group = group,
                    controller = controller,
                    onItemClick = onItemClick,
                )
            }
            ShareUiErrNotebookDisplayGroupType.EnglishWord -> {
                EnglishWordGroup(group = group, controller = controller)

            }
            ShareUiErrNotebookDisplayGroupType.EnglishDictation -> {
                EnglishWordGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.EnglishGrammar -> {
                EnglishGrammarGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.Math -> {
                MathGroup(group = group, controller = controller)
            }
        }
    }
}

/**
 * Full-screen failure page: a title bar with an empty title, then a centred message and a reload
 * button. Back and reload are delegated to the caller.
 */
@Composable
internal fun ErrNoteBookLoadFailed(
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onReload: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.TopCenter,
    ) {
        // systemBarsPadding keeps the title bar and button clear of the status and navigation
        // bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ErrNoteBookTitleBar(
                title = "",
                onBackClick = onBack,
                controller = controller,
                modifier = Modifier,
            )
            // Equal-weight spacers above and below the message share the leftover height, which
            // centres the message block vertically under the title bar.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "加载失败",
                style = errNotebookTextStyle(controller, 
                    fontSize = 18.sp,
                    color = color_333,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = "请检查网络后重试",
                modifier = Modifier.padding(top = 8.dp),
                style = errNotebookTextStyle(controller, 
                    fontSize = 14.sp,
                    color = color_666,
                ),
            )
            // CommonButton takes its size and corner radius as plain integers; the button's width
            // is set separately through the modifier.
            CommonButton(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .width(188.dp),
                size = 47,
                cornerRadius = 12,
                text = "重新加载",
                textStyle = errNotebookTextStyle(controller, 
                    fontSize = 16.sp,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                ),
                onClick = { onReload() },
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Bottom-sheet poetry dialog over a 64% black scrim, showing the title, an optional author line
 * and the centred poem lines. Closing only calls onCloseClick, so the caller must remove the
 * dialog.
 */
@Composable
fun ErrNoteBookPoetryDialog(
    fontFamily: FontFamily?,
    ui: ErrNoteBookPoetryDialogUi,
    onCloseClick: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.64f)),
        contentAlignment = Alignment.BottomCenter
    ) {
        val scroll = rememberScrollState()
        // visible is always true here, so the visibility of the sheet is decided by whether the
        // caller composes this function at all.
        AnimatedVisibility(
            visible = true,
            enter = scaleIn(
                initialScale = 0.5f,
                animationSpec = tween(500, easing = FastOutSlowInEasing)
            ) + fadeIn(
                initialAlpha = 0f,
                animationSpec = tween(300)
            ),
            exit = scaleOut(
                targetScale = 0.5f,
                animationSpec = tween(500, easing = FastOutSlowInEasing)
            ) + fadeOut(
                targetAlpha = 0f,
                animationSpec = tween(300)
            ),
            modifier = Modifier
                .animateContentSize(animationSpec = tween(500))
                .align(Alignment.BottomCenter)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // Swallow taps on the sheet so they do not reach the scrim behind it
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {}
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFCFCCFC),
                                Color(0xFFFFFFFF)
                            )
                        )
                    )
            ) {
                // verticalScroll lets a long poem scroll inside the sheet, and
                // navigationBarsPadding keeps the end of the content above the navigation bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scroll)
                        .navigationBarsPadding()
                ) {
                    // The close icon is aligned to the top end of the scrolling Box, so it scrolls
                    // away together with the content.
                    Image(
                        painter = painterResource(Res.drawable.share_ui_ic_delete_round),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 10.dp, end = 10.dp)
                            .size(21.dp)
                            .clickableNoRipple { onCloseClick() }
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 28.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = ui.title,
                            style = commonTextStyle(
                                fontSize = 20.sp,
                                lineHeight = 28.sp,
                                fontWeight = FontWeight.Bold,
                                color = color_111,
                                fontFamily = fontFamily
                            )
                        )
                        // The author line is only drawn when it is not blank, so no 2dp gap is
                        // left without it.
                        if (ui.authorLine.isNotBlank()) {
                            Text(
                                text = ui.authorLine,
                                style = commonTextStyle(
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                    color = color_111,
                                    fontFamily = fontFamily
                                ),
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                        Box(
                            modifier = Modifier
                                .padding(start = 16.dp, end = 16.dp, top = 20.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Each poem line is its own centred Text with extra letter
                                // spacing, and the lines are separated by 6dp.
                                ui.lines.forEach { line ->
                                    Text(
                                        text = line,
                                        style = commonTextStyle(
                                            fontSize = 18.sp,
                                            lineHeight = 40.sp,
                                            color = color_111,
                                            fontFamily = fontFamily
                                        ).copy(
                                            letterSpacing = 2.sp,
                                        ),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 44dp title bar. The back target is a 32dp-wide, full-height box, larger than the 10x20dp icon,
 * and the title is centred on the whole bar, independently of the back button.
 */
@Composable
internal fun ErrNoteBookTitleBar(
    controller: ShareUiErrNotebookController,
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart).width(32.dp).fillMaxHeight().clickableNoRipple(onBackClick),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier.width(10.dp).height(20.dp).align(Alignment.CenterStart)
            )
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            style = errNotebookTextStyle(controller, 18.sp, color_333, 25.sp, FontWeight.Bold),
        )
    }
}

/**
 * Reads the current dialog content; null means no dialog content is set.
 */
private fun poetryDialogOf(state: MutableState<ErrNoteBookPoetryDialogUi?>): ErrNoteBookPoetryDialogUi? {
    return state.value
}

/**
 * Writing the state triggers recomposition of any composable that reads it.
 */
private fun setPoetryDialog(state: MutableState<ErrNoteBookPoetryDialogUi?>, ui: ErrNoteBookPoetryDialogUi?) {
    state.value = ui
}

/**
 * True for any selectedDate that contains a non-whitespace character.
 */
private fun hasSelectedDate(controller: ShareUiErrNotebookController): Boolean {
    return !controller.selectedDate.isBlank()
}

// Intentionally does nothing.
private fun onRefreshNoOp() {
}

/** One row of the notebook list, chosen by the row kind. */
@Composable
internal fun errNoteBookListItem(
    controller: ShareUiErrNotebookController,
    state: MutableState<ErrNoteBookPoetryDialogUi?>,
    itemScope: LazyItemScope,
    index: Int,
    item: ErrNotebookListRow,
) {
    // Each row kind maps to exactly one composable. Object rows are matched by identity, and class
    // rows by type, using their payload.
    when (item) {
        ErrNotebookListRow.Calendar -> ErrNoteBookCalendarCard(controller)
        ErrNotebookListRow.TodayHeader -> ErrNoteBookTodayHeader(controller)
        ErrNotebookListRow.TodayBar -> ErrNoteBookTodayBar(controller)
        is ErrNotebookListRow.MathGroupHeader -> MathGroupHeaderRow(item.group, controller)
        is ErrNotebookListRow.MathSectionHeader -> MathSectionHeaderRow(item.title, controller)
        is ErrNotebookListRow.MathItem -> MathItemRow(item.item, item.isLastInList, controller)
        is ErrNotebookListRow.Group -> {
            // isLast compares by equality, not position, so any group equal to the last entry
            // of displayGroups counts as last.
            val isLast = item.group == controller.displayGroups.lastOrNull()
            // Remembered per state, so the same callback is reused while the state holder is
            // unchanged. A poetry tap parses the item and stores the result in state.
            val onPoetryClick = remember(state) { { poetryItem: ChineseSimpleDisplayItem -> showPoetryDialog(state, poetryItem) } }
            ErrNoteBookGroupCard(item.group, isLast, controller, onPoetryClick)
        }
    }
}

/**
 * Parses the tapped item with ErrNoteBookPoetryFormatter.parse and stores the result as the dialog
 * content.
 */
private fun showPoetryDialog(state: MutableState<ErrNoteBookPoetryDialogUi?>, poetryItem: ChineseSimpleDisplayItem) {
    setPoetryDialog(state, ErrNoteBookPoetryFormatter.parse(poetryItem))
}

/**
 * Clearing the state to null removes the stored dialog content.
 */
private fun dismissPoetryDialog(state: MutableState<ErrNoteBookPoetryDialogUi?>) {
    setPoetryDialog(state, null)
}

/**
 * Draws a whole math group in one composable: the header row, then each section's optional title
 * and its question rows.
 */
@Composable
private fun MathGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // This is the same header row that errNoteBookListItem uses for the MathGroupHeader row
        // kind.
        MathGroupHeaderRow(group, controller)
        // Only MathSectionDisplayItem elements are drawn.
        group.items.filterIsInstance<MathSectionDisplayItem>().forEach { section ->
            // A blank title skips the header, but the section's rows are still drawn.
            if (section.sectionTitle.isNotBlank()) {
                MathSectionHeaderRow(section.sectionTitle, controller)
            }
            // isLast marks the final row of each section, so the larger bottom padding and
            // corners repeat at the end of every section.
            section.rows.forEachIndexed { index, row ->
                MathItemRow(row, index == section.rows.lastIndex, controller)
            }
        }
    }
}

/**
 * Math group header. The white background and 20dp side padding line it up with the section and
 * item rows when these are drawn as separate list rows.
 */
@Composable
private fun MathGroupHeaderRow(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, end = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = group.title,
                style = errNotebookTextStyle(controller, 14.sp, Color(0xFFA69FF3), 20.sp, FontWeight.SemiBold),
            )
            // The escapes are the same full-width parentheses that ErrNoteBookGroupCard uses
            // around the count.
            Text(
                text = "\uff08" + group.count + "\uff09",
                style = errNotebookTextStyle(controller, 14.sp, color_999, 20.sp),
            )
            if (group.hint.isNotBlank()) {
                Text(
                    text = group.hint,
                    modifier = Modifier.padding(start = 10.dp),
                    style = errNotebookTextStyle(controller, 14.sp, color_999, 20.sp),
                )
            }
        }
    }
}

/**
 * One math question row on a white strip. isLast decides the bottom padding and the bottom corner
 * radius.
 */
@Composable
private fun MathItemRow(
    item: MathQuestionRowDisplayItem,
    isLast: Boolean,
    controller: ShareUiErrNotebookController,
) {
    // Top padding is always 10dp; bottom padding is 16dp only on the last row, so rows in a
    // section sit flush against each other.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = if (isLast) 16.dp else 0.dp),
    ) {
        // Bottom corners grow to 16dp on the last row so the card closes the section.
        val bottom = if (isLast) 16.dp else 10.dp
        // The background is drawn after both clips, this one and the 10dp clip inside
        // MathQuestionCard, so their intersection applies. At each corner the larger radius wins,
        // and the bottom corners show 16dp on the last row.
        MathQuestionCard(
            item,
            controller,
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = bottom, bottomStart = bottom)),
        )
    }
}

/**
 * 数学题卡片：圆角背景容器，内部渲染 [MathQuestionCardContent]。
 */
@Composable
private fun MathQuestionCard(
    item: MathQuestionRowDisplayItem,
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
) {
    // The 20dp horizontal and 12dp vertical padding come after the background, so they inset the
    // content inside the coloured card.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color_bg)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        MathQuestionCardContent(item = item, controller = controller)
    }
}

/**
 * 数学题卡片内容：先展示孩子的作答，再展示标准答案；
 * 答案为空或空白时以"未作答"提示代替。
 */
@Composable
private fun MathQuestionCardContent(
    item: MathQuestionRowDisplayItem,
    controller: ShareUiErrNotebookController,
) {
    // The no-answer hint is looked up once and reused for both answer lines.
    val noAnswerHint = stringResource(Res.string.share_ui_err_book_state_no_answer)

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // First line: the question with the kid's answers filled into the "|____|" blanks, in the
        // red answer colour. An empty list becomes a single hint, and each blank answer is
        // replaced by the hint. For example, [] gives [hint], and ["3", " "] gives ["3", hint].
        MathQuestionDisplayView(
            modifier = Modifier.fillMaxWidth(),
            config = MathQuestionDisplayViewConfig(
                question = item.content,
                placeholder = "|____|",
                answers = item.kidAnswers.ifEmpty { listOf(noAnswerHint) }.map { answer ->
                    answer.takeIf { it.isNotBlank() } ?: noAnswerHint
                },
                fontSize = 18.sp,
                color = color_111,
                answerColor = Color(0xFFE9695A),
                fontWeight = FontWeight.Medium,
                fontFamily = controller.resolvedFontFamily,
            )
        )
        // Second line: the same question with the correct answers, in the green answer colour,
        // using the same rules for empty and blank answers.
        MathQuestionDisplayView(
            modifier = Modifier.fillMaxWidth(),
            config = MathQuestionDisplayViewConfig(
                question = item.content,
                placeholder = "|____|",
                answers = item.answers.ifEmpty { listOf(noAnswerHint) }.map { answer ->
                    answer.takeIf { it.isNotBlank() } ?: noAnswerHint
                },
                fontSize = 18.sp,
                color = color_111,
                answerColor = Color(0xFF4DBB3B),
                fontWeight = FontWeight.Medium,
                fontFamily = controller.resolvedFontFamily,
            )
        )
    }
}

/**
 * 数学分区标题行：左侧圆点加标题文字。
 */
@Composable
private fun MathSectionHeaderRow(
    bookName: String,
    controller: ShareUiErrNotebookController,
) {
    // Section title row: an 8dp dot, where a 50 percent corner radius makes a circle, followed by
    // the bold title. The 10dp top padding and the 20dp sides match MathItemRow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .size(8.dp)
                .background(Color(0xFF9991F2))
        )
        Text(
            text     = bookName,
            style    = errNotebookTextStyle(
                controller = controller,
                fontSize   = 12.sp,
                color      = color_111,
                lineHeight = 17.sp,
                fontWeight     = FontWeight.Bold,
            ),
            modifier = Modifier.padding(start = 4.dp)
        )
    }
}
