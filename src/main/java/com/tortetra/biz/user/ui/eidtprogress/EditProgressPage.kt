/*
 * Composes a full-screen editor for one kid's progress in three subjects. One EditProgressVM holds
 * each subject's textbook id, its selected item ids and the original values they are compared
 * against. Three tabs and a HorizontalPager share one PagerState, so tapping a tab animates the
 * pager and swiping moves the tab highlight. A bordered row opens the change-textbook sheet for
 * whichever page is current. Edits made inside the per-subject views land in the view model's
 * lists, and the page compares them against the originals to decide whether anything changed.
 * Overlays stacked in the outer Box show the change-textbook sheet, a tips view, a save
 * confirmation dialog and a deselection hint, each driven by view model state.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.BookManager
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.biz.user.ui.eidtprogress.vm.EditProgressVM
import com.tortetra.biz.user.ui.eidtprogress.vm.EditProgressVMFactory
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.BodyTextColor
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlinx.coroutines.launch

/**
 * 编辑跟学进度页面
 *
 */
@Composable
fun EditProgressPage(kidId: String, gradeNum: Int, defaultCategory: CategoryType) {
    // The context is read only to hand its resources to the view model factory below.
    val context = LocalContext.current
    // With a fixed key, viewModel() returns the existing instance for this owner if one is already
    // stored, and the factory (with these kidId and gradeNum values) is used only when the
    // instance is first created. defaultCategory is not passed in; it only picks the first pager
    // page.
    val viewModel: EditProgressVM = viewModel(
        key = "edit_progress_page",
        factory = EditProgressVMFactory(context.resources, kidId, gradeNum)
    )

    // 根据传入的 category 设置初始页码
    val initialPage = when (defaultCategory) {
        // The page order 0, 1, 2 must match the tab order and the page-to-category mapping in the
        // change-textbook row, where 0 is CHINESE, 1 is ENGLISH and 2 is MATH.
        CategoryType.CHINESE -> 0   // 语文科
        CategoryType.ENGLISH -> 1   // 英文科
        CategoryType.MATH -> 2      // 数学科
        CategoryType.OTHER -> 0     // 其他科目默认语文
    }
    
    // PagerState 控制科目 Tab 切换
    val pageState = rememberPagerState(
        initialPage,
        pageCount = { 3 }
    )
    // The scope is tied to this composition, so tab animations and the textbook load launched from
    // it are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()

    // 监听选择和教材版本变化，更新 hasSettingChange 状态
    LaunchedEffect(
        viewModel.chineseTextbookId.value, viewModel.mathTextbookId.value, viewModel.englishTextbookId.value,
        viewModel.selectedChineseIds.size, viewModel.selectedMathIds.size, viewModel.selectedEnglishIds.size
    ) {
        // The effect restarts whenever one of its six keys changes: the three textbook id values
        // or the sizes of the three selected lists. Each subject counts as changed when its
        // textbook id differs, its size differs, it lacks an original id, or its sorted list
        // differs. For example, original [a, b] against selected [b, a] passes all three list
        // checks, so no change is recorded; selected [a, a] has the same size but fails
        // containsAll, so it counts as a change.
        viewModel.hasSettingChange.value = viewModel.chineseTextbookId.value != viewModel.originalChineseTextbookId
                    || viewModel.mathTextbookId.value != viewModel.originalMathTextbookId || viewModel.englishTextbookId.value != viewModel.originalEnglishTextbookId
                    || viewModel.selectedChineseIds.size != viewModel.originalChineseIds.size || !viewModel.selectedChineseIds.containsAll(viewModel.originalChineseIds) || !(viewModel.selectedChineseIds.sorted().equals(viewModel.originalChineseIds.sorted()))
                    || viewModel.selectedMathIds.size != viewModel.originalMathIds.size || !viewModel.selectedMathIds.containsAll(viewModel.originalMathIds) || !(viewModel.selectedMathIds.sorted().equals(viewModel.originalMathIds.sorted()))
                    || viewModel.selectedEnglishIds.size != viewModel.originalEnglishIds.size || !viewModel.selectedEnglishIds.containsAll(viewModel.originalEnglishIds) || !(viewModel.selectedEnglishIds.sorted().equals(viewModel.originalEnglishIds.sorted()))
        // Every rerun of the effect writes each subject's current and original textbook id and
        // selected ids to the log at error level. Each id is followed by "--" and no other
        // separator.
        Logger.error("---","-------settingChange??::: " +
        "chinese bookId::: ${viewModel.chineseTextbookId.value} ----chinese original bookId::: ${viewModel.originalChineseTextbookId}"
                    +"\n-----chinese selected items::: ${viewModel.selectedChineseIds.joinToString(separator = "") { "$it--" }} ----chinese original selected items::: ${viewModel.originalChineseIds.joinToString(separator = "") { "$it--" }}"
                    +"\n-----math bookId::: ${viewModel.mathTextbookId.value} ----math original bookId::: ${viewModel.originalMathTextbookId}"
                    +"\n-----math selected items::: ${viewModel.selectedMathIds.joinToString(separator = "") { "$it--" }} ----math original selected items::: ${viewModel.originalMathIds.joinToString(separator = "") { "$it--" }}"
                    +"\n-----english bookId::: ${viewModel.englishTextbookId.value} ----english original bookId::: ${viewModel.originalEnglishTextbookId}"
            +"\n-----english selected items::: ${viewModel.selectedEnglishIds.joinToString(separator = "") { "$it--" }} ----english original selected items::: ${viewModel.originalEnglishIds.joinToString(separator = "") { "$it--" }}")
    }

    // 处理系统返回键
    BackHandler(enabled = true) {
        // The system back press goes to onBackPressed, the same path as the toolbar icon.
        viewModel.onBackPressed()
    }

    // The Box layers its children in order, so everything composed after the Column (the
    // change-textbook sheet, the tips view, the confirmation dialog and the hint view) draws on
    // top of the editor.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(PageBackgroundColor)) {
        // The Column repeats the background and is the only element that gets
        // safeSystemBarsPadding, while the Box behind it fills the full size with the same color.
        Column(modifier = Modifier
            .fillMaxSize()
            .background(PageBackgroundColor)
            .safeSystemBarsPadding()
        ) {
            //--- navigation bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 44dp touch target minus 18dp horizontal and 14dp vertical padding on each
                // side leaves 8dp by 16dp for the icon. The whole 44dp box stays tappable because
                // clickableNoRipple comes after the padding in the modifier chain.
                Image(
                    painterResource(Res.R.mipmap.l), contentDescription = "",
                    modifier = Modifier
                        .size(44.dp)
                        .padding(horizontal = 18.dp, vertical = 14.dp)
                        .clickableNoRipple {
                            // The toolbar back icon uses the same onBackPressed path as the system
                            // back key, so both ways of leaving behave the same.
                            viewModel.onBackPressed()
                        }
                )

                // weight(1f) gives the title all the width left between the back icon and the save
                // text, and wrapContentWidth centers it within that leftover space rather than
                // across the whole bar.
                Text(getString2(Res.R.string.Zg), modifier = Modifier
                    .weight(1f)
                    .wrapContentWidth(Alignment.CenterHorizontally),
                    style = appTextStyle(
                        color = TitleTextColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                // The save text recomputes the change test at tap time instead of reading
                // hasSettingChange, using the same per-subject checks as the effect. Its color
                // uses the negated form of that test: the fixed Color(0xFFC9C9C9) when every
                // textbook id and selected list matches its original, otherwise BodyTextColor.
                Text(
                    getString2(Res.R.string.tb),
                    modifier = Modifier
                        .clip(
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .wrapContentWidth(Alignment.CenterHorizontally)
                        .clickableNoRipple {
                            // 只有在任意科目选择有变化时才显示保存确认弹窗
                            val hasChanges = viewModel.chineseTextbookId.value != viewModel.originalChineseTextbookId
                                    || viewModel.mathTextbookId.value != viewModel.originalMathTextbookId
                                    || viewModel.englishTextbookId.value != viewModel.originalEnglishTextbookId
                                    || viewModel.selectedChineseIds.size != viewModel.originalChineseIds.size
                                    || !viewModel.selectedChineseIds.containsAll(viewModel.originalChineseIds)
                                    || !(viewModel.selectedChineseIds.sorted().equals(viewModel.originalChineseIds.sorted()))
                                    || viewModel.selectedMathIds.size != viewModel.originalMathIds.size
                                    || !viewModel.selectedMathIds.containsAll(viewModel.originalMathIds)
                                    || !(viewModel.selectedMathIds.sorted().equals(viewModel.originalMathIds.sorted()))
                                    || viewModel.selectedEnglishIds.size != viewModel.originalEnglishIds.size
                                    || !viewModel.selectedEnglishIds.containsAll(viewModel.originalEnglishIds)
                                    || !(viewModel.selectedEnglishIds.sorted().equals(viewModel.originalEnglishIds.sorted()))
                            // When nothing differs from the originals, the tap does nothing: no
                            // save runs and the screen stays open.
                            if (hasChanges) {
                                // needBack = true is passed here and by the confirmation dialog's
                                // confirm button, so both ways of saving make the same call.
                                viewModel.saveProgress(needBack = true)
                            }
                        },
                    style = appTextStyle(
                        color = if (viewModel.chineseTextbookId.value == viewModel.originalChineseTextbookId
                            && viewModel.mathTextbookId.value == viewModel.originalMathTextbookId
                            && viewModel.englishTextbookId.value == viewModel.originalEnglishTextbookId
                            && viewModel.selectedChineseIds.size == viewModel.originalChineseIds.size
                            && viewModel.selectedChineseIds.containsAll(viewModel.originalChineseIds)
                            && viewModel.selectedChineseIds.sorted() == viewModel.originalChineseIds.sorted()
                            && viewModel.selectedMathIds.size == viewModel.originalMathIds.size
                            && viewModel.selectedMathIds.containsAll(viewModel.originalMathIds)
                            && viewModel.selectedMathIds.sorted() == viewModel.originalMathIds.sorted()
                            && viewModel.selectedEnglishIds.size == viewModel.originalEnglishIds.size
                            && viewModel.selectedEnglishIds.containsAll(viewModel.originalEnglishIds)
                            && viewModel.selectedEnglishIds.sorted() == viewModel.originalEnglishIds.sorted()
                        ) Color(
                            0xFFC9C9C9
                        ) else BodyTextColor, fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                )
            }

            //--- subjects choose
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .height(44.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each tab is a fixed 37dp by 22dp box aligned bottom-center. The indicator Spacer
                // is composed before the Text, so the label draws over the bar.
                Box(
                    modifier = Modifier
                        .height(22.dp)
                        .width(37.dp)
                        .clickableNoRipple {
                            // animateScrollToPage suspends, so it has to run in a coroutine.
                            // Launching it in the composition scope lets a newer tap or the page
                            // leaving composition cancel it.
                            scope.launch {
                                pageState.animateScrollToPage(0)
                            }
                        },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The highlight follows pageState.currentPage, so the same state drives the
                    // indicator whether the page changed by a tap here or by a swipe in the pager.
                    if (pageState.currentPage == 0) {
                        // The indicator is a 6dp bar with rounded ends that spans the full 37dp
                        // tab width.
                        Spacer(
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .fillMaxWidth()
                                .height(6.dp)
                                .background(Color(0xFF9D94F4))
                        )
                    }
                    // The label uses TitleTextColor only for the current page and BodyTextColor
                    // for the others. The 1dp bottom padding lifts it slightly off the indicator
                    // bar.
                    Text(
                        getString2(Res.R.string.ff),
                        modifier = Modifier.padding(bottom = 1.dp),
                        style = appTextStyle(
                            color = if (pageState.currentPage == 0) TitleTextColor else BodyTextColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 22.sp
                        )
                    )
                }

                // The second tab repeats the first tab's layout, with a 33dp start padding for the
                // gap. Its page index 1 maps to ENGLISH in the textbook row below.
                Box(
                    modifier = Modifier
                        .padding(start = 33.dp)
                        .height(22.dp)
                        .width(37.dp)
                        .clickableNoRipple {
                            // This is the same suspend scroll as the first tab, targeting page 1.
                            scope.launch {
                                pageState.animateScrollToPage(1)
                            }
                        },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The indicator is shown only while page 1 is current.
                    if (pageState.currentPage == 1) {
                        Spacer(
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .fillMaxWidth()
                                .height(6.dp)
                                .background(Color(0xFF9D94F4))
                        )
                    }
                    // The label color switches between TitleTextColor and BodyTextColor by whether
                    // page 1 is current.
                    Text(
                        getString2(Res.R.string.kf),
                        modifier = Modifier.padding(bottom = 1.dp),
                        style = appTextStyle(
                            color = if (pageState.currentPage == 1) TitleTextColor else BodyTextColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 22.sp
                        )
                    )
                }

                // The third tab has the same 33dp gap and targets page 2, which maps to MATH
                // below.
                Box(
                    modifier = Modifier
                        .padding(start = 33.dp)
                        .height(22.dp)
                        .width(37.dp)
                        .clickableNoRipple {
                            // This is the same suspend scroll as the other tabs, targeting page 2.
                            scope.launch {
                                pageState.animateScrollToPage(2)
                            }
                        },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The indicator is shown only while page 2 is current.
                    if (pageState.currentPage == 2) {
                        Spacer(
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .fillMaxWidth()
                                .height(6.dp)
                                .background(Color(0xFF9D94F4))
                        )
                    }
                    // The label color switches between TitleTextColor and BodyTextColor by whether
                    // page 2 is current.
                    Text(
                        getString2(Res.R.string.pf),
                        modifier = Modifier.padding(bottom = 1.dp),
                        style = appTextStyle(
                            color = if (pageState.currentPage == 2) TitleTextColor else BodyTextColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 22.sp
                        )
                    )
                }
            }

            //--- change textbook
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .border(1.dp, Color(0xFFC2C2C2), RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickableNoRipple {
                        // 根据当前选择设置目标教材ID
                        viewModel.currentCategory = when (pageState.currentPage) {
                            // The else branch exists only because `when` on an Int must be
                            // exhaustive. With pageCount 3, currentPage stays within 0 to 2.
                            0 -> CategoryType.CHINESE
                            1 -> CategoryType.ENGLISH
                            2 -> CategoryType.MATH
                            else -> CategoryType.OTHER
                        }
                        // The current subject's textbook id is captured as the starting point for
                        // the change-textbook sheet, before any network call.
                        viewModel.originTextbookId = when (pageState.currentPage) {
                            0 -> viewModel.chineseTextbookId.value
                            1 -> viewModel.englishTextbookId.value
                            2 -> viewModel.mathTextbookId.value
                            else -> ""
                        }
                        // selectedTextbookId is seeded with the current textbook. These
                        // assignments happen before the load, so they stay in place even if the
                        // load below fails.
                        viewModel.selectedTextbookId.value = viewModel.originTextbookId
                        // The unit id comes from the subject's lesson combine id. It is copied
                        // into selectedUnitId only after the books load successfully.
                        viewModel.originUnitId = when (pageState.currentPage) {
                            0 -> viewModel.chineseLessonCombineId.value
                            1 -> viewModel.englishLessonCombineId.value
                            2 -> viewModel.mathLessonCombineId.value
                            else -> ""
                        }

                        // 加载年级教材数据，成功后显示修改教材视图
                        scope.launch {
                            // getRemoteBooks suspends and returns whether it succeeded. It is
                            // called with the kid's grade, subject = 0 and the view model's
                            // current termIndex. Data delivered through its callback is passed on
                            // to onGradeBookLoaded together with its index.
                            val success = BookManager.getRemoteBooks(
                                grade = viewModel.gradeNum,
                                subject = 0,
                                semester = viewModel.termIndex.value
                            ) { index, data ->
                                viewModel.onGradeBookLoaded(index, data)
                            }
                            // On failure a short message is shown and the coroutine returns, so
                            // showChangeTextbook stays false and the sheet never opens.
                            if (!success) {
                                showShortAppText(getString2(Res.R.string.df))
                                return@launch
                            }
                            // The unit selection is reset to the subject's current unit, so a
                            // sheet reopened after earlier browsing starts from the saved state
                            // again.
                            viewModel.selectedUnitId.value = viewModel.originUnitId
                            // Setting this flag starts the AnimatedVisibility below, which slides
                            // the sheet up over the editor.
                            viewModel.showChangeTextbook.value = true
                            // Chapters are loaded only when the subject already has a textbook id;
                            // with an empty id the sheet opens without a chapter load.
                            if (viewModel.originTextbookId.isNotEmpty()) {
                                viewModel.loadTextbookChapters(viewModel.termIndex, viewModel.originTextbookId)
                            }
                        }
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 15dp icon sits in front of the label in the textbook row.
                Image(
                    painterResource(Res.R.mipmap.r0), contentDescription = "",
                    modifier = Modifier.size(15.dp)
                )

                // The label follows the current page. It reads that subject's textbook name from
                // the view model, which is why a swipe updates it.
                Text(
                    text = when (pageState.currentPage) {
                        // An empty name shows the Ug string. Otherwise the Ng string is formatted
                        // with the name.
                        0 -> if (viewModel.chineseTextbookName.value.isEmpty()) {
                            getString2(Res.R.string.Ug)
                        } else {
                            getString2(Res.R.string.Ng, viewModel.chineseTextbookName.value)
                        }
                        // English uses the same two strings as Chinese.
                        1 -> if (viewModel.englishTextbookName.value.isEmpty()) {
                            getString2(Res.R.string.Ug)
                        } else {
                            getString2(Res.R.string.Ng, viewModel.englishTextbookName.value)
                        }
                        // Math uses the same two strings as Chinese.
                        2 -> if (viewModel.mathTextbookName.value.isEmpty()) {
                            getString2(Res.R.string.Ug)
                        } else {
                            getString2(Res.R.string.Ng, viewModel.mathTextbookName.value)
                        }
                        else -> ""
                    },
                    modifier = Modifier.padding(start = 8.dp),
                    style = appTextStyle(
                        color = BodyTextColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }

            // pageContainer - 使用 HorizontalPager 包装三个页面
            HorizontalPager(state = pageState, modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxSize()
            ) { page ->
                when (page) {
                    // The pages share one view model, so selections live in viewModel's lists
                    // rather than in the page. They survive a page leaving the pager's
                    // composition.
                    0 -> {
                        // 语文页面 - 使用 vm.chineseChapters 共享数据
                        EditProgressView(modifier = Modifier.fillMaxSize(),
                            viewModel = viewModel,
                            dataSource = viewModel.chineseChapters,
                            textbookId = viewModel.chineseTextbookId,
                            hasChildren = true,
                            selectedItems = viewModel.selectedChineseIds,
                            categoryType = CategoryType.CHINESE,
                            latestSelectedItem = viewModel.chineseRemark)
                    }
                    // English reuses EditProgressView with hasChildren = false. Otherwise it is
                    // wired like Chinese, with its own chapters, selected ids and remark.
                    1 -> {
                        // 英语页面 - 使用 vm.englishChapters 共享数据
                        EditProgressView(modifier = Modifier.fillMaxSize(),
                            viewModel = viewModel,
                            dataSource = viewModel.englishChapters,
                            textbookId = viewModel.englishTextbookId,
                            hasChildren = false,
                            selectedItems = viewModel.selectedEnglishIds,
                            categoryType = CategoryType.ENGLISH,
                            latestSelectedItem = viewModel.englishRemark)
                    }
                    // Math uses a separate view that is given no chapter list. gradeSemesterText
                    // is passed as latestSelectedItem instead of a subject remark.
                    2 -> {
                        // 数学页面
                        EditMathProgressView(modifier = Modifier.fillMaxSize(),
                            viewModel = viewModel,
                            textbookId = viewModel.mathTextbookId,
                            selectedItems = viewModel.selectedMathIds,
                            latestSelectedItem = viewModel.gradeSemesterText)
                    }
                }
            }
        }

        // 修改教材揭示视图
        AnimatedVisibility(visible = viewModel.showChangeTextbook.value,
            enter = slideInVertically(animationSpec = tween(durationMillis = 300),
                initialOffsetY = { it }),
            exit = slideOutVertically(animationSpec = tween(durationMillis = 300),
                targetOffsetY = { it })) {
            // The sheet enters from below, offset by its full height, and leaves the same way.
            // Each slide takes 300 ms.
            ChangeTextbookView(viewModel = viewModel)
        }

        // 跟学进度弹窗提示
        if (viewModel.showProgressTips.value) {
            // The tips view is composed only while showProgressTips is true, and the view model's
            // callbacks are passed in as method references. The confirmation dialog after it is
            // bound to showSaveConfirm: cancel pops the screen without saving, and confirm calls
            // saveProgress(needBack = true).
            EditProgressTipsView(
                viewModel::onProgressTipsShown,
                viewModel::dismissProgressTips
            )
        }

        // 保存确认弹窗
        CommonVerifyDialog(
            showDialog = viewModel.showSaveConfirm,
            content = getString2(Res.R.string.Sg),
            onCancel = {
                ZNavigator.popBack()
            },
            onConfirm = {
                viewModel.saveProgress(needBack = true)
            }
        )

        // 取消选择提示视图
        AnimatedVisibility(
            visible = viewModel.hintState.hasDeselection(),
            enter = slideInVertically(animationSpec = tween(durationMillis = 300),
                initialOffsetY = { it }),
            exit = ExitTransition.None
        ) {
            // The hint view is visible while hintState reports a deselection. It slides in over
            // 300 ms but uses ExitTransition.None, so it disappears at once when the deselection
            // is cleared or confirmed.
            val hintState = viewModel.hintState
            // onBack only clears the pending deselection, and onContinue hands it to the view
            // model to confirm. The two navigation actions pass hintState's categoryType to
            // "practice_unit_page" and the view model's kidId to "parent_plan_create_choose_page".
            EditProgressHintView(
                onBack = hintState::clearDeselection,
                onContinue = viewModel::confirmProgressDeselection,
                onUnitDictation = {
                    // 跳转到练习单元页面
                    val categoryType = viewModel.hintState.categoryType
                    ZNavigator.navigateWithArguments("practice_unit_page",
                        mapOf(
                            "categoryType" to categoryType
                        ))
                },
                onStudyPlan = {
                    // 跳转到计划新建页面
                    ZNavigator.navigateWithArguments("parent_plan_create_choose_page",
                        mapOf(
                            "kidId" to viewModel.kidId
                        ))
                }
            )
        }
    }
}
