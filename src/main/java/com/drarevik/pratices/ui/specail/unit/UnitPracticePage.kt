/*
 * Builds the unit practice screen, where the user picks a textbook and ticks the chapters or
 * sub-chapters to practise, all on top of a shared UnitPracticeViewModel. The page reads the
 * model's snapshot state (selected keys, filter mode, textbook name and id, picker and loading
 * flags), and the child composables write back into those same lists and states, so each tap
 * recomposes the page. Selection keys are sub-item combineId strings held in
 * viewModel.selectedKeys, which UnitPracticeViewItem adds to and removes from directly. Effects
 * keep derived state in step: the start button's enabled flag follows the selection count, the
 * chapter filter follows the mode, and a resume refetches book info.
 */
package com.drarevik.pratices.ui.specail.unit

import com.drarevik.pratices.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.smallIconSize
import com.tortetra.base.spacingSize
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.chineseword.ChineseDictationSettingCard
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.PrimaryTextColor
import com.tortetra.ui.theme.SecondaryTextColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.themeTextStyle
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeSystemBarsPadding
import com.tortetra.ui.widget.showSnackBar

import kotlinx.coroutines.launch

@Composable
fun UnitPracticePage(categoryType: CategoryType) {
    // With a fixed key, the factory only runs when the current ViewModelStoreOwner holds no model
    // under that key, so a later categoryType is not passed to an instance that already exists.
    val viewModel = viewModel<UnitPracticeViewModel>(
        key = "unit_practice_page",
        factory = UnitPracticeVMFactory(categoryType)
    )
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Reading the size here subscribes this composition to the list, so adding or removing a key
    // changes this value and restarts the effect below.
    val selectedItemsCount = viewModel.selectedKeys.size
    // Keeps openUnitNotLevel true exactly when at least one key is selected; for example going
    // from 0 to 1 selected restarts the effect and enables the start button.
    LaunchedEffect(selectedItemsCount) {
        viewModel.openUnitNotLevel.value = viewModel.selectedKeys.size > 0
    }
    // Runs once on first composition and again whenever the dictation mode changes, so
    // filteredChapters is rebuilt from the new mode.
    LaunchedEffect(viewModel.filterMode.intValue) {
        viewModel.filterChapters()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is bound to the current lifecycle owner and removed in onDispose, so a new
    // owner gets a fresh observer and no stale one is left registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            Logger.error("UnitPracticePage", "------lifecycle event $event")
            // Book info is refetched on resume only once chapters have been loaded, for example
            // after coming back from the words page opened by ChineseWordSettingView.
            if (event == Lifecycle.Event.ON_RESUME && viewModel.allChapters.isNotEmpty()) {
                viewModel.getBookInfo()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    SystemAppearance(true)

    Box(
        modifier = Modifier.fillMaxSize().background(PageBackgroundColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding()
        ) {
            CommonTitleBar(
                title = getString2(R.string.Td),
                backIcon = R.mipmap.l,
                backgroundColor = Color.Transparent,
                titleStyle = themeTextStyle(
                    color = TitleTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 25.sp
                ),
                onBackClick = { ZNavigator.popBack() }
            )
            // Tapping the textbook row opens the picker overlay and asks the model for the books
            // of the current grade and category in the same click.
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .border(width = 1.dp, color = Color(0xFFC2C2C2), shape = RoundedCornerShape(8.dp))
                    .fillMaxWidth().height(44.dp)
                    .clickableNoRipple {
                        viewModel.bookPickerOpen.value = true
                        viewModel.getGradeBooks(viewModel.grade, viewModel.categoryType)
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ){
                Image(
                    painter = painterResource(R.mipmap.r0),
                    contentDescription = "",
                    modifier = Modifier.size(15.dp)
                )
                // With no textbook name set a fixed prompt is shown; otherwise the name is
                // formatted into a second string resource.
                Text(
                    text = if(viewModel.textbookName.value.isEmpty()) {
                        getString2(R.string.Ug)
                    } else {
                        getString2(R.string.Ng, viewModel.textbookName.value)
                    },
                    modifier = Modifier.padding(start = 8.dp),
                    style = themeTextStyle(
                        color = SecondaryTextColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            // The weight makes this scrolling list take all height left between the textbook row
            // and the start button, so the button stays pinned at the bottom.
            Column(
                modifier = Modifier
                    .padding(horizontal = spacingSize, vertical = 10.dp)
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The dictation mode card is drawn only for the Chinese category, where changing
                // the mode refilters the chapters.
                if (categoryType == CategoryType.CHINESE) {
                    ChineseWordSettingView(viewModel)
                }
                UnitPracticeView(
                    dataSource = viewModel.filteredChapters,
                    textbookId = viewModel.textbookId,
                    isChinese = categoryType == CategoryType.CHINESE,
                    selectedItems = viewModel.selectedKeys,
                )
            }
            // The button and its text colour both read openUnitNotLevel, so they switch between
            // enabled and greyed out together as the selection empties or fills.
            CustomButton(
                modifier = Modifier.padding(start = smallIconSize, end = smallIconSize, bottom = 20.dp).fillMaxWidth(),
                height = 59,
                text = getString2(R.string.V9),
                textStyle = themeTextStyle(
                    color = if (viewModel.openUnitNotLevel.value) PageBackgroundColor else Color(0xFFA8AEBC),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                isEnable = viewModel.openUnitNotLevel,
                backgroundColorDisabled = Color(0xFFE0E4ED),
                shadowColorDisabled = Color(0xFFD0D5E1),
                onClick = { viewModel.startPractice() }
            )
        }

        // Book Picker Dialog
        AnimatedVisibility(viewModel.bookPickerOpen.value,
            enter = slideInHorizontally(
                animationSpec = tween(300),
                initialOffsetX = { fullWidth -> fullWidth }
            ),
            exit = slideOutHorizontally(
                animationSpec = tween(300),
                targetOffsetX = { fullWidth -> fullWidth }
            )
        ) {
            // The slide animation starts and ends at offset fullWidth, so the picker enters from
            // and leaves past the right edge over 300 ms.
            UnitPracticeChangeTextbookView(
                viewModel = viewModel
            )
        }

        // While this flag is true NetErrorView is layered over the whole page, offering back
        // navigation or a retry that calls getBookInfo again.
        if (viewModel._loading.value) {
            NetErrorView(
                onBack = { ZNavigator.popBackStack() },
                onRetry = { viewModel.getBookInfo() }
            )
        }
        LoadingDialog(viewModel.booksLoading) { }
    }
}

/**
 * Shows a placeholder while no textbook is chosen, otherwise one UnitPracticeViewItem per chapter
 * in dataSource, all sharing the same selectedItems list.
 */
@Composable
fun UnitPracticeView(
    modifier: Modifier = Modifier,
    dataSource: SnapshotStateList<ChapterInfoBean>,
    textbookId: MutableState<String>,
    isChinese: Boolean = true,
    selectedItems: SnapshotStateList<String>
) {
    Box(
        modifier = modifier.fillMaxSize().background(PageBackgroundColor),
        contentAlignment = Alignment.TopCenter
    ) {
        if (textbookId.value.isEmpty()) {
            // The image ends at 60 + 146 = 206 dp, so the text padded to 226 dp sits 20 dp below
            // it inside the same top-aligned Box.
            Image(
                painter = painterResource(R.mipmap.p),
                contentDescription = "doubt",
                modifier = Modifier.padding(top = 60.dp).width(97.33.dp).height(146.dp),
                contentScale = ContentScale.Crop
            )
            Text(
                text = getString2(R.string.Vg),
                modifier = Modifier.padding(top = 226.dp),
                style = themeTextStyle(
                    color = SecondaryTextColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                dataSource.forEach { item ->
                    UnitPracticeViewItem(
                        dataSource = item,
                        isChinese = isChinese,
                        selectedItems = selectedItems
                    )
                }
            }
        }
    }
}

/**
 * Draws one chapter header and, in Chinese mode, its list of sub-chapters. In Chinese mode the
 * header only expands or collapses the list, and each sub-chapter row adds or removes its own
 * combineId. Otherwise there is no list: the header and its check icon select or clear every
 * sub-item id of the chapter at once.
 */
@Composable
fun UnitPracticeViewItem(
    dataSource: ChapterInfoBean,
    isChinese: Boolean = true,
    selectedItems: SnapshotStateList<String>,
) {
    // Kept per item with remember, so each chapter starts expanded and keeps its own open state
    // across recompositions.
    val isOpen = remember { mutableStateOf(true) }
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(top = 10.dp, bottom = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFF5F7FB))
                .fillMaxWidth()
                .height(34.dp)
                .clickableNoRippleNoDelay {
                    if (isChinese) {
                        isOpen.value = !isOpen.value
                    } else {
                        // The chapter counts as fully selected only when every sub-item id is in
                        // the list; an id that is null is never found, so such a chapter always
                        // takes the add branch, while an empty sub-item list counts as fully
                        // selected.
                        if (dataSource.value?.all { item -> item.combineId in selectedItems } == true) {
                            dataSource.value?.forEach { item ->
                                item.combineId?.let { selectedItems.remove(it) }
                            }
                        }  else {
                            // The limit is checked against the count before adding. With 3 or
                            // fewer keys selected, every sub-item id of the chapter not yet selected is added, and
                            // ids that are null are skipped.
                            if (selectedItems.size >= 4) {
                                coroutineScope.launch { showSnackBar(getString2(R.string.Qd)) }
                            } else {
                                dataSource.value?.forEach { item ->
                                    item.combineId?.let { if (it !in selectedItems) selectedItems.add(it) }
                                }
                            }
                        }
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon beside the header applies the same select-all or clear-all rule as a
            // tap on the header row itself.
            if (!isChinese) {
                Image(
                    painter = painterResource(if (dataSource.value?.all { item -> item.combineId in selectedItems } == true) R.mipmap.k0 else R.mipmap.l0),
                    contentDescription = "selector",
                    modifier = Modifier.padding(start = 5.dp)
                        .size(16.dp)
                        .clickableNoRippleNoDelay {
                            // Same rule as the header row: if all ids are present they are all
                            // removed, otherwise ids are added only while fewer than 4 keys are
                            // selected.
                            if (dataSource.value?.all { item -> item.combineId in selectedItems } == true) {
                                dataSource.value?.forEach { item ->
                                    item.combineId?.let { selectedItems.remove(it) }
                                }
                            }  else {
                                if (selectedItems.size >= 4) {
                                    coroutineScope.launch { showSnackBar(getString2(R.string.Qd)) }
                                } else {
                                    dataSource.value?.forEach { item ->
                                        item.combineId?.let { if (it !in selectedItems) selectedItems.add(it) }
                                    }
                                }
                            }
                        }
                )
            }
            // Chinese chapters are titled by their key; other chapters take the combineName of
            // their first sub-item, or an empty string when there is none.
            Text(
                text = if (isChinese) dataSource.key else dataSource.value?.firstOrNull()?.combineName ?: "",
                modifier = Modifier.padding(start = if (isChinese) 15.dp else 9.dp, end = 9.dp).weight(1f),
                style = themeTextStyle(
                    color = PrimaryTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    fontType = FontType.DEFAULT
                )
            )
            // The small arrow shows only in Chinese mode and swaps its icon with isOpen to mirror
            // the expanded state.
            if (isChinese) {
                Image(
                    painter = painterResource(if (isOpen.value) R.mipmap.h else R.mipmap.d),
                    contentDescription = "selector",
                    modifier = Modifier.padding(end = 14.dp).width(8.dp).height(4.dp)
                )
            }
        }

        if (isChinese && isOpen.value) {
            // The list height is fixed at 32 dp per sub-item to match each row, so 5 sub-items
            // give 160 dp and a null list gives 0 dp.
            Column(modifier = Modifier.padding(start = 30.dp).fillMaxWidth().height(((dataSource.value?.size ?: 0) * 32).dp)) {

                dataSource.value?.forEach { subChapter ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(32.dp).clickableNoRippleNoDelay {
                            // Rows whose combineId is null ignore taps entirely, which makes the
                            // later non-null assertion hold.
                            if (subChapter.combineId != null) {
                                // A selected row is always removed, even at the limit; a new one
                                // is refused with a snackbar once 4 keys are selected, so adding
                                // one at a time never goes past 4.
                                if (subChapter.combineId in selectedItems) {
                                    selectedItems.remove(subChapter.combineId)
                                } else if (selectedItems.size >= 4) {
                                    coroutineScope.launch { showSnackBar(getString2(R.string.Pd)) }
                                } else {
                                    selectedItems.add(subChapter.combineId!!)
                                }
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon reads selectedItems directly, so it flips as soon as that row's
                        // id is added or removed.
                        Image(
                            painter = painterResource(if (subChapter.combineId in selectedItems) R.mipmap.k0 else R.mipmap.l0),
                            contentDescription = "selector",
                            modifier = Modifier.size(16.dp)
                        )
                        Text(
                            text = subChapter.combineName ?: "",
                            modifier = Modifier.padding(start = 8.dp).weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = themeTextStyle(
                                color = PrimaryTextColor,
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                                fontType = FontType.DEFAULT
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Writing the chosen mode into filterMode restarts the page's LaunchedEffect keyed on it, which
 * calls filterChapters; the custom words action opens the words management page with showGradeEdit
 * set to true.
 */
@Composable
fun ChineseWordSettingView(viewModel: UnitPracticeViewModel) {
    ChineseDictationSettingCard(
        selectedMode = viewModel.filterMode.intValue,
        onModeSelected = { viewModel.filterMode.intValue = it },
        onCustomWordsClick = {
            // edit chinese word setting
            ZNavigator.navigateWithArguments("parent_plan_daily_words_manage_page",
                mapOf("showGradeEdit" to true))
        },
        modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 5.dp, bottom = 15.dp),
        backgroundColor = Color(0xFFF5F7FB),
    )
}
