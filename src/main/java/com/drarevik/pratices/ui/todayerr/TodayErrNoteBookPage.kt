/*
 * Shows today's mistake book as three subject tabs over a horizontal pager, with each page drawing
 * that subject's mistakes from one shared view model. The tab row and the pager share a single
 * pager state, so tapping a tab animates the pager, and swiping changes which tab is highlighted.
 * The bottom bar reads the current page to pick a category value. It then shows either a back
 * button for an empty list, or a reload action and a start-practice action. Chinese and English
 * pages use a two-column grid, while math uses a scrolling column with answer badges. The view
 * model's pending flag, print-dialog flag and per-category error flags drive the overlays.
 */
package com.drarevik.pratices.ui.todayerr

import androidx.compose.ui.text.font.FontFamily
import Res.R
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.ui.tools.errall.PrintDialogView
import com.drarevik.pratices.ui.tools.errbook.backup.MistakeItemBean
import com.tortetra.base.pageHorizontalPadding
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickable
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.pageBackground
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textSecondary
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.widget.safeStatusBarPadding
import kotlinx.coroutines.launch

/**
 * 今日错题本
 */
@Composable
fun TodayErrNoteBookPage() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, and that same
    // instance is passed to every page, so all three lists and all flags are shared across tabs.
    val viewModel: TodayErrNoteBookViewModel=viewModel  ()
    // Page indices map to CHINESE, ENGLISH and MATH in the pager body and in every `when` below,
    // so reordering pages means updating each of those mappings together.
    val pagerState = rememberPagerState(pageCount = { 3 }) // 0: 语文, 1: 英文, 2: 数学
    val scope = rememberCoroutineScope()
    // The cast requires LocalContext to be an Activity in this composition; any other context type
    // throws ClassCastException here.
    val context = LocalContext.current as Activity

    // System back first closes an open print dialog and sets printing to true instead of leaving
    // the page; only when no dialog is shown does it navigate back.
    BackHandler {
        if (viewModel.printDialogShown.value) {
            viewModel.printDialogShown.value = false
            viewModel.printing.value = true
        } else {
            ZNavigator.navigateBack()
        }
    }

    // The outer Box lets the loading dialog and print dialog be layered over the page column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .safeStatusBarPadding()) {
            // The title bar's back icon navigates back directly and does not go through the
            // BackHandler's print-dialog check.
            CommonTitleBar(
                title = getString2(R.string.today_err_note_book),
                backIcon = R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(
                    color = titleTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp
                ),
                onBackClick = { ZNavigator.navigateBack() }
            )

            // Category Tabs
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .height(44.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Chinese Tab
                Box(modifier = Modifier
                    .height(22.dp)
                    .width(37.dp)
                    .clickable {
                        // animateScrollToPage suspends, so it needs the remembered composition
                        // scope, which is cancelled when this page leaves composition.
                        scope.launch {
                            pagerState.animateScrollToPage(0)
                        }
                    },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The indicator bar is placed before the text in a bottom-aligned Box, so the
                    // 6dp bar draws underneath the lower part of the label rather than over it.
                    if (pagerState.currentPage == 0) {
                        Spacer(modifier=Modifier.clip(RoundedCornerShape(18.dp)).fillMaxWidth().height(6.dp).background(Color(0xFF9D94F4)))
                    }
                    Text(
                        text = getString2(R.string.subject_chinese),
                        modifier = Modifier.padding(bottom = 1.dp),
                        style = customTextStyle(
                            color = if (pagerState.currentPage == 0) textPrimary else textSecondary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 22.sp
                        )
                    )
                }

                // English Tab
                Box(modifier = Modifier
                    .padding(start = 33.dp)
                    .height(22.dp)
                    .width(37.dp)
                    .clickable {
                        // Same pattern as the Chinese tab, targeting page 1.
                        scope.launch {
                            pagerState.animateScrollToPage(1)
                        }
                    },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    if (pagerState.currentPage == 1) {
                        Spacer(modifier=Modifier.clip(RoundedCornerShape(18.dp)).fillMaxWidth().height(6.dp).background(Color(0xFF9D94F4)))
                    }
                    Text(
                        text = getString2(R.string.subject_english),
                        modifier = Modifier.padding(bottom = 1.dp),
                        style = customTextStyle(
                            color = if (pagerState.currentPage == 1) textPrimary else textSecondary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 22.sp
                        )
                    )
                }

                // Math Tab
                Box(modifier = Modifier
                    .padding(start = 33.dp)
                    .height(22.dp)
                    .width(37.dp)
                    .clickable {
                        // Same pattern, targeting page 2, the math page.
                        scope.launch {
                            pagerState.animateScrollToPage(2)
                        }
                    },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    if (pagerState.currentPage == 2) {
                        Spacer(modifier=Modifier.clip(RoundedCornerShape(18.dp)).fillMaxWidth().height(6.dp).background(Color(0xFF9D94F4)))
                    }
                    Text(
                        text = getString2(R.string.subject_math),
                        modifier = Modifier.padding(bottom = 1.dp),
                        style = customTextStyle(
                            color = if (pagerState.currentPage == 2) textPrimary else textSecondary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 22.sp
                        )
                    )
                }

            }

            // weight(1f) gives the pager all height left after the title and tabs, leaving the
            // bottom bar its fixed 59dp plus padding.
            Box(modifier = Modifier
                .padding(horizontal = pageHorizontalPadding)
                .fillMaxWidth()
                .weight(1f)) {
                // Each page composes CategoryErrPageItem for its fixed category, so all pages
                // share the view model's lists and flags.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    when (page) {
                        0 -> CategoryErrPageItem(CategoryType.CHINESE, viewModel)
                        1 -> CategoryErrPageItem(CategoryType.ENGLISH, viewModel)
                        2 -> CategoryErrPageItem(CategoryType.MATH, viewModel)
                    }
                }
            }
            // The whole bottom bar is hidden while the current category's error flag is true. For
            // example, on page 1 with a failed English load, only the error view shows and no
            // buttons appear.
            if (!viewModel.getErrorByCategory(when(pagerState.currentPage) { 0 -> CategoryType.CHINESE.value; 1 -> CategoryType.ENGLISH.value; else -> CategoryType.MATH.value }).value) {

                Row(
                    modifier = Modifier
                        .padding(start = spacingSize, end = spacingSize, bottom = 20.dp)
                        .fillMaxWidth()
                        .height(59.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // This repeats the page-to-category mapping used by the guard above, and the
                    // value is used to fetch the list that decides which buttons appear.
                    val currentCategory = when(pagerState.currentPage) {
                        0 -> CategoryType.CHINESE.value
                        1 -> CategoryType.ENGLISH.value
                        else -> CategoryType.MATH.value
                    }
                    val list = viewModel.getListByCategory(currentCategory)

                    // An empty list shows only a full-width back button; a non-empty list shows
                    // the action buttons instead.
                    if (list.isEmpty()) {
                        CustomButton(
                            modifier = Modifier.fillMaxWidth(),
                            height = 59,
                            text = getString2(R.string.go_back),
                            textStyle = customTextStyle(
                                color = pageBackground,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 28.sp
                            ),
                            onClick = {
                                ZNavigator.navigateBack()
                            }
                        )
                    } else {
                        // The math page gets only the start-practice button, which then fills the
                        // row by weight. Other pages get two equal-weight buttons separated by a
                        // 30dp gap.
                        if (pagerState.currentPage != 2) {
                            CustomButton(
                                modifier = Modifier.weight(1f),
                                height = 59,
                                text = getString2(R.string.err_list_action),
                                textStyle = customTextStyle(
                                    color = pageBackground,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 28.sp
                                ),
                                shadowColor = Color(0xFFF27474),
                                backgroundColor = Color(0xFFFD8888),
                                onClick = {
                                            scope.launch {
                                                // pagerState.currentPage is read when the click runs
                                                // rather than when the lambda was built, so the
                                                // category matches the page visible at tap time.
                                                viewModel.loadErrQuestion(when(pagerState.currentPage) {
                                                    0 -> CategoryType.CHINESE.value
                                                    1 -> CategoryType.ENGLISH.value
                                                    else -> CategoryType.MATH.value
                                                })
                                            }
                                }
                            )
                            // The gap sits inside the non-math branch, so the math page's single
                            // button has no leading space.
                            Spacer(modifier = Modifier.width(30.dp))
                        }

                        // Starts a TODAY_ERR practice for the current page's category. It uses the
                        // current avatar state value as the child id and hands over this page's
                        // coroutine scope.
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            height = 59,
                            text = getString2(R.string.start_practice),
                            textStyle = customTextStyle(
                                color = pageBackground,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 28.sp
                            ),
                            onClick = {
                                Interfaces.getPracticeProvider().startPractice(
                                    PracticeParams(
                                        childId = Interfaces.getUserProvider().getAvatarState().value,
                                        categoryId = when (pagerState.currentPage) {
                                            0 -> CategoryType.CHINESE.value
                                            1 -> CategoryType.ENGLISH.value
                                            else -> CategoryType.MATH.value
                                        },
                                        title = getString2(R.string.today_err_practice),
                                        practiceType = PracticeType.TODAY_ERR,
                                    ), scope
                                )
                            }
                        )
                    }
                }
            }
        }
        // The loading dialog follows viewModel.pending, and its click callback is empty, so taps
        // on it have no effect here.
        LoadingDialog(showDialog = viewModel.pending, onUserClick = {

        })

        // The print dialog is drawn last in the outer Box, so it sits above the page and the
        // loading dialog. System back is what hides it.
        if (viewModel.printDialogShown.value) {
            PrintDialogView()
        }
    }
}

