/*
 * Draws the high-rate error and weak-point screen from a ShareUiHighRateErrAndWeakController,
 * reading its state on each recomposition and sending taps, refreshes and textbook picks back to
 * it. A LaunchedEffect watches the lazy list's layout and turns scroll distance into the opacity
 * of a mask over the top image. Each composition rebuilds a flat list of HighRateErrAndWeakListRow
 * values from the category and filter tab, and SwipeRefresh draws that list through
 * highRateListRow. The list sits between a fixed header and a fixed bottom button, and a failure
 * view can cover it. The file also holds a math question row card and a three-column knowledge
 * table row built from aligned cells.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.widgets.SwipeRefresh
import com.tortetra.zalretia.errnotebook.internal.rememberStatusBarHeightDp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_textbook
import zalretia.shareui.generated.resources.share_ui_high_rate_err_and_weak_action
import zalretia.shareui.generated.resources.share_ui_high_rate_err_and_weak_title
import zalretia.shareui.generated.resources.share_ui_ic_charactor_dout_simple
import zalretia.shareui.generated.resources.share_ui_ic_err_book_top_bg
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.VerticalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_bg

/**
 * Body of the high-rate error and weak-point screen: the top background, title bar,
 * textbook dropdown, the refreshable list of rows (math sections or plain groups),
 * the action button and the load-failure view.
 */
