/*
 * Builds a Compose screen for practising weak points in one category. The screen has a scrolling
 * header with a styled title, a seek bar that picks a range, one selectable card of words per
 * group, and bottom buttons to print or to start practice. The view model holds the groups, the
 * range, the selected group indices and the loading flag. The page loads the list once on entry
 * and again with true whenever the seek bar changes. Tapping a card toggles its index in the view
 * model's selected list, and both starting practice and printing English words stop with a tip
 * while that list is empty. A background fades in behind the title bar once the content has
 * scrolled past 120 pixels.
 */
package com.drarevik.pratices.ui.specail.weak

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.R
import com.drarevik.pratices.utils.BitmapFileUtil
import com.tortetra.base.model.CategoryType
import com.tortetra.base.pageHorizontalPadding
import com.tortetra.base.views.CustomSeekBar
import com.tortetra.base.views.LabelItemView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.extension.showShort
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.customClickable
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.colorBackground
import com.tortetra.ui.theme.colorBodyText
import com.tortetra.ui.theme.colorTitleText
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeAreaPadding
import kotlinx.coroutines.CoroutineScope

@Composable
fun WeakPointPracticeViewPage(
    categoryType: CategoryType, kid: String? = Interfaces.getUserProvider().getAvatarState().value
) {
    // The fixed key means that, for the same view model store owner, the instance made on first
    // call is returned again, and the factory with categoryType and kid is only used to create it.
    val viewModel: WeakPointPracticeViewModel = viewModel(
        key = "weakPointPracticeViewModel",
        factory = WeakPointPracticeViewModelFactory(categoryType, kid)
    )
    // The scroll state drives both the content's vertical scroll and the title bar background flag
    // below.
    val scrollState = rememberScrollState()
    // This scope is tied to the composition and is handed to the practice provider when practice
    // starts.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // ScrollState.value is in pixels, so the flag turns true from 121 px scrolled and false again
    // at 120 px or less.
    val isShowStatusBg = remember { mutableStateOf(false) }
    // Keyed on the scroll value, so the effect restarts on every scroll change and recomputes the
    // flag.
    LaunchedEffect(scrollState.value) {
        isShowStatusBg.value = scrollState.value > 120
    }
    // Keyed on Unit, so it runs once when the page enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        viewModel.getWeakWordsList()
    }

    //页面
    Box(
        Modifier
            .fillMaxSize()
            .background(colorBackground)
    ) {
        // The scroll area and the button row share this column, so the buttons sit below the
        // scrolled content.
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the scroll area all height left after the button row, so the
            // buttons stay pinned at the bottom.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
            ) {
                //上半部背景部分
                Image(
                    painterResource(R.mipmap.weak_point_top_bg),
                    contentDescription = "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(409.dp)
                )
                // Box stacks children, so the 272 dp top padding starts the text over the lower
                // part of the 409 dp background image.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 272.dp)
                ) {
                    //文字部分
                    Text(
                        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, text =
                        buildAnnotatedString {
                            // The category name is put into the title format; any type other than
                            // CHINESE or ENGLISH, MATH included, gets the math name.
                            append(
                                getString(
                                    Res.R.string.weak_point_title_format,
                                    when (categoryType) {
                                        // The CHINESE branch supplies the Chinese category name to
                                        // the title format.
                                        CategoryType.CHINESE -> getString(Res.R.string.category_chinese)
                                        // The ENGLISH branch supplies the English category name to
                                        // the title format.
                                        CategoryType.ENGLISH -> getString(Res.R.string.category_english)
                                        else -> getString(Res.R.string.category_math)
                                    }
                                )
                            )
                            // The highlight covers only the characters at index 2 and 3 of the
                            // formatted title, whichever category name was inserted.
                            addStyle(
                                SpanStyle(
                                    color = appTheme.highlightColor,//颜色
                                    fontSize = 24.sp,//字体大小
                                    fontWeight = FontWeight.Bold
                                ),
                                start = 2,
                                end = 4
                            )
                        }, style = customTextStyle(colorTitleText, 24.sp, FontWeight.Bold)
                    )
                    //选择长度文字
                    LabelItemView(
                        label = getString(Res.R.string.select_practice_length),
                        modifier = Modifier
                            .padding(start = 36.dp, top = 10.dp, end = 36.dp)
                            .fillMaxWidth()
                    )
                    //长度选择
                    CustomSeekBar(
                        modifier = Modifier
                            .padding(start = 36.dp, top = 2.dp, end = 36.dp)
                            .fillMaxWidth(), data = viewModel.seekBarPoints, defaultValueIndex = viewModel.seekBarPoints
                            .indexOfFirst { it.value == viewModel.rangeState.intValue }, onValueChange = {
                            //监听
                            viewModel.rangeState.intValue = it.value
                            viewModel.getWeakWordsList(true)
                        }
                    )

                    //分类
                    viewModel.wordGroups.forEachIndexed { index, words ->
                        WeakWordListView(index, words, viewModel.selectedIndices, onItemClick = {
                            if (viewModel.selectedIndices.contains(index)) {
                                // The contains check above keeps an index from being stored twice;
                                // tapping a selected card removes it.
                                viewModel.selectedIndices.remove(index)
                            } else {
                                // Indices are appended in tap order, and this list is later passed
                                // unchanged in order as the practice's weak groups.
                                viewModel.selectedIndices.add(index)
                            }
                        })
                    }

                    // The spacer keeps the last card from touching the button row when fully
                    // scrolled.
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }

            //按钮
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 20.dp
                    )
                    .safeAreaPadding(),//应用安全区域
                verticalAlignment = Alignment.CenterVertically
            ) {

                // MATH gets no print button, so the start button alone takes the whole row through
                // its weight.
                if (categoryType != CategoryType.MATH) {
                    // The button reads print grid for CHINESE and print words for ENGLISH.
                    CustomButton(
                        modifier = Modifier.weight(1f),
                        height = 59,
                        text = getString(
                            if (categoryType == CategoryType.CHINESE) Res.R.string.print_grid
                            else Res.R.string.print_words
                        ),
                        textStyle = customTextStyle(colorBackground, 20.sp, FontWeight.Bold, lineHeight = 28.sp),
                        shadowColor = Color(0xFFF27474),
                        backgroundColor = Color(0xFFFD8888)
                    ) {
                        // The click hands the work to handleConfirmClick with the current context
                        // and view model.
                        handleConfirmClick(categoryType, context, viewModel)
                    }
                    // The 30 dp gap only exists when the print button is shown.
                    Spacer(modifier = Modifier.width(30.dp))
                }
                // The start button is shown for every category.
                CustomButton(
                    modifier = Modifier.weight(1f),
                    height = 59,
                    text = getString(Res.R.string.start_practice),
                    textStyle = customTextStyle(colorBackground, 20.sp, FontWeight.Bold, lineHeight = 28.sp)
                ) {
                    // Practice starts through the composition's coroutine scope.
                    startPractice(viewModel, categoryType, coroutineScope)
                }
            }
        }

        // 状态栏与标题栏，滚动后显示背景
        Box(
            Modifier
                .fillMaxWidth()
                .height((DensityUtil.px2dp(getStatusBarHeight()) + 44).dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The solid background is drawn before the title bar in the same Box, so it lies under
            // the transparent bar and fades over 200 ms each way.
            AnimatedVisibility(
                visible = isShowStatusBg.value,
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200))
            ) {
                // The background fills the status bar height plus the 44 dp bar.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(colorBackground)
                )
            }
            // Back pops the navigator's back stack.
            CommonTitleBar(
                title = getString(Res.R.string.weak_point_practice_title),
                backIcon = Res.R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(colorBackground, 18.sp, FontWeight.Bold, lineHeight = 25.sp),
                onBackClick = { ZNavigator.popBackStack() }
            )
        }

        // The dialog follows the view model's loading flag and is given an empty callback.
        LoadingDialog(viewModel.loading) { }
    }
}