/**
 * Draws one subject page in layers: first the list, then an empty-state placeholder, then the
 * network-error view. Later layers draw on top, so an empty list with a set error flag shows the
 * error view over the placeholder.
 */
@Composable
fun CategoryErrPageItem(categoryType: CategoryType, viewModel:TodayErrNoteBookViewModel) {

    Box(modifier = Modifier.fillMaxSize()) {
        // Any CategoryType other than the three handled subjects falls back to the math list.
        when (categoryType) {
            CategoryType.MATH -> MathErrListView(viewModel.mathList)
            CategoryType.CHINESE -> CNENErrListView(viewModel.chineseList)
            CategoryType.ENGLISH -> CNENErrListView(viewModel.englishList)
            else -> MathErrListView(viewModel.mathList)
        }

        // The empty check is independent of the error flag, so the placeholder can appear beneath
        // the error view when a failed load leaves the list empty.
        if (viewModel.getListByCategory(categoryType.value).isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.mipmap.img_empty),
                    contentDescription = null,
                    modifier=Modifier.width(97.dp).height(149.3.dp)
                )
                Text(
                    text = getString2(R.string.err_list_empty),
                    modifier = Modifier.padding(top = 16.dp),
                    style = customTextStyle(
                        color = textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                )

            }
        }

        // Both retry and back reload this page's category through loadErrQuestion; showBack is
        // false, so the back action is not offered.
        if (viewModel.getErrorByCategory(categoryType.value).value) {
            NetErrorView(showBack = false,
                onRetry = {
                    viewModel.loadErrQuestion(categoryType.value)
                },
                onBack = {
                    viewModel.loadErrQuestion(categoryType.value)
                }
            )
        }

    }
}


