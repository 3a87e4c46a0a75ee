/*
 * Builds the error-notebook screen for one subject category from the state of a shared view model,
 * and sends user actions back to it: textbook selection, pull-to-refresh, load-more, retry and the
 * VIP upgrade button. A scroll-driven effect caches the measured height of each list row and
 * estimates how far the list has scrolled. It turns that distance into an alpha for a mask layer
 * that gradually covers the fixed header image. The list renders each item with a view chosen by
 * its type, and a full-screen error view is stacked on top when the textbook set is empty and
 * there are no list items at all.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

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
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.R
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookCalendar
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookCnDictationGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookCnPinYinGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookCnPoetryGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookCnRadicalGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookCnStrokeGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookEngGrammarGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookEngWordGroupView
import com.drarevik.pratices.ui.tools.errbook.backup.views.ErrNoteBookTodayErrBar
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.navigateToPayPage
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.PrimaryTextColor
import com.tortetra.ui.theme.VipButtonBackgroundColor
import com.tortetra.ui.theme.VipButtonContentColor
import com.tortetra.ui.theme.VipButtonLabelColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarPadding
import com.tortetra.ui.widget.SwipeRefresh
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The categoryType selects the page title and is passed to the view model factory; everything else
 * on the page is read from the view model.
 */