/**
 * 弱点练习点击
 */
private fun handleConfirmClick(
    type: CategoryType,
    context: Context,
    vm: WeakPointPracticeViewModel
) {
    // Printing differs by category; any type other than CHINESE or ENGLISH does nothing here.
    when (type) {
        // CHINESE prints one fixed grid image from the assets.
        CategoryType.CHINESE -> {
            // The !! throws a NullPointerException if the asset bitmap loads as null, before any
            // dialog shows.
            GlobalDialogController.show(
                GlobalDialogContent.PrintDialogContent(listOf(BitmapFileUtil.loadAssetBitmap(
                    context, "tian_zi_ge.png"
                )!!), { })
            )
        }

        // ENGLISH prints the words of the selected groups through the view model.
        CategoryType.ENGLISH -> {
            //判断之前的选项
            if (vm.selectedIndices.isEmpty()) {
                // With no group selected the user gets a short tip and nothing is printed.
                getString(Res.R.string.select_group_tip).showShort()
                return
            }
            // The view model prints using the passed context.
            vm.printSelectedWords(context)
        }

        else -> {}
    }
}

/**
 * 开启练习
 */
private fun startPractice(
    vm: WeakPointPracticeViewModel,
    type: CategoryType,
    lifecycleScope: CoroutineScope
) {
    // Practice needs at least one selected group; otherwise a short tip shows and the provider is
    // not called.
    if (vm.selectedIndices.isEmpty()) {
        getString(Res.R.string.select_group_tip).showShort()
        return
    }
    // The params carry the category value, the WEAK type, the selected indices and the current
    // range value from the seek bar.
    Interfaces.getPracticeProvider().startPractice(
        params = PracticeParams(
            categoryId = type.value,
            childId = Interfaces.getUserProvider().getAvatarState().value,
            practiceType = PracticeType.WEAK,
            title = when (type) {
                // MATH and CHINESE get their own titles; every other type gets the English title.
                CategoryType.MATH -> getString(Res.R.string.math_weak_practice)
                // The CHINESE branch sets the Chinese weak-practice title.
                CategoryType.CHINESE -> getString(Res.R.string.chinese_weak_practice)
                else -> getString(Res.R.string.english_weak_practice)
            },
            weakGroups = vm.selectedIndices,
            weakRangeId = vm.rangeState.intValue
        ), scope = lifecycleScope
    )
}