/**
 * Shows Chinese or English mistakes as a fixed two-column grid of 98dp cards. Each card holds the
 * problem text, an optional tag and a mistake count.
 */
@Composable
fun CNENErrListView(errList: SnapshotStateList<MistakeItemBean>) {
    // Row count is size/2 rounded up, and height is rows*108 - 10 dp. For 5 items that gives 2 + 1
    // = 3 rows and 3*108 - 10 = 314dp, which is three 98dp cards plus two 10dp gaps; an empty list
    // gives 0. Modifier.height stays within the parent's constraints, so a list taller than the
    // page is limited to the page height and scrolls inside the grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            // 两列布局：每行 98dp 卡片加 10dp 间距，最后一行不加间距
            .height((if (errList.isEmpty()) 0 else (errList.size / 2 + if (errList.size % 2 == 0) 0 else 1) * 108 - 10).dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Lazy grid keys must be unique, so items must have distinct hash codes; a duplicate key
        // makes the grid throw at layout time.
        items(errList.size, key = { index -> errList[index].hashCode() }) { index ->
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .height(98.dp)
                    .background(Color(0xFFF5F7FB))
                    .padding(start = 18.dp, end = 4.dp),
                verticalArrangement = Arrangement.Center
            ) {
                // The problem text is bold 18sp with its line height equal to its font size, which
                // keeps the card compact inside the fixed 98dp height.
                Text(
                    text = errList[index].problemContent,
                    style = customTextStyle(
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                        fontFamily = FontFamily.Default
                    )
                )

                // The tag is drawn only when it is non-null and non-empty. The top padding is
                // applied before the border, so the 6dp gap lies outside the outline.
                errList[index].problemTag?.let { tag ->
                    if (tag.isNotEmpty()) {
                        Text(
                            text = tag,
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .border(1.dp, getAppTheme().primary, RoundedCornerShape(4.dp))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                            style = customTextStyle(
                                color = getAppTheme().primary,
                                fontSize = 10.sp,
                                lineHeight = 10.sp
                            )
                        )
                    }
                }

                // The mistake_count string is formatted with the item's mistakeCount.
                Text(
                    text = getString2(R.string.mistake_count, errList[index].mistakeCount),
                    modifier = Modifier.padding(top = 6.dp),
                    style = customTextStyle(
                        color = titleTextColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }
    }
}


/**
 * Shows math mistakes as a plain scrolling Column. Every card is composed at once rather than
 * lazily, and each card shows the problem, the child's answer, an optional tag and a status badge.
 */
@Composable
fun MathErrListView(errList: SnapshotStateList<MistakeItemBean>) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        // Iterating the SnapshotStateList reads it during composition, so adding or removing items
        // recomposes this column.
        for (bean in errList) {
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(Color(0xFFF5F7FB))
                    .padding(horizontal = 18.dp, vertical = 14.dp)
            ) {
                // The child's answer is appended after a space in red bold. A null kidAnswer
                // appends nothing, while an empty one appends only the red-styled space.
                val text = buildAnnotatedString {
                    append(bean.problemContent)
                    bean.kidAnswer?.let { answer ->
                        withStyle(style = SpanStyle(color = Color(0xFFF15858), fontSize = 18.sp, fontWeight = FontWeight.Bold)) {
                            append(" ")
                            append(answer)
                        }
                    }
                }

                Text(
                    text = text,
                    style = customTextStyle(
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                        fontFamily = FontFamily.Default
                    )
                )
                Row(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The non-null assertion below relies on this check of the same property. The
                    // tag is shown only for a non-empty value.
                    if (bean.problemTag?.isNotEmpty() == true) {
                        Text(
                            text = bean.problemTag!!,
                            modifier = Modifier
                                .border(1.dp, getAppTheme().primary, RoundedCornerShape(4.dp))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                            style = customTextStyle(
                                color = getAppTheme().primary,
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                        )
                        // The spacer is added only with a tag, so without one the status badge
                        // starts at the row's left edge.
                        Spacer(modifier = Modifier.width(10.dp))
                    }

                    // A non-empty kidAnswer gives the wrong-answer label on a translucent red
                    // background; null or empty gives the empty-answer label on grey. For example,
                    // kidAnswer "" shows the empty-answer badge, even though the annotated text
                    // above still appended a space.
                    Text(
                        text = if(!bean.kidAnswer.isNullOrEmpty()) getString2(R.string.answer_wrong) else getString2(R.string.answer_empty),
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if(!bean.kidAnswer.isNullOrEmpty()) Color(0x33F15D5D) else Color(0xFFEEEEEE))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        style = customTextStyle(
                            color = if(!bean.kidAnswer.isNullOrEmpty()) Color(0xFFF15858) else textSecondary,
                            fontSize = 10.sp,
                            lineHeight = 10.sp
                        )
                    )
                }
            }
        }
    }
}
