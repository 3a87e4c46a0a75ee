
/*
 * Builds the error notebook screen in Compose: ErrNoteBookView stacks a cropped top image, a
 * scroll-driven fading mask, a title bar, a pull-to-refresh list and a bottom button strip, and
 * adds a load-failure overlay and a poetry dialog on top when needed. All data comes from
 * ShareUiErrNotebookController, and taps go back to its methods such as onLessonSelected,
 * onTextbookSelected, refresh and onPracticeAgainClick. The list is flattened from controller
 * state into ErrNotebookListRow values, so each math question becomes its own lazy item while
 * other groups stay one row each. The other composables draw the today header, the today bar with
 * its lesson dropdown, and the English grammar and word groups. Nearly all text styles go through
 * errNotebookTextStyle, which takes the font family from the controller unless told to use the
 * default.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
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
import com.tortetra.zalretia.base.ui.color_111
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_bg
import zalretia.shareui.generated.resources.share_ui_err_book_day_errors
import zalretia.shareui.generated.resources.share_ui_err_book_practice_detail
import zalretia.shareui.generated.resources.share_ui_lesson
import zalretia.shareui.generated.resources.share_ui_no_data
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.widgets.SwipeRefresh
import com.tortetra.zalretia.errnotebook.internal.rememberStatusBarHeightDp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.share_ui_err_book_practice_again
import zalretia.shareui.generated.resources.share_ui_err_book_weak_err_title
import zalretia.shareui.generated.resources.share_ui_err_book_weak_err_title_en
import zalretia.shareui.generated.resources.share_ui_ic_charactor_dout_simple_small
import zalretia.shareui.generated.resources.share_ui_ic_err_book_top_bg
import zalretia.shareui.generated.resources.share_ui_tools_tab_chinese_wrong_book
import zalretia.shareui.generated.resources.share_ui_tools_tab_english_wrong_book
import zalretia.shareui.generated.resources.share_ui_tools_tab_math_wrong_book
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_err_book_up_arrow

// Composables that draw the English grammar group and the English word group of the
// error notebook.
@Composable
internal fun EnglishGrammarGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Stacks one titled block per grammar section; each section is followed by one card per row.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Items of other types are dropped here, so a group holding no grammar sections renders an
        // empty column.
        val sections = group.items.filterIsInstance<EnglishGrammarSectionDisplayItem>()
        sections.forEach { section ->
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The bullet is clipped to a circle and sized 8dp, giving a round marker in front
                // of the section title.
                Spacer(
                    modifier = Modifier
                        .clip(CircleShape)
                        .size(8.dp)
                        .background(Color(0xFF9991F2)),
                )
                Text(
                    modifier = Modifier.padding(start = 4.dp),
                    text = section.sectionTitle,
                    style = errNotebookTextStyle(controller, 
                        fontSize = 12.sp,
                        color = color_111,
                        lineHeight = 17.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // Each card shows the same content segments twice: once against the child's answers
            // and once against the correct answers.
            section.rows.forEach { row ->
                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .fillMaxWidth()
                        .background(Color(0xFFF6F7FB))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The first row pairs the segments with kidAnswers under the "wrong" label and
                    // red-toned colors.
                    EnglishGrammarAnswerRow(
                        controller = controller,
                        questionLabel = stringResource(Res_2.string.share_ui_wrong),
                        segments = row.content,
                        errors = row.kidAnswers,
                        labelBackgroundColor = Color(0x4DFF3838),
                        labelTextColor = Color(0xFFE9695A),
                    )
                    // The second row pairs the same segments with the correct answers under the
                    // "right" label, 10dp below the first.
                    EnglishGrammarAnswerRow(
                        controller = controller,
                        questionLabel = stringResource(Res_2.string.share_ui_right),
                        segments = row.content,
                        errors = row.answers,
                        labelBackgroundColor = Color(0x4D46D830),
                        labelTextColor = Color(0xFF4EBB3C),
                        topPadding = 10.dp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun EnglishWordGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Only word items are kept; their count drives both the grid height and the number of cells.
    val items = group.items.filterIsInstance<EnglishWordDisplayItem>()
    // Dictation and word groups show a book title in each cell, which is why their cells are
    // taller.
    val includesBookTitle =
        group.type == ShareUiErrNotebookDisplayGroupType.EnglishDictation ||
                group.type == ShareUiErrNotebookDisplayGroupType.EnglishWord
    // The cell height is a plain number of dp, shared between the height maths below and each
    // cell's content.
    val cellHeight = if (includesBookTitle) {
        88
    } else {
        68
    }
    // This is ceiling division for two columns: 5 items give (5 + 1) / 2 = 3 rows, 4 items give 2
    // rows.
    val targetRows = (items.size + 1) / 2
    // Two cells per row with 10dp between rows.
    val dynamicHeight = if (targetRows == 0) {
        // With no items the height is 0, which also avoids the negative spacing term (0 - 1) * 10
        // that the formula below would add.
        0
    } else {
        // For example, 5 titled items give 3 rows, so 88 * 3 + 2 * 10 = 284dp; the sum must match
        // the 10dp spacedBy below, or the last row is cut off or blank space is left.
        cellHeight * targetRows + (targetRows - 1) * 10
    }

    // The grid gets this exact computed height and has scrolling turned off, so every cell shows
    // at once and the outer list does all the scrolling.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .height(dynamicHeight.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        // Each cell gets the whole list plus its index and the same height and title flag used in
        // the height calculation.
        items(items.size) { index ->
            EnglishWordGroupItemContent(items, index, cellHeight, controller, includesBookTitle)
        }
    }
}

@Composable
internal fun ErrNoteBookTodayBar(controller: ShareUiErrNotebookController) {
    // This one flag drives the corner shape, the bottom padding and the empty placeholder below.
    val hasMistakes = controller.hasSelectedDateMistakes
    // Math bars skip the lesson selector and use a smaller bottom padding when mistakes follow.
    val isMathCategory = controller.category == ShareUiErrNotebookCategory.Math
    // Bottom corners are square when the mistake list follows directly below the bar
    val barShape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomEnd = if (hasMistakes) 0.dp else 16.dp,
        bottomStart = if (hasMistakes) 0.dp else 16.dp
    )
    // When math mistakes follow, the bottom padding drops to 10dp; in every other case it stays
    // 16dp.
    val barModifier = Modifier
        .clip(barShape)
        .fillMaxWidth()
        .background(Color.White)
        .padding(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = if (isMathCategory && hasMistakes) 10.dp else 16.dp
        )

    Column(
        modifier = barModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The lesson row appears only for non-math categories that have at least one lesson
        // option.
        if (!isMathCategory && controller.lessonOptions.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = stringResource(Res.string.share_ui_lesson),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = color_333,
                        lineHeight = 17.sp
                    )
                )
                // The modifier is built in the Row scope so weight(1f) can stretch the dropdown
                // over the width left after the label; the choice goes back through
                // onLessonSelected with the option key.
                Modifier
                    .padding(start = 8.dp)
                    .height(32.dp)
                    .weight(1f)
                    .let { selectorModifier ->
                        ShareUiDropdown(
                            controller = controller,
                            modifier = selectorModifier,
                            selectedKey = controller.selectedLessonKey(),
                            options = controller.lessonOptions,
                            background = color_bg,
                            onOptionSelected = { option ->
                                controller.onLessonSelected(option.key)
                            }
                        )
                    }
            }
        }
        // When the controller reports a failed selection request, a fixed red message is shown
        // under the selector.
        if (controller.isSelectionRequestFailed) {
            Text(
                text = "筛选结果加载失败，已恢复到上一次成功条件",
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = Color(0xFFE9695A),
                    lineHeight = 17.sp
                ),
                modifier = Modifier.padding(top = 10.dp)
            )
        }
        // With no mistakes for the selected date, an 80dp centered placeholder fills the bar; this
        // matches the fully rounded bottom corners chosen above.
        if (hasMistakes.not()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(Res.string.share_ui_no_data),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 18.sp,
                        color = color_333
                    )
                )
            }
        }
    }
}

@Composable
internal fun ErrNoteBookTodayHeader(controller: ShareUiErrNotebookController) {
    // Lays out the section title row with the practice-detail link above a horizontal strip of
    // textbook chips.
    Column(
        modifier = Modifier
            .padding(top = 16.dp, bottom = 12.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A 4 by 16dp rounded bar serves as the accent in front of the title.
            Spacer(
                modifier = Modifier
                    .clip(RoundedCornerShape(2.dp))
                    .width(4.dp)
                    .height(16.dp)
                    .background(Color(0xFF9991F2))
            )
            Text(
                text = stringResource(Res.string.share_ui_err_book_day_errors),
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = Color.Black,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.padding(start = 8.dp)
            )
            // The weighted spacer pushes the practice-detail text to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(Res.string.share_ui_err_book_practice_detail),
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 14.sp,
                    color = color_333,
                    lineHeight = 20.sp
                ),
                modifier = Modifier.clickableNoRipple {
                    // Tapping the detail text hands off to the controller with no ripple.
                    controller.onPracticeDetailClick()
                }
            )
        }
        // The textbook chips scroll sideways on their own, 10dp apart, and sit inside the vertical
        // list.
        LazyRow(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chips are keyed by option key so they keep their identity when the options change;
            // LazyRow throws if two options share a key.
            items(
                items = controller.textbookOptions,
                key = { it.key }
            ) { option ->
                val isChecked = option.key == controller.selectedTextbookKey()
                // A chip gets the tinted background when its key equals the controller's selected
                // textbook key, and tapping it sends that key back to the controller.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (isChecked) Color(0xFFF2FAFF) else Color.White)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clickableNoRipple {
                            controller.onTextbookSelected(option.key)
                        }
                ) {
                    Text(
                        text = option.label,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = color_333,
                            lineHeight = 17.sp
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun ErrNoteBookView(
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
) {
    // Holds the top mask opacity, from 0 (clear) to 1 (solid), and only the effect below writes
    // it.
    val maskAlpha = remember { mutableFloatStateOf(0f) }
    // List items get this state and can open the dialog by setting it; a non-null value shows
    // ErrNoteBookPoetryDialog, and closing sets it back to null.
    val poetryDialog = remember { mutableStateOf<ErrNoteBookPoetryDialogUi?>(null) }
    val listState = rememberLazyListState()
    // Keeps the measured height of every item index seen so far, because the lazy list only
    // reports sizes for visible items; the scrolled distance is summed from these heights.
    val observedItemHeights = remember { mutableStateMapOf<Int, Int>() }
    // The mask reaches full opacity after 80dp of scroll, converted to pixels at the current
    // density.
    val maskMaxOffsetPx = with(LocalDensity.current) { 80.dp.toPx() }
    val hasRealListContent = controller.displayGroups.isNotEmpty()
    val statusBarHeightDp = rememberStatusBarHeightDp()
    val topMaskOverlap = 83.dp
    // The mask starts below the status bar plus an 83dp overlap and reaches down to the 256dp
    // image height.
    val topMaskStartOffset = statusBarHeightDp.dp + topMaskOverlap

    // The effect restarts when the list state, the pixel threshold or the presence of content
    // changes.
    LaunchedEffect(listState, maskMaxOffsetPx, hasRealListContent) {
        // With no display groups the mask is reset to clear and no scroll tracking starts.
        if (!hasRealListContent) {
            maskAlpha.floatValue = 0f
            return@LaunchedEffect
        }

        // Emits again whenever visible item sizes or the first visible index or offset change, so
        // both scrolling and re-measured items update the mask.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.map { it.index to it.size } to
                (listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset)
        }
            // 根据列表已滚动的距离计算顶部遮罩透明度
            .map { (visibleItems, scrollInfo) ->
                val (firstVisibleIndex, firstVisibleOffset) = scrollInfo
                // Heights of the visible items are saved before summing, so items that scrolled
                // off keep their last known height.
                visibleItems.forEach { (index, height) -> observedItemHeights[index] = height }

                // For example, with first index 2, offset 30px and saved heights 50px and 40px,
                // the sum is 120px; at density 2 the threshold is 160px, which gives alpha 0.75.
                // An index never seen counts as 0.
                var scrolledPx = firstVisibleOffset.toFloat()
                for (index in 0 until firstVisibleIndex) {
                    scrolledPx += observedItemHeights[index] ?: 0
                }

                (scrolledPx / maskMaxOffsetPx).coerceIn(0f, 1f)
            }
            .distinctUntilChanged()
            .collectLatest { normalizedMaskAlpha ->
                if (maskAlpha.floatValue != normalizedMaskAlpha) {
                    // The state is written only when the value changes, so an equal value does not
                    // trigger recomposition.
                    maskAlpha.floatValue = normalizedMaskAlpha
                }
            }
    }

    // Children are drawn in order, so the failure overlay and the dialog declared last cover the
    // image, the mask and the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6F7FB)),
    ) {
        // The top image is 256dp tall and cropped to fill the width; the mask below is sized to
        // the same 256dp bottom edge.
        Image(
            painter = painterResource(Res.drawable.share_ui_ic_err_book_top_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(256.dp),
            contentScale = ContentScale.Crop,
        )
        // 顶部遮罩，透明度随列表滚动变化
        Spacer(
            modifier = Modifier
                .padding(top = topMaskStartOffset)
                .fillMaxWidth()
                .height(256.dp - topMaskStartOffset)
                .background(Color(0xFFF6F7FB).copy(alpha = maskAlpha.floatValue))
        )
        // 内容层：Column + systemBarsPadding，列表自动填满剩余空间，无需手动减去底部高度
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is picked by a when expression over the three categories.
            ErrNoteBookTitleBar(
                controller = controller,
                title = when (controller.category) {
                    ShareUiErrNotebookCategory.Math -> stringResource(Res_2.string.share_ui_tools_tab_math_wrong_book)
                    ShareUiErrNotebookCategory.Chinese -> stringResource(Res_2.string.share_ui_tools_tab_chinese_wrong_book)
                    ShareUiErrNotebookCategory.English -> stringResource(Res_2.string.share_ui_tools_tab_english_wrong_book)
                },
                onBackClick = controller::onBackClick,
                modifier = Modifier.padding(top = 0.dp),
            )
            // 列表：weight(1f) 自动占据标题栏与底部按钮之间的剩余空间，不会遮挡底部按钮
            SwipeRefresh(
                containerModifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                modifier = Modifier
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 12.dp),
                refreshing = controller.isRefreshing,
                loading = false,
                hasMore = false,
                onRefresh = controller::refresh,
                data = buildList {
                    // The calendar row is added only once the controller reports it ready, which
                    // shifts every later row index by one.
                    if (controller.isCalendarReady) {
                        add(ErrNotebookListRow.Calendar)
                    }
                    // The header and the bar are always present, so the list is never empty even
                    // when there are no groups.
                    add(ErrNotebookListRow.TodayHeader)
                    add(ErrNotebookListRow.TodayBar)
                    // Non-math groups become one row each; a math group is flattened into a header
                    // row, optional section headers and one row per question.
                    controller.displayGroups.forEachIndexed { groupIndex, group ->
                        if (group.type != ShareUiErrNotebookDisplayGroupType.Math) {
                            add(ErrNotebookListRow.Group(group))
                        } else {
                            add(ErrNotebookListRow.MathGroupHeader(group))
                            val sections = group.items.filterIsInstance<MathSectionDisplayItem>()
                            sections.forEachIndexed { sectionIndex, section ->
                                if (section.sectionTitle.isNotBlank()) {
                                    // Sections with a blank title get no header row; their
                                    // questions follow the previous row directly.
                                    add(ErrNotebookListRow.MathSectionHeader(section.sectionTitle))
                                }
                                section.rows.forEachIndexed { rowIndex, questionRow ->
                                    // 整个列表中的最后一道数学题
                                    val isLast = groupIndex == controller.displayGroups.lastIndex &&
                                        sectionIndex == sections.lastIndex &&
                                        rowIndex == section.rows.lastIndex
                                    // isLast is true only for the final row of the final section
                                    // of the final group, and only when that group is math; with a
                                    // later non-math group it stays false for every question.
                                    add(ErrNotebookListRow.MathItem(questionRow, isLast))
                                }
                            }
                        }
                    }
                },
                enabled = { !controller.isRefreshing },
                onLoad = {},
                itemContent = { index, row ->
                    errNoteBookListItem(
                        controller,
                        poetryDialog,
                        this,
                        index,
                        row
                    )
                },
            )
            // 底部按钮条：高度固定59dp + 底部间距15dp = 74dp
            // systemBarsPadding 已在 Column 层处理系统底部 inset，这里不再重复添加
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 15.dp)
                    .fillMaxWidth()
                    .height(59.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The practice-again button appears only when the selected date has mistakes; it
                // is 111dp wide and the other button takes the remaining width.
                if (controller.hasSelectedDateMistakes) {
                    CommonButton(
                        modifier = Modifier.width(111.dp),
                        size = 59,
                        cornerRadius = 4,
                        text = stringResource(Res.string.share_ui_err_book_practice_again),
                        textStyle = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 16.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        ),
                        foregroundColor = Color(0xFFA7A3F1),
                        backgroundColor = Color(0xFF9087F2),
                        onClick = controller::onPracticeAgainClick,
                    )
                }
                // The Box lets the character image sit on top of the weighted button at its bottom
                // end.
                Box(
                    modifier = Modifier.weight(1f),
                ) {

                    // Its style comes straight from commonTextStyle with the controller font but
                    // no line height, and the text shrinks in 0.5sp steps from 16sp down to 8sp;
                    // the 58dp end padding keeps the text clear of the 46dp image with its 8dp end
                    // padding.
                    CommonButton(
                        modifier = Modifier
                            .fillMaxWidth(),
                        size = 59,
                        cornerRadius = 4,
                        textStyle = commonTextStyle(
                            color = Color(0xFF2F2D28),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = controller.resolvedFontFamily,
                        ),
                        text = when (controller.category) {
                            ShareUiErrNotebookCategory.Math,
                            ShareUiErrNotebookCategory.Chinese,
                                -> stringResource(Res.string.share_ui_err_book_weak_err_title)
                            ShareUiErrNotebookCategory.English -> stringResource(Res.string.share_ui_err_book_weak_err_title_en)
                        },
                        foregroundColor = Color(0xFFFCE6BD),
                        backgroundColor = Color(0xFFE2AD63),
                        contentPadding = PaddingValues(start = 6.dp, end = 58.dp),
                        autoSize = TextAutoSize.StepBased(8.sp, 16.sp, 0.5.sp),
                        onClick = controller::onBottomActionClick,
                    )
                    Image(
                        painter = painterResource(Res.drawable.share_ui_ic_charactor_dout_simple_small),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 8.dp)
                            .width(46.dp)
                            .height(49.dp)
                    )
                }
            }
        }
        // The failure overlay covers the screen only when loading failed and there are no groups;
        // if earlier groups are still held, the list stays visible.
        if (controller.isLoadingDataFailed && controller.displayGroups.isEmpty()) {
            ErrNoteBookLoadFailed(
                controller = controller,
                modifier = Modifier,
                onBack = controller::onBackClick,
                onReload = controller::requestInitialData
            )
        }
        // The dialog draws above everything else; its close action clears the shared state, which
        // removes it.
        poetryDialog.value?.let { dialogUi ->
            ErrNoteBookPoetryDialog(
                fontFamily = controller.resolvedFontFamily,
                ui = dialogUi,
                onCloseClick = { poetryDialog.value = null },
            )
        }
    }
}

@Composable
private fun ShareUiDropdown(
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
    selectedKey: Int,
    options: List<ShareUiErrNotebookDropdownOption>,
    background: Color,
    onOptionSelected: (ShareUiErrNotebookDropdownOption) -> Unit,
) {
    // Whether the popup is open; it is kept per dropdown instance and not shared with the
    // controller.
    var expanded by remember { mutableStateOf(false) }
    // The popup layout is sized for the full number of options.
    val popupLayout = rememberDropdownPopupLayout(
        visibleItemCount = options.size,
    )

    // The anchor modifier sits on the outer box, and the popup offset is taken from the same
    // layout object.
    Box(modifier = modifier.then(popupLayout.anchorModifier)) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(background)
                .clickableNoRippleNoDelay { expanded = !expanded },
        ) {
            // If no option matches the selected key, the label is empty instead of failing.
            val selectedLabel = options.firstOrNull { it.key == selectedKey }?.label.orEmpty()
            Row(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = selectedLabel,
                    modifier = Modifier.weight(1f),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = color_333,
                        lineHeight = 17.sp,
                    ),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The arrow points up while the popup is open and down while it is closed.
                Image(
                    painter = painterResource(
                        if (expanded) {
                            Res.drawable.share_ui_ic_err_book_up_arrow
                        } else {
                            Res.drawable.share_ui_ic_err_book_down_arrow
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .width(7.dp)
                        .height(4.5.dp),
                )
            }
        }

        // The popup is focusable, so a tap outside or a back press calls onDismissRequest and
        // closes it.
        if (expanded) {
            Popup(
                alignment = Alignment.TopStart,
                offset = popupLayout.offset,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(
                    focusable = true,
                ),
            ) {
                // The shadow is drawn before the clip with clip = false so it stays outside the
                // rounded edge; heightIn caps the height and verticalScroll lets long option lists
                // scroll.
                Column(
                    modifier = Modifier
                        .width(popupLayout.width)
                        .shadow(8.dp, RoundedCornerShape(12.dp), clip = false)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .heightIn(max = popupLayout.maxHeight)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The row matching the selected key gets a tinted background, and every row is
                    // 49dp tall.
                    options.forEachIndexed { index, option ->
                        val isSelected = option.key == selectedKey
                        // Only the outer corners of the list are rounded
                        val itemShape = when {
                            // A single option is rounded on all corners; otherwise only the first
                            // row's top corners and the last row's bottom corners are rounded.
                            options.size == 1 -> RoundedCornerShape(12.dp)
                            index == 0 -> RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                            index == options.lastIndex -> RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)
                            else -> RoundedCornerShape(0.dp)
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(itemShape)
                                .background(if (isSelected) Color(0x33B2AEF2) else Color.White)
                                .clickableNoRippleNoDelay {
                                    // The callback runs before the popup closes, so the new
                                    // selection is reported even though the popup leaves
                                    // composition.
                                    onOptionSelected(option)
                                    expanded = false
                                }
                                .height(49.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                text = option.label,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp),
                                style = errNotebookTextStyle(
                                    controller = controller,
                                    fontSize = 12.sp,
                                    color = color_111,
                                    lineHeight = 15.sp,
                                ),
                                softWrap = false,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Joins dictation answer cells into one visual strip: with lastIndex 2, cell 0 rounds its left
 * side, cell 2 its right side and cell 1 stays square.
 */
internal fun dictationAnswerCellShape(index: Int, lastIndex: Int): RoundedCornerShape {
    // A lastIndex of 0 or below means a single cell, which is rounded on all four corners; an
    // index past lastIndex falls through to square corners.
    if (lastIndex <= 0) return RoundedCornerShape(6.dp)
    return when (index) {
        0 -> RoundedCornerShape(topStart = 6.dp, bottomStart = 6.dp)
        lastIndex -> RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp)
        else -> RoundedCornerShape(0.dp)
    }
}

@Composable
internal fun errNotebookTextStyle(
    controller: ShareUiErrNotebookController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    forceDefaultFamily: Boolean = false,
): TextStyle {
    // forceDefaultFamily lets a caller bypass the controller font, for example for text that has
    // to use the platform font.
    val fontFamilyValue = if (forceDefaultFamily) {
        FontFamily.Default
    } else {
        controller.resolvedFontFamily
    }
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamilyValue,
        lineHeight = lineHeight,
    )
}

/**
 * Returns true only when the status stored at this index is 2; an index outside charStatuses
 * yields null from getOrNull and therefore false.
 */
internal fun ChineseDictationDisplayItem.shouldShowWrongMark(index: Int): Boolean {
    return charStatuses.getOrNull(index) == 2
}