/**
 * The card shows a 40 dp clickable header with the group number and a check mark, then the group's
 * words in a three-column grid of 40 dp cells.
 */
@Composable
fun WeakWordListView(
    groupIndex: Int, words: List<String>, selectedGroups: SnapshotStateList<Int>, onItemClick: (Int) -> Unit
) {
    // The height is one 40 dp header plus one 40 dp row per three words by integer division; for 6
    // words it is (6 / 3 + 1) * 40 = 120 dp.
    Column(
        modifier = Modifier
            .padding(start = 36.dp, top = 10.dp, end = 36.dp)
            .fillMaxWidth()
            .height(((words.size / 3 + 1) * 40).dp)
            .border(1.1.dp, Color(0xFFEAEAEA)),
    ) {
        //选择按钮
        Box(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(Color(0xFFECEDF8))
                .customClickable { onItemClick(groupIndex) },
            contentAlignment = Alignment.Center
        ) {

            //标题
            Text(
                text = getString(Res.R.string.group_title_format, groupIndex + 1),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(Color(0xFFECEDF8))
                    .wrapContentSize(Alignment.Center),
                style = customTextStyle(colorBodyText, 16.sp, FontWeight.Bold, lineHeight = 24.sp)
            )
            // selectedGroups is a snapshot list, so adding or removing this index recomposes the
            // icon between checked and unchecked.
            Image(
                if (selectedGroups.contains(groupIndex)) {
                    painterResource(Res.R.mipmap.ic_checked)
                } else {
                    painterResource(Res.R.mipmap.ic_unchecked)
                }, contentDescription = null,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(16.dp)
                    .align(Alignment.CenterEnd)
            )
        }
        //内容
        LazyVerticalGrid(
            columns = GridCells.Fixed(3), modifier = Modifier
                .fillMaxWidth()
                .height((words.size / 3 * 40).dp)
        ) {
            // The grid height is words.size / 3 rows of 40 dp, e.g. 80 dp for 6 words, and it is
            // given the same list of words.
            itemsIndexed(words) { index, word ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Each word is kept to a single line so cells stay 40 dp high.
                    Text(
                        text = word,
                        maxLines = 1,
                        style = customTextStyle(colorBodyText, 14.sp, lineHeight = 20.sp)
                    )
                    // Cells whose index is not a multiple of 3 get a left divider, so the second
                    // and third columns are separated while the first column has none; index 4,
                    // for example, is the middle cell of the second row.
                    if (index % 3 != 0) {
                        VerticalDivider(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(1.1.dp)
                                .align(Alignment.CenterStart),
                            thickness = 1.1.dp,
                            color = Color(0xFFEAEAEA),
                        )
                    }
                    // Every cell draws a bottom divider, which forms the row lines of the grid.
                    HorizontalDivider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.1.dp)
                            .align(Alignment.BottomCenter),
                        thickness = 1.1.dp,
                        color = Color(0xFFEAEAEA),
                    )
                }
            }
        }
    }
}