@Composable
internal fun HighRateErrAndWeaksView(
    controller: ShareUiHighRateErrAndWeakController,
    modifier: Modifier = Modifier
) {
    // 顶图渐进遮罩的透明度，由列表滚动位置驱动，范围 0~1。
    val topMaskAlpha = remember { mutableFloatStateOf(0f) }

    // 列表状态同时服务下拉刷新手势判定和顶图渐进遮罩监听。
    val listState = rememberLazyListState()

    // Map<Int, Int> 缓存已见过元素的像素高度。
    val itemHeights = remember { mutableStateMapOf<Int, Int>() }
    // Read once per composition and used as a LaunchedEffect key, so a change in scrollable
    // content restarts the mask calculation.
    val scrollable = controller.hasScrollableContent()
    val isMathCat = controller.isMathCategory()
    val statusBarTopPadding = rememberStatusBarHeightDp()
    val density = LocalDensity.current
    // The mask becomes fully opaque after 80dp of scrolling; at a density of 2.75 that is 220px,
    // so 110px of scroll gives an alpha of 0.5.
    val topMaskMaxPx = with(density) { 80.dp.toPx() }
    // With a 24dp status bar the title bar area ends at 107dp, which leaves a 149dp mask that
    // covers the rest of the 256dp top image.
    val titleBarTopPadding = statusBarTopPadding.dp + 83.dp
    val topMaskTopPadding = 256.dp - titleBarTopPadding

    // ─────────────────────────────────────────────────────────────────────────────
    // 顶图渐进遮罩透明度计算：随列表滚动逐渐显示背景色遮罩。
    // ─────────────────────────────────────────────────────────────────────────────
    LaunchedEffect(listState, topMaskMaxPx, scrollable) {
        // Without scrollable content no collector starts and the mask is cleared, so an alpha left
        // over from an earlier scroll does not linger.
        if (!scrollable) {
            topMaskAlpha.floatValue = 0f
            return@LaunchedEffect
        }
        // The snapshot re-emits whenever the visible items' sizes or the first visible index or
        // offset change, so the cache and the alpha follow every scroll and relayout.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.map { it.index to it.size } to
                (listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset)
        }.map { (visibleItems, firstVisible) ->
            // 记录可见元素高度，用于累加首个可见元素之前的滚动距离。
            visibleItems.forEach { (index, size) -> itemHeights[index] = size }
            // Scrolled distance is the offset into the first visible item plus the cached heights
            // of every item above it.
            val (firstIndex, firstOffset) = firstVisible
            var scrolledPx = firstOffset.toFloat()
            for (index in 0 until firstIndex) {
                // Items never measured add 0, so the distance can be low until they have been
                // seen. With cached heights 40 and 60, firstIndex 2 and offset 30, the distance is
                // 130px, which gives 130/220 ≈ 0.59.
                scrolledPx += itemHeights[index] ?: 0
            }
            (scrolledPx / topMaskMaxPx).coerceIn(0f, 1f)
        }.distinctUntilChanged()
            .collectLatest { alpha -> topMaskAlpha.floatValue = alpha }
    }

    // Children stack in order: image, mask, content column, then the failure view on top of
    // everything.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6F7FB))
    ) {
        // ── 顶部背景图 ─────────────────────────────────────────────────────
        Image(
            painter = painterResource(Res.drawable.share_ui_ic_err_book_top_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(256.dp),
            contentScale = ContentScale.Crop
        )

        // ── 顶图渐进遮罩 ─────────────────────────────────────────────────────
        Spacer(
            modifier = Modifier
                .padding(top = titleBarTopPadding)
                .fillMaxWidth()
                .height(topMaskTopPadding)
                .background(Color(0xFFF6F7FB).copy(alpha = topMaskAlpha.floatValue))
        )

        // The mask above sits outside this padded column, so its top offset has to add the status
        // bar height itself through titleBarTopPadding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top
        ) {
            // ── 标题栏 ───────────────────────────────────────────────────────
            HighRateTitleBar(
                controller = controller,
                title = stringResource(Res.string.share_ui_high_rate_err_and_weak_title),
                onBack = controller::onBackClick,
                modifier = Modifier.padding(top = 0.dp)
            )

            // ── “教材”标签与教材下拉 ─────────────────────────────────────────
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 7.dp, end = 16.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Label in front of the textbook dropdown, sharing the controller-resolved text
                // style.
                Text(
                    text = stringResource(Res.string.share_ui_err_book_textbook),
                    style = highRateTextStyle(controller, 12.sp, color_333, 17.sp)
                )

                // The dropdown has a fixed 185dp width, and a chosen option passes only its key
                // back to the controller.
                HighRateDropdown(
                    controller = controller,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .height(32.dp)
                        .width(185.dp),
                    selectedKey = controller.selectedTextbookKey(),
                    options = controller.textbookOptions,
                    backgroundColor = Color.White,
                    onOptionSelected = { option -> controller.onTextbookSelected(option.key) }
                )
            }

            // The list always starts with VipTabBar and TodayBar. The rest depends on whether the
            // category is math and which filter tab is selected.
            val rows = buildList {
                add(HighRateErrAndWeakListRow.VipTabBar)
                add(HighRateErrAndWeakListRow.TodayBar)
                // On the math high-rate tab the knowledge row is always added with an empty flag.
                // The typical header and question rows are added only when there are main
                // sections.
                if (isMathCat && controller.selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                    val empty = controller.mathMainSections.isEmpty()
                    add(HighRateErrAndWeakListRow.MathTopKnowledge(empty))
                    if (!empty) {
                        add(HighRateErrAndWeakListRow.MathTypicalHeader)
                        // Sub-sections from all main sections are flattened, so the last-row flag
                        // marks the final question of the whole list and not of each section.
                        val subSections = controller.mathMainSections.flatMap { it.subSections }
                        val totalRows = subSections.sumOf { it.rows.size }
                        // With sub-sections of 2 and 3 rows, the second has rowsBefore 2, and its
                        // rowIndex 2 gives 4 == 5 - 1, so only that row is flagged last.
                        subSections.forEachIndexed { sectionIndex, subSection ->
                            if (totalRows != 0) {
                                // 之前各小节的题目数，用于判断整份列表的最后一题。
                                val rowsBefore = subSections.take(sectionIndex).sumOf { it.rows.size }
                                // A blank title adds no header, but that sub-section's rows are
                                // still listed.
                                if (subSection.title.isNotBlank()) {
                                    add(HighRateErrAndWeakListRow.MathSubSectionHeader(subSection.title, subSection.count))
                                }
                                subSection.rows.forEachIndexed { rowIndex, row ->
                                    add(HighRateErrAndWeakListRow.MathItem(row, rowsBefore + rowIndex == totalRows - 1))
                                }
                            }
                        }
                    }
                } else if (isMathCat) {
                    // On the other math tab, weak items are listed in order and only the item at
                    // lastIndex is flagged last.
                    controller.mathWeakItems.forEachIndexed { index, item ->
                        add(HighRateErrAndWeakListRow.MathWeakItem(item, index == controller.mathWeakItems.lastIndex))
                    }
                } else {
                    // Outside math, each display group becomes one Group row and no last flag is
                    // passed.
                    addAll(controller.displayGroups.map { HighRateErrAndWeakListRow.Group(it) })
                }
                // The lessons-scope row is appended only for non-math categories on the high-rate
                // error tab.
                if (!isMathCat && controller.selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                    add(HighRateErrAndWeakListRow.LessonsScope)
                }
            }

            // Loading is false, hasMore is false and onLoad does nothing, so only pull-to-refresh
            // acts here. weight(1f) gives the list the height left between the dropdown and the
            // bottom button.
            SwipeRefresh(
                modifier = Modifier
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .fillMaxSize(),
                containerModifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(bottom = 12.dp),
                refreshing = controller.isRefreshing,
                onRefresh = controller::refresh,
                onLoad = {},
                data = rows, loading = false, hasMore = false,
                itemContent = { index, row -> highRateListRow(controller, index, row) }
            )

            // The bottom area has a fixed 78dp height. The character image is drawn after the
            // button, so it overlaps the button near its start edge.
            Box(
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 15.dp)
                    .fillMaxWidth()
                    .height(78.dp),
                contentAlignment = Alignment.Center
            ) {
                // ── 主按钮：复用项目通用按钮样式。────────────────────────────
                CommonButton(
                    Modifier.fillMaxWidth(),
                    59,
                    4,
                    16,
                    stringResource(Res.string.share_ui_high_rate_err_and_weak_action),
                    commonTextStyle(
                        color = Color(0xFF2F2D28),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = controller.resolvedFontFamily
                    ),
                    Color(0xFFE2AD63),
                    Color(0xFFFCE6BD),
                    onClick = { controller.onBottomActionClick() }
                )

                // ── 角色插图 ─────────────────────────────────────────────────
                Image(
                    painter = painterResource(Res.drawable.share_ui_ic_charactor_dout_simple),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 22.dp, bottom = 8.dp)
                        .width(51.dp)
                        .height(70.dp)
                )
            }
        }

        // 加载失败且没有可滚动内容时显示失败视图。
        if (controller.isLoadingDataFailed && !controller.hasScrollableContent()) {
            // Shown only when loading failed and hasScrollableContent is false. Retry asks the
            // controller for initial data again, and back uses the same handler as the title bar.
            HighRateLoadFailed(
                controller = controller,
                modifier = Modifier,
                onBack = controller::onBackClick,
                onRetry = controller::requestInitialData
            )
        }
    }
}