@Composable
fun ErrNoteBookPageBak(categoryType: CategoryType) {
    // Because the key is fixed, a view model already stored under "err_note_book_page" in the same
    // owner is returned as is, and this factory with its categoryType is only used when none
    // exists yet.
    val viewModel: ErrNoteBookViewModelBak = viewModel(
        key = "err_note_book_page",
        factory = ErrNoteBookViewModelFactoryBak(categoryType)
    )
    // Only the scroll effect below writes this alpha, always within 0 to 1, and the mask Spacer
    // reads it on every recomposition.
    val maskAlpha = remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    // 创建列表项高度缓存
    val observedItemHeights = remember { mutableStateMapOf<Int, Int>() }
    // 阴影最大偏移量
    val maskMaxOffsetPx = with(LocalDensity.current) { 80.dp.toPx() }
    val listItems = viewModel.listItems // 在 Composable 中读取 State 使其成为依赖


    // 计算是否存在实际的列表内容（排除 CALENDAR 项）
    val hasRealListContent = listItems.any { it.type != ErrNoteBookListItemType.CALENDAR }

    // The effect restarts whenever one of its keys changes, so switching between calendar-only
    // content and real content cancels the old collection and re-evaluates from scratch.
    LaunchedEffect(listState, maskMaxOffsetPx, hasRealListContent) {
        // 如果没有实际列表内容（只有 CALENDAR 项），保持 mask 为 0
        if (!hasRealListContent) {
            // The reset is needed because a restart can come after the alpha was already raised by
            // earlier scrolling; without it the mask would stay partly visible over a list that
            // cannot scroll under it.
            maskAlpha.floatValue = 0f
            return@LaunchedEffect
        }
        
        // The block reads layout info and the first-visible index and offset, which are snapshot
        // state, so it emits again on every scroll or relayout; each emission pairs the visible
        // (index, size) list with the current first item and offset.
        snapshotFlow { 
            val layoutInfo = listState.layoutInfo
            val visibleItems = layoutInfo.visibleItemsInfo
            
            visibleItems.map { it.index to it.size } to
            (listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset)
        }
            .map { (visibleItems, currentFirst) ->
                // 更新缓存中的高度信息
                visibleItems.forEach { (index, size) -> observedItemHeights[index] = size }

                // The cache is updated before this sum, so heights of rows visible in this same
                // frame are already counted.
                val (firstVisibleIndex, firstVisibleOffset) = currentFirst
                
                // Example: cached heights 300 and 200 for rows 0 and 1, with row 2 first visible
                // at offset 40, give 300 + 200 + 40 = 540 px; divided by 240 px that is 2.25,
                // clamped to 1.
                var totalScrollY = 0
                
                // 从列表开始到第一个可见项之前的所有项高度
                for (index in 0 until firstVisibleIndex) {
                    // Rows above the viewport that were never laid out have no cached entry and
                    // count as 0, so after a jump the estimate can be lower than the real scroll
                    // distance.
                    val height = observedItemHeights[index] ?: 0
                    totalScrollY += height
                }
                
                // 第一个可见项内的精确滚动偏移
                totalScrollY += firstVisibleOffset
                
                // 计算透明度：滚动 0 到 maskMaxOffsetPx 时，透明度从 0 到 1
                (totalScrollY / maskMaxOffsetPx).coerceIn(0f, 1f)
            }
            .distinctUntilChanged()
            .collectLatest { alpha ->
                maskAlpha.floatValue = alpha
            }
    }
    // Children are drawn in order, so the header image is at the bottom, the mask Spacer over it,
    // the page content above both, and the error view, when shown, on top. The mask begins at the
    // status-bar height in dp plus 83 and fills the rest of the 256 dp header height, so only the
    // part of the image below that line is covered.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackgroundColor)
    ) {
        // 顶部背景图不动
        Image(
            painter = painterResource(R.mipmap.err_note_book_header_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(256.dp),
            contentScale = ContentScale.Crop
        )
        // 阴影层：根据滚动逐渐显示
        Spacer(
            modifier = Modifier
                .padding(top = (DensityUtil.px2dp(getStatusBarHeight()) + 83).dp)
                .fillMaxWidth()
                .height((256 - (DensityUtil.px2dp(getStatusBarHeight()) + 83)).dp)
                .background(PageBackgroundColor.copy(alpha = maskAlpha.floatValue))
        )
        // safeStatusBarPadding keeps the title bar below the status bar while the image behind
        // still reaches the top edge; the list takes the leftover height through the weighted
        // boxModifier, leaving the upgrade area fixed at the bottom.
        Column(
            modifier = Modifier.fillMaxSize().safeStatusBarPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Categories other than MATH, CHINESE and ENGLISH get an empty title.
            CommonTitleBar(
                title = when (categoryType) {
                    CategoryType.MATH -> getString2(R.string.math_err_note_book)
                    CategoryType.CHINESE -> getString2(R.string.chinese_err_note_book)
                    CategoryType.ENGLISH -> getString2(R.string.english_err_note_book)
                    else -> ""
                },
                backIcon = R.mipmap.icon_back,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(
                    color = PrimaryTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onBackClick = { ZNavigator.navigateBack() })

            // The dropdown reads selectedUnitId.intValue during composition, so a selection made
            // through onTextbookSelected recomposes it with the new highlighted unit.
            Row(
                modifier = Modifier
                    .padding(top = 7.dp)
                    .padding(horizontal = spacingSize)
                    .fillMaxWidth()
                    .height(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = getString2(R.string.textbook_label),
                    style = customTextStyle(
                        color = PrimaryTextColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
                //教材
                UnitDropDown(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .width(185.dp), 
                    selectedId = viewModel.selectedUnitId.intValue, 
                    options = viewModel.textbookOptions,
                    maxItemWidth = 185, 
                    onItemSelected = { item ->
                        viewModel.onTextbookSelected(item.unitId)
                    })
            }

            // These state values are read here, in composition, so any change to them recomposes
            // the list with the new flags.
            val lazyItems = viewModel.listItems
            val dialogVisible = viewModel.dialogVisible.value
            val loadingVisible = viewModel.loadingVisible.value
            val errorVisible = viewModel.errorVisible.value
            // The view model flags map onto the list as follows: dialogVisible drives the refresh
            // indicator, loadingVisible the load-more indicator, and errorVisible turns load-more
            // off. A pull calls onSearchConfirm, and a load-more request only calls
            // dismissLoadingAndError.
            SwipeRefresh(
                modifier = Modifier.padding(start = spacingSize, top = 10.dp, end = spacingSize)
                    .fillMaxSize(),
                boxModifier = Modifier.fillMaxWidth().weight(1f),
                state = listState,
                values = PaddingValues(bottom = 12.dp),
                refreshing = dialogVisible,
                loading = loadingVisible,
                canLoadMore = !errorVisible,
                onRefresh = {
                    viewModel.onSearchConfirm()
                },
                onLoad = {
                    viewModel.dismissLoadingAndError()
                },
                list = lazyItems
            ) { index, item ->
                when (item.type) {
                    // The calendar row does not count as real content when the scroll effect
                    // decides whether the mask may appear.
                    ErrNoteBookListItemType.CALENDAR -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            ErrNoteBookCalendar(viewModel = viewModel)
                        }
                    }
                    // The day bar and the calendar get the view model itself, while the group
                    // views below are given only their item.
                    ErrNoteBookListItemType.DAY_ERR_BAR -> {
                        ErrNoteBookTodayErrBar(item, viewModel = viewModel)
                    }
                    ErrNoteBookListItemType.CN_DICTATION_GROUP -> {
                        ErrNoteBookCnDictationGroupView(item)
                    }
                    ErrNoteBookListItemType.CN_RADICAL_GLOBAL -> {
                        ErrNoteBookCnRadicalGroupView(item)
                    }
                    ErrNoteBookListItemType.CN_STROKE_GLOBAL -> {
                        ErrNoteBookCnStrokeGroupView(item)
                    }
                    ErrNoteBookListItemType.CN_POETRY_GROUP -> {
                        ErrNoteBookCnPoetryGroupView(item)
                    }
                    ErrNoteBookListItemType.CN_PINYIN_GROUP -> {
                        ErrNoteBookCnPinYinGroupView(item)
                    }
                    // Dictation groups and word groups share the same English word view.
                    ErrNoteBookListItemType.EN_DICTATION_GROUP -> {
                        ErrNoteBookEngWordGroupView(item)
                    }
                    ErrNoteBookListItemType.EN_WORD_GROUP -> {
                        ErrNoteBookEngWordGroupView(item)
                    }
                    ErrNoteBookListItemType.EN_GRAMMAR_GROUP -> {
                        ErrNoteBookEngGrammarGroupView(item)
                    }
                    else -> {
                        // Any other item type becomes a blank 1 dp row with 12 dp of top padding,
                        // acting as a spacer.
                        Box(
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .fillMaxWidth()
                                .height(1.dp)
                        )
                    }

                }
            }

            // Content is aligned to the bottom-start corner, so the button and the decoration
            // image both anchor at the lower left of this 78 dp area; the image is drawn after the
            // button, so it appears over it.
            Box(
                modifier = Modifier
                    .padding(start = spacingSize, end = spacingSize, bottom = 15.dp)
                    .fillMaxWidth()
                    .height(78.dp),
                contentAlignment = Alignment.BottomStart
            ) {
                // 升级按钮
                CustomButton(
                    Modifier.fillMaxWidth(),
                    59,
                    4,
                    16,
                    getString2(R.string.upgrade_vip),
                    customTextStyle(
                        color = VipButtonLabelColor,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp
                    ),
                    VipButtonContentColor,
                    VipButtonBackgroundColor,
                    onClick = {
                        val userProvider = Interfaces.getUserProvider()
                        if (userProvider.getVipStatus().value != VIPStatus.VIP) {
                            // Only users who are not VIP are sent to the pay page; for a VIP user
                            // the click does nothing.
                            navigateToPayPage(userProvider.getUserId().value, false)
                        }
                    })
                // 装饰图
                Image(
                    painter = painterResource(R.mipmap.err_note_book_upgrade_decoration),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = 22.dp, bottom = 8.dp)
                        .width(51.dp)
                        .height(70.dp)
                )
            }
        }


        // The error view covers the whole page only when the textbook set is empty and the list
        // has no items at all, not even the calendar; retry reruns initialize, and back leaves the
        // page.
        if (viewModel.textbookEmpty.value && viewModel.listItems.isEmpty()) {
            NetErrorView(onBack = {
                ZNavigator.navigateBack()
            }, onRetry = {
                viewModel.initialize()
            })
        }
    }
}
