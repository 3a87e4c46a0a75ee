/*
 * Builds a review-plan detail screen in Compose from a single ReviewPlanDetailViewModel. The outer
 * page gets that view model, draws the detail list, and adds two sliding pages that appear when
 * isModifyMode or isChapterLoading is true. The inner page lists vm.detailItems in a LazyColumn
 * and works out isScrolled from the list position against vm.headerHeight and vm.topBarHeight.
 * That flag switches between two title bars and decides whether the status bar is shown. The card
 * composables read plan status and word lists from the same view model. Taps on the status bar
 * change view-model state, and the outer page reacts by showing an overlay.
 */
package com.drarevik.shm.parent.plan.special

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.drarevik.shm.parent.plan.create.LabelItem
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.special.modify.ReviewPlanModifyPage
import com.drarevik.shm.parent.plan.special.update.ReviewPlanUpdatePage
import com.tortetra.base.model.CategoryType
import com.tortetra.base.spacingSize
import com.tortetra.base.util.runIfVip
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.zalretia.base.views.ShareUiPinyinView
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.webview.FinalWebView
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.ui.theme.*
import com.tortetra.ui.widget.safeNavigationBarsPadding
import kotlinx.coroutines.launch

@Composable
fun ReviewPlanDetailPage(
    categoryType: CategoryType,
    kidId: String? = "",
    planId: String,
    isListPos:Boolean = false
) {
    // ViewModel创建时添加一个key，确保每个不同的planId创建独立的ViewModel实例
    val factory = ReviewPlanDetailVMFactory(kidId.orEmpty(), planId,isListPos)
    // The key holds all four inputs, including categoryType, which the factory does not receive,
    // so each combination gets its own instance in the ViewModelStore. A null kidId appears as the
    // text null in the key, while the factory gets an empty string through orEmpty.
    val vmKey = "review_plan_detail_${categoryType.value}_${kidId}_${planId}_$isListPos"
    val viewModel: ReviewPlanDetailViewModel = viewModel<ReviewPlanDetailViewModel>(
        key = vmKey,
        factory = factory
    )

    Box(modifier = Modifier.fillMaxSize().background(pageBackground())) {

        ReviewPlanDetailPage(categoryType, viewModel)

    }

    // The update page slides in from the right, because the initial offset equals its full width.
    // When isListPos is true the enter tween lasts 0 ms, so the page appears at once, but the exit
    // still takes 300 ms.
    AnimatedVisibility(
        visible = viewModel.isModifyMode.value,
        enter = slideInHorizontally(
            initialOffsetX = { it },
            animationSpec = tween(if (isListPos) 0 else 300)
        ),
        exit = slideOutHorizontally(
            targetOffsetX = { it },
            animationSpec = tween(300)
        )
    ) {
        ReviewPlanUpdatePage(viewModel)
    }

    // This second overlay follows isChapterLoading and shows ReviewPlanModifyPage, sliding 300 ms
    // in both directions; it can be visible at the same time as the update overlay, since the two
    // flags are independent.
    AnimatedVisibility(
        visible = viewModel.isChapterLoading.value,
        enter = slideInHorizontally(
            initialOffsetX = { it },
            animationSpec = tween(300)
        ),
        exit = slideOutHorizontally(
            targetOffsetX = { it },
            animationSpec = tween(300)
        )
    ) {
        ReviewPlanModifyPage(categoryType, viewModel)
    }
}

