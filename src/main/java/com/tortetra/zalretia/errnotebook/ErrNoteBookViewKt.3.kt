package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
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
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.widgets.SwipeRefresh
import com.tortetra.zalretia.errnotebook.internal.rememberStatusBarHeightDp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_practice_again
import zalretia.shareui.generated.resources.share_ui_err_book_weak_err_title
import zalretia.shareui.generated.resources.share_ui_err_book_weak_err_title_en
import zalretia.shareui.generated.resources.share_ui_ic_charactor_dout_simple_small
import zalretia.shareui.generated.resources.share_ui_ic_err_book_top_bg
import zalretia.shareui.generated.resources.share_ui_tools_tab_chinese_wrong_book
import zalretia.shareui.generated.resources.share_ui_tools_tab_english_wrong_book
import zalretia.shareui.generated.resources.share_ui_tools_tab_math_wrong_book

@Composable
fun ErrNoteBookView(
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
) {
    val maskAlpha = remember { mutableFloatStateOf(0f) }
    val poetryDialog = remember { mutableStateOf<ErrNoteBookPoetryDialogUi?>(null) }
    val listState = rememberLazyListState()
    val observedItemHeights = remember { mutableStateMapOf<Int, Int>() }
    // Scrolling 80dp is enough to make the mask fully opaque.
    val maskMaxOffsetPx = with(LocalDensity.current) { 80.dp.toPx() }
    val hasRealListContent = controller.displayGroups.isNotEmpty()
    val statusBarHeightDp = rememberStatusBarHeightDp()
    val topMaskOverlap = 83.dp
    // The mask starts 83dp below the top of the status bar and covers the rest of the 256dp header
    // image.
    val topMaskStartOffset = statusBarHeightDp + topMaskOverlap

    // Restarts whenever the content flag flips. With no display groups, the mask is forced fully
    // transparent and no scroll collection runs, even though the Calendar and Today rows are still
    // listed.
    LaunchedEffect(listState, maskMaxOffsetPx, hasRealListContent) {
        if (!hasRealListContent) {
            maskAlpha.floatValue = 0f
            return@LaunchedEffect
        }

        // Reading layoutInfo and the scroll position inside snapshotFlow re-emits on every layout
        // or scroll change.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.map { it.index to it.size } to
                (listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset)
        }
            // 根据列表已滚动的距离计算顶部遮罩透明度
            .map { (visibleItems, scrollInfo) ->
                val (firstVisibleIndex, firstVisibleOffset) = scrollInfo
                // Heights are remembered by list index and kept across emissions, so rows scrolled
                // out of view still count toward the scrolled distance. A row above the first
                // visible one that was never laid out adds 0.
                visibleItems.forEach { (index, height) -> observedItemHeights[index] = height }

                // Scrolled distance is the sum of the cached heights of every row above the first
                // visible one, plus that row's own offset. With cached heights 100 and 60,
                // firstVisibleIndex 2 and offset 30, that gives 190px. At density 2,
                // maskMaxOffsetPx is 160px, so the alpha is 190/160, clamped to 1.
                var scrolledPx = firstVisibleOffset.toFloat()
                for (index in 0 until firstVisibleIndex) {
                    scrolledPx += observedItemHeights[index] ?: 0
                }

                (scrolledPx / maskMaxOffsetPx).coerceIn(0f, 1f)
            }
            .distinctUntilChanged()
            .collectLatest { normalizedMaskAlpha ->
                if (maskAlpha.floatValue != normalizedMaskAlpha) {
                    // Written only on a real change, so an equal value causes no extra
                    // recomposition of the mask.
                    maskAlpha.floatValue = normalizedMaskAlpha
                }
            }
    }

    // Children are stacked in order: header image, scroll mask, content column, load-failure view,
    // then the poetry dialog on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6F7FB)),
    ) {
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
            ErrNoteBookTitleBar(
                controller = controller,
                titleText = when (controller.category) {
                    ShareUiErrNotebookCategory.Math -> stringResource(Res.string.share_ui_tools_tab_math_wrong_book)
                    ShareUiErrNotebookCategory.Chinese -> stringResource(Res.string.share_ui_tools_tab_chinese_wrong_book)
                    ShareUiErrNotebookCategory.English -> stringResource(Res.string.share_ui_tools_tab_english_wrong_book)
                },
                onBackClick = controller::onBackClick,
                modifier = Modifier.padding(top = 0.dp),
            )
            // 列表：weight(1f) 自动占据标题栏与底部按钮之间的剩余空间，不会遮挡底部按钮
            SwipeRefresh(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                listModifier = Modifier
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .fillMaxSize(),
                lazyListState = listState,
                contentPadding = PaddingValues(bottom = 12.dp),
                refreshing = controller.isRefreshing,
                loadingMore = false,
                noMoreData = false,
                onRefresh = controller::refresh,
                items = buildList {
                    // The calendar row is added only once it is ready, so every later row sits one
                    // index lower until then.
                    if (controller.isCalendarReady) {
                        add(ErrNotebookListRow.Calendar)
                    }
                    add(ErrNotebookListRow.TodayHeader)
                    add(ErrNotebookListRow.TodayBar)
                    controller.displayGroups.forEachIndexed { groupIndex, group ->
                        if (group.type != ShareUiErrNotebookDisplayGroupType.Math) {
                            add(ErrNotebookListRow.Group(group))
                        } else {
                            add(ErrNotebookListRow.MathGroupHeader(group))
                            // Only MathSectionDisplayItem entries of a math group produce rows;
                            // any other item type in it is skipped.
                            val sections = group.items.filterIsInstance<MathSectionDisplayItem>()
                            sections.forEachIndexed { sectionIndex, section ->
                                if (section.sectionTitle.isNotBlank()) {
                                    add(ErrNotebookListRow.MathSectionHeader(section.sectionTitle))
                                }
                                section.rows.forEachIndexed { rowIndex, questionRow ->
                                    // 整个列表中的最后一道数学题
                                    val isLast = groupIndex == controller.displayGroups.lastIndex &&
                                        sectionIndex == sections.lastIndex &&
                                        rowIndex == section.rows.lastIndex
                                    // isLast can be true only when the final display group is a
                                    // Math group. Otherwise no MathItem is flagged.
                                    add(ErrNotebookListRow.MathItem(questionRow, isLast))
                                }
                            }
                        }
                    }
                },
                canRefresh = { !controller.isRefreshing },
                onRefreshFinished = {},
                listItem = { scope, index, row ->
                    errNoteBookListItem(
                        controller,
                        poetryDialog,
                        scope,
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
                // The practice-again button exists only when the selected date has mistakes.
                // Without it, the weighted box below takes the full row width.
                if (controller.hasSelectedDateMistakes) {
                    CommonButton(
                        modifier = Modifier.width(111.dp),
                        height = 59,
                        radius = 4,
                        fontSize = 16,
                        buttonText = stringResource(Res.string.share_ui_err_book_practice_again),
                        textStyle = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 16.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        ),
                        solidColor = Color(0xFFA7A3F1),
                        pressedColor = Color(0xFF9087F2),
                        onClick = controller::onPracticeAgainClick,
                    )
                }
                // Takes the width left after the 111dp button and the 8dp spacing, or the whole
                // row when that button is absent.
                Box(
                    modifier = Modifier.weight(1f),
                ) {

                    // Text shrinks in 0.5sp steps from 16sp down to 8sp to fit. The 58dp end
                    // padding keeps it clear of the 46dp image plus its 8dp end padding, which
                    // together take 54dp.
                    CommonButton(
                        modifier = Modifier
                            .fillMaxWidth(),
                        height = 59,
                        radius = 4,
                        fontSize = 16,
                        textStyle = commonTextStyle(
                            textColor = Color(0xFF2F2D28),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = controller.resolvedFontFamily,
                        ),
                        buttonText = when (controller.category) {
                            ShareUiErrNotebookCategory.Math,
                            ShareUiErrNotebookCategory.Chinese,
                                -> stringResource(Res.string.share_ui_err_book_weak_err_title)
                            ShareUiErrNotebookCategory.English -> stringResource(Res.string.share_ui_err_book_weak_err_title_en)
                        },
                        solidColor = Color(0xFFFCE6BD),
                        pressedColor = Color(0xFFE2AD63),
                        textAlignStart = true,
                        textPaddingValues = PaddingValues(start = 6.dp, end = 58.dp),
                        textAutoSize = TextAutoSize.StepBased(8.sp, 16.sp, 0.5.sp),
                        onClick = controller::onBottomActionClick,
                    )
                    // Placed after the button inside the Box so it is drawn over the button's
                    // bottom-right corner.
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
        // The failure view appears only when nothing has loaded. If groups from an earlier load
        // exist, a failed load leaves the list visible.
        if (controller.isLoadingDataFailed && controller.displayGroups.isEmpty()) {
            ErrNoteBookLoadFailed(
                controller = controller,
                modifier = Modifier,
                onBackClick = controller::onBackClick,
                onRetryClick = controller::requestInitialData
            )
        }
        // Drawn last so it covers everything else. List items open it by setting this state, and
        // dismissing it sets the state back to null.
        poetryDialog.value?.let { dialogUi ->
            ErrNoteBookPoetryDialog(
                fontFamily = controller.resolvedFontFamily,
                ui = dialogUi,
                onDismiss = { poetryDialog.value = null },
            )
        }
    }
}