// One math question row: a white outer card whose corners round at the first and last rows,
// holding a padded inner card with the question content and an optional mistake count badge.
@Composable
fun HighRateMathItemRow(
    style: HighRateMistakeStyle,
    item: HighRateMathQuestionRowDisplayItem,
    isLast: Boolean,
    isFirst: Boolean = false,
    showDivider: Boolean = false,
    showBadge: Boolean = false
) {
    // Only the first row rounds its top and only the last rounds its bottom, so consecutive rows
    // join into one continuous white card.
    val bottomCorner = if (isLast) 16.dp else 0.dp
    val topCorner = if (isFirst) 16.dp else 0.dp
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(topStart = topCorner, topEnd = topCorner, bottomEnd = bottomCorner, bottomStart = bottomCorner))
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = if (isLast) 16.dp else 0.dp),
    ) {

        // The inner card's bottom corners grow from 10dp to 16dp on the last row, while its top
        // corners stay at 10dp.
        val radius = if (isLast) 16.dp else 10.dp
        val cardModifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = radius, bottomStart = radius))
                .background(color_bg)
        ) {
            Box(modifier = cardModifier) {
                // showDivider is passed on as isPlain.
                HighRateMathQuestionCardContent(style = style, item = item, isPlain = showDivider)
            }
            // The badge is laid over the content at the inner card's top-end corner and shows the
            // item's mistakeCount.
            if (showBadge) {
                HighRateMistakeCountBadge(
                    style = style,
                    count = item.mistakeCount,
                    modifier = Modifier.align(Alignment.TopEnd)
                )
            }
        }
    }
}

/**
 * A table cell with a minimum height of 35dp whose box alignment follows the text alignment, so
 * short text stays vertically centered.
 */
@Composable
private fun HighRateMathKnowledgeTableCell(
    controller: ShareUiHighRateErrAndWeakController,
    text: String,
    modifier: Modifier,
    textAlign: TextAlign,
    horizontalPadding: Dp,
    fontWeight: FontWeight?,
) {
    // Only Start and End map to side alignments; Center and every other TextAlign value center the
    // text.
    val contentAlignment = when (textAlign) {
        TextAlign.Start -> Alignment.CenterStart
        TextAlign.End -> Alignment.CenterEnd
        else -> Alignment.Center
    }
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 35.dp)
            .padding(horizontal = horizontalPadding, vertical = 8.dp),
        contentAlignment = contentAlignment
    ) {
        Text(
            text = text,
            style = highRateTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = color_111,
                lineHeight = 17.sp,
                weight = fontWeight,
            ),
            textAlign = textAlign
        )
    }
}

@Composable
internal fun HighRateMathKnowledgeTableRow(
    controller: ShareUiHighRateErrAndWeakController,
    background: Color,
    dividerColor: Color,
    isHeader: Boolean,
    firstText:  String,
    secondText:  String,
    thirdText: String
) {
    // Header cells are bold; body cells pass a null weight to highRateTextStyle.
    val fontWeight = if (isHeader) FontWeight.Bold else null
    // IntrinsicSize.Min makes the row as tall as its tallest cell, so the fillMaxHeight cells and
    // dividers stretch to match it when text wraps.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The first column takes the width left after the fixed 68dp and 62dp columns. Header text
        // is centered, and body text is start-aligned with wider 14dp padding.
        HighRateMathKnowledgeTableCell(
            controller = controller,
            text = firstText,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            textAlign = if (isHeader) TextAlign.Center else TextAlign.Start,
            horizontalPadding = if (isHeader) 8.dp else 14.dp,
            fontWeight = fontWeight
        )
        // One-pixel-wide dividers in dividerColor separate the three columns at full row height.
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            thickness = 1.dp,
            color = dividerColor
        )
        HighRateMathKnowledgeTableCell(
            controller = controller,
            text = secondText,
            modifier = Modifier
                .width(68.dp)
                .fillMaxHeight(),
            textAlign = TextAlign.Center,
            horizontalPadding = 8.dp,
            fontWeight = fontWeight
        )
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            thickness = 1.dp,
            color = dividerColor
        )
        HighRateMathKnowledgeTableCell(
            controller = controller,
            text = thirdText,
            modifier = Modifier
                .width(62.dp)
                .fillMaxHeight(),
            textAlign = TextAlign.Center,
            horizontalPadding = 8.dp,
            fontWeight = fontWeight
        )
    }
}