@Composable
fun ReviewPlanDetailPage(
    categoryType: CategoryType,
    vm: ReviewPlanDetailViewModel
) {

    val scrollState = rememberScrollState()
    val listState = rememberLazyListState()
    // 列表滚过头部区域后显示标题栏
    val isScrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > vm.headerHeight - vm.topBarHeight } }
    // Holds the status bar's top padding in dp. The starting 225 only lasts until the effect below
    // first runs.
    val statusBarPadding = remember { mutableIntStateOf(225) }

    // This runs on first composition and again each time isScrolled flips, not on every scroll
    // frame. Suppose headerHeight is 600 px and topBarHeight is 150 px: an offset of 451 px on the
    // first item makes isScrolled true, and the padding becomes pxToDp(150), so the bar sits just
    // under the title bar.
    LaunchedEffect(isScrolled) {
        statusBarPadding.intValue = DensityUtil.pxToDp(
            if (isScrolled) vm.topBarHeight
            else vm.headerHeight - scrollState.value
        )
    }

    // While the print dialog is open, Back closes it and sets isPrinting to true instead of
    // leaving the page. Only when no dialog is shown does Back pop the navigation stack.
    BackHandler {
        if (vm.isPrintDialogShown.value){
            vm.isPrintDialogShown.value = false
            vm.isPrinting.value = true
        }else{
            ZNavigator.popBack()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {

        // ReviewPlanDetailItemContent returns a lambda, which is called with the item scope and
        // index for each row. Rows read the scrolled flag through the derived state passed in, not
        // through isScrolled directly.
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .safeNavigationBarsPadding(), state = listState) {
            val items = vm.detailItems
            val scrolledState = derivedStateOf { isScrolled }
            items(items.size) { index -> ReviewPlanDetailItemContent(items, categoryType, scrolledState, vm)(this, index) }
        }

        // The two title bars swap on opposite values of isScrolled, so exactly one of them is the
        // target at any time. Each fades in over 200 ms and out over 300 ms, which briefly
        // overlaps them during the change.
        AnimatedVisibility(
            visible = !isScrolled,
            enter = fadeIn(animationSpec = tween(200), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(300), targetAlpha = 0f),
            content = ComposableSingletonsReviewPlanDetailPageKt.transparentTitleBar
        )

        AnimatedVisibility(
            visible = isScrolled,
            enter = fadeIn(animationSpec = tween(200), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(300), targetAlpha = 0f),
            content = ComposableSingletonsReviewPlanDetailPageKt.titledTitleBar
        )

        // The status bar needs both a scrolled list and an active plan. A plan whose status equals
        // Done or Delete never shows it.
        if (isScrolled && vm.planStatus.value != PlanStatus.Done.value && vm.planStatus.value != PlanStatus.Delete.value) {
            ReviewPlanStatusBar(
                vm,
                Modifier.padding(top = statusBarPadding.intValue.dp)
            )
        }

        // While isRefreshing is true, the error view covers the list. Retry calls vm.reload, and
        // back leaves the page.
        if (vm.isRefreshing.value) {
            NetErrorView(
                onBack = { ZNavigator.popBack() },
                onRetry = { vm.reload() }
            )
        }

        // The print dialog comes last in the Box, so it draws above the list, the title bars and
        // the status bar.
        if (vm.isPrintDialogShown.value){
            PrintDialogView()
        }
    }
}

/**
 * 错误词汇卡片（中文类型）
 */
@Composable
fun ReviewPlanErrWordsCardCn(
    vm: ReviewPlanDetailViewModel,
) {
    // Outer padding comes first, then clip and background, then inner padding. This puts the
    // rounded card inside the side margins and keeps its content 20 dp from the card edge.
    Column(
        modifier = Modifier
            .padding(start = spacingSize, top = 15.dp, end = spacingSize)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(cardBackground())
            .padding(20.dp)
    ) {
        LabelItem(getString2(Res.R.string.s7), 0.dp)

        Text(
            text = getString2(Res.R.string.u7),
            modifier = Modifier.padding(top = 10.dp),
            style = customTextStyle(color = primaryTextColor(), fontSize = 14.sp, lineHeight = 14.sp)
        )
        // A placeholder image replaces the words when the plan is in Wait status or there are no
        // wrong questions. Its badge shows the Wait message first, and the empty-list message only
        // when the status is not Wait.
        if (vm.planStatus.value == PlanStatus.Wait.value || vm.wrongQuestions.isEmpty()) {
            Box(modifier = Modifier.padding(top = 16.dp).fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Image(painter = painterResource(com.drarevik.shm.parent.R.mipmap.e0), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

                Text(text = if (vm.planStatus.value==PlanStatus.Wait.value) getString2(Res.R.string.U7) else getString2(Res.R.string.w3),
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFDAF5E))
                        .padding(horizontal = 17.dp, vertical = 5.dp),
                    style = customTextStyle(color = cardBackground(), fontSize = 14.sp, lineHeight = 20.sp))

            }
        }else {
            // Word groups wrap onto new lines, with 19 dp between groups and 10 dp between lines.
            FlowRow(modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(19.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A question with blank content or blank displayText is skipped entirely, so it
                // takes no space in the flow.
                vm.wrongQuestions.forEach { bean ->
                    if (!bean.content.isNullOrBlankText() && !bean.displayText.isNullOrBlankText()) {
                        // The 62 dp row fits one column of an 18.86 dp pinyin line, an 8 dp gap
                        // and a 33.7 dp character cell, about 60.56 dp in total. A two-syllable
                        // word is 33.7 + 5 + 33.7 = 72.4 dp wide.
                        Row(modifier = Modifier
                            .height(62.dp)) {
                            // Each space-separated syllable at index i is paired with content[i].
                            // For example, "ni hao" with "你好" gives two columns. A piece with no
                            // matching character in content gets an empty grid cell. Only the ends
                            // are trimmed, so a double space inside yields an empty piece that
                            // still takes a character.
                            bean.displayText?.trim()?.split(" ")?.forEachIndexed { index, string ->
                                Column(modifier = Modifier
                                    .padding(start = if (index > 0) 5.dp else 0.dp)
                                    .width(33.7.dp)
                                    .fillMaxHeight()) {
                                    // The syllable sits centred in a fixed-height strip above the
                                    // character cell that belongs to it.
                                    ShareUiPinyinView(string, modifier = Modifier
                                        .fillMaxWidth()
                                        .height(18.86.dp)
                                        .wrapContentSize(Alignment.Center))

                                    val question = bean.content!!
                                    Logger.error("---","-----question:::$question----index::$index")
                                    ShareUiHanziGridText(question.getOrNull(index)?.toString() ?: "", modifier = Modifier
                                        .padding(top = 8.dp)
                                        .fillMaxWidth()
                                        .height(33.7.dp), borderColor = Color(0xFFC0B5F6))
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
 * 错误词汇卡片（英文类型）
 */
@Composable
fun ReviewPlanErrWordsCardEnglish(
    vm: ReviewPlanDetailViewModel,
) {
    // This uses the same card frame and empty-state rules as the Chinese card, but lays the words
    // out in a three-column grid instead of pinyin columns.
    Column(
        modifier = Modifier
            .padding(start = spacingSize, top = 15.dp, end = spacingSize)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(cardBackground())
            .padding(20.dp)
    ) {
        LabelItem(getString2(Res.R.string.s7), 0.dp)
        Text(
            text = getString2(Res.R.string.t7),
            modifier = Modifier.padding(top = 10.dp),
            style = customTextStyle(color = primaryTextColor(), fontSize = 14.sp, lineHeight = 14.sp)
        )
        if (vm.planStatus.value == PlanStatus.Wait.value || vm.wrongQuestions.isEmpty()) {
            Box(modifier = Modifier.padding(top = 16.dp).fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Image(painter = painterResource(com.drarevik.shm.parent.R.mipmap.e0), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

                Text(text = if (vm.planStatus.value==PlanStatus.Wait.value) getString2(Res.R.string.U7) else getString2(Res.R.string.w3),
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFDAF5E))
                        .padding(horizontal = 17.dp, vertical = 5.dp),
                    style = customTextStyle(color = cardBackground(), fontSize = 14.sp, lineHeight = 20.sp))

            }
        } else {
            // A lazy grid inside the vertically scrolling LazyColumn needs a bounded height, so
            // the height is ceil(size / 3) rows of 35 dp. For example, 7 words give 7 / 3 = 2,
            // plus 1 for the remainder of 1, which makes 3 rows and 105 dp.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth()
                    .height(((vm.wrongQuestions.size / 3 + if (vm.wrongQuestions.size % 3 > 0) 1 else 0) * 35).dp)
                    .border(1.dp, Color(0xFFEAEAEA))
            ) {
                val items = vm.wrongQuestions
                // Grid keys must be unique, and each is built from pid and content. Two questions
                // with the same pid and the same content would produce the same key.
                itemsIndexed(
                    items,
                    key = { _, question -> "${question.pid}_${question.content}" }
                ) { index, _ ->
                    ReviewPlanEnglishErrWordsCell(items)(this, index)
                }
            }
        }
    }
}

/**
 * 评估卡片（WebView展示）
 */
@Composable
fun ReviewPlanRateCard(
    categoryType: CategoryType,
    vm: ReviewPlanDetailViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isNeedJsCall = remember { mutableStateOf(false) }
    val jsFunctionName = remember { mutableStateOf<String?>("") }
    // viewModel() with no key returns the WebViewViewModel of the nearest ViewModelStoreOwner. The
    // initialize call runs on every recomposition of this card, not just once.
    val webViewViewModel: WebViewViewModel = viewModel()

    webViewViewModel.initialize(context)

    // The chart page is a local report page, and the network base URL is added as its apiBase
    // query parameter.
    val url = "http://localhost/assets/html/report/html/planChart.html?apiBase="+NetWorkConstant.baseUrl

    // JsActions is given isNeedJsCall and jsFunctionName, which are the two states the planStatus
    // effect below reads, along with both view models and the scope.
    LaunchedEffect(webViewViewModel) {
        // 自定义 action
        webViewViewModel.setCustomActions(JsActions(
            vm, scope, isNeedJsCall, jsFunctionName, webViewViewModel
        ))
    }
    // This runs on first composition and whenever planStatus changes. It sends data only when plan
    // detail has loaded and a JS call is pending. It wraps currentWeekRate in a map under
    // planData, serialises it with Gson, and calls the function named in jsFunctionName, for
    // example name({"planData":...});. Clearing the flag afterwards stops the same request from
    // being answered twice.
    LaunchedEffect(vm.planStatus.value) {
        if (vm.planDetail.value != null && isNeedJsCall.value) {
            val data = vm.planDetail.value?.currentWeekRate
            val dataMap = mapOf("planData" to data)

            Logger.error(
                "----",
                "--22222------:::${jsFunctionName.value}(${Gson().toJson(dataMap)});"
            )
            webViewViewModel.webView.evaluateJavascript(
                "${jsFunctionName.value}(${Gson().toJson(dataMap)});",
                null
            )
            isNeedJsCall.value = false
        }
    }

    // The card has a fixed height of 403 dp. The web view takes whatever space is left between the
    // label, the description and the footnote, because of weight(1f).
    Column(
        modifier = modifier
            .padding(start = spacingSize, top = 15.dp, end = spacingSize)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .height(403.dp)
            .background(cardBackground())
            .padding(20.dp)
    ) {
        LabelItem(getString2(Res.R.string.v7), 0.dp)

        Text(
            text = if (categoryType == CategoryType.CHINESE) getString2(Res.R.string.I7) else getString2(Res.R.string.J7),
            modifier = Modifier.padding(top = 10.dp),
            style = customTextStyle(color = primaryTextColor(), fontSize = 14.sp, lineHeight = 14.sp)
        )
        // In Wait status a placeholder takes the web view's place, so FinalWebView is not composed
        // and the chart page does not load.
        if(vm.planStatus.value == PlanStatus.Wait.value){
            Box(modifier = Modifier.padding(top = 16.dp).fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Image(painter = painterResource(com.drarevik.shm.parent.R.mipmap.e0), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

                Text(text = getString2(Res.R.string.Q7),
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFDAF5E))
                        .padding(horizontal = 17.dp, vertical = 5.dp),
                    style = customTextStyle(color = cardBackground(), fontSize = 14.sp, lineHeight = 20.sp))

            }

        }else{
            FinalWebView(
                viewModel = webViewViewModel,
                url = url,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .weight(1f)
            )
        }

        Text(
            text = getString2(Res.R.string.K7),
            modifier = Modifier.padding(top = 10.dp),
            style = customTextStyle(color = hintTextColor(), fontSize = 12.sp, lineHeight = 18.sp)
        )
    }
}

/**
 * 数据范围卡片表头
 */
@Composable
fun ReviewPlanScopeHeader(
    categoryType: CategoryType,
    vm: ReviewPlanDetailViewModel,
) {
    val scope = rememberCoroutineScope()
    // LocalContext must be an Activity here; any other context type makes this cast throw.
    val activity = (LocalContext.current as android.app.Activity)

    // Only the top corners are rounded here. The scope data rows, which have no rounding, and the
    // footer, which rounds the bottom corners, join this header to form one card.
    Column(
        modifier = Modifier
            .padding(start = spacingSize, top = 15.dp, end = spacingSize)
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(cardBackground())
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.weight(1f)
            ) {
                LabelItem(getString2(Res.R.string.w7),0.dp)
            }

            // The print job runs in this composition's coroutine scope, which also goes into
            // printReviewPlanWithRetry. Any work still running in that scope is cancelled when the
            // header leaves composition.
            CustomButton(
                modifier = Modifier.width(83.dp),
                height = 33,
                cornerRadius = 8,
                text = getString2(Res.R.string.ka),
                onClick = {
                    scope.launch {
                        printReviewPlanWithRetry(
                            vm, categoryType, scope, activity
                        )
                    }
                },
                backgroundColor = Color(0xFFFD8888),
            )
        }
        // A 1 dp line divides the header row from the first data row below it.
        Spacer(modifier = Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(Color(0xFFEAEBF1)))
    }
}

/**
 * 数据范围卡片内容行
 */
@Composable
fun ReviewPlanScopeDataItem(
    items: List<ReviewQuestionBean>
) {
    // The same side spacing and inner 20 dp padding as the header keep the three cells lined up
    // under it.
    Row(
        modifier = Modifier
            .padding(horizontal = spacingSize)
            .fillMaxWidth()
            .height(35.dp)
            .background(cardBackground())
            .padding(start = 20.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There are always exactly three cells. Entries after index 2 are ignored. A shorter list,
        // such as two items, leaves the last cell empty but still bordered, so the grid stays
        // even.
        for (pos in 0..2) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Color(0xFFF3F4FA)),
                contentAlignment = Alignment.Center
            ) {
                if (items.size > pos) {
                    Text(
                        text = items[pos].content ?: "",
                        style = customTextStyle(color = secondaryTextColor(), fontSize = 12.sp, lineHeight = 17.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // 分隔线
                if (pos == 0) {
                    VerticalDivider(
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(1.dp)
                            .align(Alignment.CenterStart),
                        thickness = 1.dp,
                        color = Color(0xFFEAEBF1)
                    )
                }

                // Each cell draws its own top and right lines, and only the first cell adds a left
                // line, so neighbouring cells share a single border instead of doubling it.
                HorizontalDivider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .align(Alignment.TopCenter),
                    thickness = 1.dp,
                    color = Color(0xFFEAEBF1)
                )
                VerticalDivider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .align(Alignment.CenterEnd),
                    thickness = 1.dp,
                    color = Color(0xFFEAEBF1)
                )
            }
        }
    }
}

/**
 * 数据范围卡片底部
 */
@Composable
fun ReviewPlanScopeFooter() {
    // The footer is a 20 dp strip with rounded bottom corners that closes the card started by the
    // scope header.
    Spacer(
        modifier = Modifier
            .padding(horizontal = spacingSize)
            .clip(RoundedCornerShape(
                bottomEnd = 16.dp, bottomStart = 16.dp
            ))
            .height(20.dp)
            .fillMaxWidth()
            .background(cardBackground())
    )
}

/**
 * 状态栏
 */
@Composable
fun ReviewPlanStatusBar(vm: ReviewPlanDetailViewModel, modifier: Modifier = Modifier) {
    // 背景色随状态类型变化
    Box(modifier = modifier
        .fillMaxWidth()
        .height(40.dp)
        .background(
            when (vm.statusType.value) {
                // Status types 1, 2 and 3 each get their own colour. Every other value, 4
                // included, falls back to the else colour. All four colours use alpha 0xCC, about
                // 80% opaque.
                1 -> Color(0xCC8683A3)
                2 -> Color(0xCCA4D10F)
                3 -> Color(0xCCFF3636)
                else-> Color(0xCCFF9E36)
            }
        ), contentAlignment = Alignment.Center
    ) {
        // The tap target is found by character offset in statusText, and both ranges include their
        // end points. With type 3, offsets 12 to 15 load the chapter scope. With type 4, offsets
        // 10 to 13 set isModifyMode, which makes the outer page slide in ReviewPlanUpdatePage.
        // Both actions run only through runIfVip for vm.kidId.
        ClickableText(vm.statusText.value, style = customTextStyle(color = cardBackground(), fontSize = 14.sp, lineHeight = 20.sp)) { offset ->
            if (vm.statusType.value == 3 && offset in 12..15) {
                runIfVip(kidId = vm.kidId) {
                    vm.loadChapterScope()
                }
            }else if (vm.statusType.value == 4 && offset in 10..13){
                runIfVip(kidId = vm.kidId) {
                    vm.isModifyMode.value = true
                }
            }
        }
    }
}
