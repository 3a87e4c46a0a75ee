/*
 * Builds the Compose screen where a parent manages the daily Chinese word list for a textbook.
 * ChineseDailyWordsManagePage obtains the view model and stacks the header, the VIP banner, the
 * textbook selector and either an empty state or a LazyColumn of chapter, lesson and words rows.
 * Overlays for the book change panel, the network error view, a loading dialog and a delete
 * confirmation follow, each driven by a state flag on the view model. Deleting a phrase takes two
 * steps: onPhraseSelected stores the target ids on the view model and sets editMode.
 * confirmAddWords later reads those ids back when the dialog is confirmed.
 */
package com.drarevik.shm.parent.plan.daily

import com.drarevik.shm.parent.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageVMFactory
import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageViewModel
import com.drarevik.shm.parent.plan.daily.vms.DiyWordInfo
import com.drarevik.shm.parent.plan.daily.vms.DiyWordListItem
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.NetErrorView
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.extension.isValidString
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getResString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.appClickable
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.HighlightColor
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.TextColorPrimary
import com.tortetra.ui.theme.TextColorSecondary
import com.tortetra.ui.theme.TitleColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarPadding
import kotlinx.coroutines.launch

/**
 * Adds one lazy list entry per element of model.displayItems, each drawn by the renderer for its
 * kind: chapter title, lesson header or words block.
 */
fun populateWordList(model: ChineseDailyWordsManageViewModel, lazyListScope: LazyListScope) {
    val data = model.displayItems
    val renderer = ChineseDailyWordsManageItemRenderer(data, model)
    // No key is passed, so entries are identified by position, and state remembered inside a row
    // belongs to that index.
    lazyListScope.items(data.size) { index ->
        with(renderer) { renderItem(index) }
    }
}

/**
 * Receives the panel's full height and returns it unchanged, so the book panel starts exactly one
 * height below its resting place and slides fully up into view.
 */
fun enterOffset(w: Int) = w

/**
 * Returns the full height, so on exit the panel slides down until it is entirely below its resting
 * place.
 */
fun exitOffset(w: Int) = w

/**
 * Runs inside AnimatedVisibility's content scope and only forwards the view model to
 * BookChangeScreen.
 */
@Composable
fun AnimatedVisibilityScope.BookChangePanel(model: ChineseDailyWordsManageViewModel) {
    ChineseDailyWordManageBookChangeView(model)
}

/**
 * Leaves the page from the network error overlay by popping the navigation stack.
 */
fun goBackOnError() {
    ZNavigator.popBack()
}

/**
 * Retry handler for the error overlay; it asks the view model to load the book info again.
 */
fun retryLoad(model: ChineseDailyWordsManageViewModel) {
    model.loadBookInfo()
}

/**
 * Ignores the reported value and changes no state.
 */
fun onLoadingChanged(it: Boolean) {
}

/**
 * Has no effect; the confirmation dialog's visibility stays bound to viewModel.editMode.
 */
fun onDialogDismiss() {
}

/**
 * Passes the ids that onPhraseSelected stored in subjectName and gradeLabel to removeDiyWord, so
 * it must only run after a phrase's delete icon has set them.
 */
fun confirmAddWords(model: ChineseDailyWordsManageViewModel) {
    model.removeDiyWord(model.subjectName, model.gradeLabel)
}

/**
 * Draws a chapter title as plain text with 15dp top spacing, using an empty string when content is
 * null.
 */
@Composable
fun ListChapterItem(item: DiyWordListItem) {
    Text(
        text = item.content ?: "",
        modifier = Modifier.padding(top = 15.dp),
        style = customTextStyle(
            color = TextColorPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            fontType = FontType.DEFAULT
        )
    )
}

/**
 * Draws a clickable 34dp lesson header with the lesson name, an optional hint about missing words,
 * and an arrow that shows the expand state.
 */
@Composable
fun ListLessonItem(
    item: DiyWordListItem,
    viewModel: ChineseDailyWordsManageViewModel
) {
    Row(
        modifier = Modifier
            .padding(top = 15.dp)
            .clip(RoundedCornerShape(4.dp))
            .fillMaxWidth()
            .height(34.dp)
            .background(Color(0xFFEDEFF8))
            .appClickable {
                // A null unitId becomes an empty string, so the toggle call always gets a non-null
                // id.
                val lessonId = item.unitId ?: ""
                // The new state is the opposite of the current one, so each tap flips it:
                // collapsed becomes expanding, expanded becomes collapsing.
                val isExpanding = !item.isExpand.value
                viewModel.toggleLessonExpand(lessonId, isExpanding)
            }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .padding(end = 10.dp)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.content ?: "",
                maxLines = 1,
                style = customTextStyle(
                    color = Color(0xE0000000),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                    fontType = FontType.DEFAULT
                )
            )

            // Only lessons missing phrases or characters get a status hint
            if (item.phraseCount <= 0 || item.wordCount <= 0) {
                // The first matching branch wins. Both counts 0 gives lesson_no_words; phraseCount
                // 0 and wordCount 3 gives lesson_no_phrases; phraseCount 2 and wordCount 0 falls
                // to lesson_no_characters.
                val statusText = when {
                    item.phraseCount + item.wordCount == 0 -> getResString(R.string.lesson_no_words)
                    item.phraseCount == 0 -> getResString(R.string.lesson_no_phrases)
                    else -> getResString(R.string.lesson_no_characters)
                }

                Text(
                    text = statusText,
                    maxLines = 1,
                    style = customTextStyle(
                        color = Color(0xE0999999),
                        fontSize = 12.sp,
                        lineHeight = 22.sp
                    )
                )
            }
        }

        // Reading isExpand.value here makes the arrow recompose whenever the view model toggles
        // the lesson.
        val icon = if (item.isExpand.value) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down
        Image(
            painter = painterResource(icon),
            contentDescription = "",
            modifier = Modifier
                .width(8.dp)
                .height(8.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Draws one lesson's content. Textbook phrases and characters appear only when present, the user's
 * own phrases get delete icons, and a text field with an Add button sits at the bottom.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun ListWordsItem(
    item: DiyWordListItem,
    viewModel: ChineseDailyWordsManageViewModel
) {
    // This scope launches bringIntoView, which suspends, from inside the non-suspending
    // onValueChange callback.
    val scope = rememberCoroutineScope()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Per-row UI state keyed on the item and seeded from its stored input text, then recalculated
    // when the text changes, so the Add button matches the text the field shows.
    val isAddEnable = remember(item) { mutableStateOf(item.wordsInfo?.inputText?.value?.text?.isNotBlank() == true) }
    // Holds the plain text that the Add button sends; the full TextFieldValue with its selection
    // lives in item.wordsInfo.inputText.
    val wordsToAdd = remember(item) { mutableStateOf(item.wordsInfo?.inputText?.value?.text ?: "") }

    Column(
        modifier = Modifier
            .padding(bottom = 5.dp)
            .fillMaxWidth()
    ) {
        // Both wordsInfo and textbookPhrases are checked for null and emptiness here.
        // TextbookPhraseChips relies on this check for its non-null assertions.
        if (item.wordsInfo?.textbookPhrases?.isNotEmpty() == true) {
            WordItemLabel(text = getResString(R.string.textbook_phrases_label))

            FlowRow(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                TextbookPhraseChips(item)
            }
        }

        if (item.wordsInfo?.words?.isNotEmpty() == true) {
            WordItemLabel(text = getResString(R.string.textbook_characters_label))

            FlowRow(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The non-null assertions hold because the guard above proved both wordsInfo and
                // words are non-null.
                item.wordsInfo!!.words!!.forEach { word ->
                    ShareUiHanziGridText(
                        character = word,
                        modifier = Modifier
                            .width(34.dp)
                            .height(34.dp),
                        borderColor = Color(0xFFC0B5F6),
                        textColor = TextColorPrimary,
                        weight = FontWeight.Bold
                    )
                }
            }
        }

        // Custom phrases use tighter 5dp spacing than the 10dp textbook sections because each chip
        // has room reserved for its delete icon.
        if (item.phraseList.isNotEmpty()) {
            FlowRow(
                modifier = Modifier
                    .padding(top = 15.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                PhraseChips(item, viewModel)
            }
        }

        WordItemLabel(
            text = getResString(R.string.custom_words_label),
            topValue = 20.dp
        )

        ConstraintLayout(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .wrapContentHeight()
        ) {
            // The input and the button are both pinned to the parent's top edge. The 243dp field
            // sits at the start and the 91dp button at the end, so their top edges line up.
            val (inputField, addButton) = createRefs()

            // When wordsInfo is null, a fresh empty TextFieldValue is shown on every recomposition
            // and nothing is written back to the item.
            BasicTextField(
                value = item.wordsInfo?.inputText?.value ?: TextFieldValue(),
                onValueChange = { newValue ->
                    item.wordsInfo?.inputText?.value = newValue
                    wordsToAdd.value = newValue.text
                    isAddEnable.value = newValue.text.isNotBlank()
                    scope.launch {
                        // Runs after every edit so the field stays scrolled into view, for example
                        // above the keyboard that imePadding makes room for.
                        bringIntoViewRequester.bringIntoView()
                    }
                },
                modifier = Modifier
                    .constrainAs(inputField) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                    }
                    .width(243.dp)
                    .heightIn(min = 36.dp)
                    .border(1.dp, Color(0xFFA7A3F1), RoundedCornerShape(10.dp))
                    .bringIntoViewRequester(bringIntoViewRequester),
                textStyle = customTextStyle(
                    color = Color(0xFF393A3B),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                ),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        innerTextField()
                    }
                }
            )

            // The Add button sends the lesson's unitId, or an empty string, plus wordsToAdd to
            // addDiyWord. It is clickable only while isAddEnable is true, which means the text is
            // not blank; "  " leaves it disabled.
            CustomButton(
                Modifier
                    .constrainAs(addButton) {
                        top.linkTo(parent.top)
                        end.linkTo(parent.end)
                    }
                    .width(91.dp),
                40,
                4,
                10,
                getResString(R.string.add),
                customTextStyle(
                    color = Color(0xFF2F2D28),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                ),
                Color(0xFFE2AD63),
                Color(0xFFFCE6BD),
                isEnable = isAddEnable,
                backgroundColorDisabled = Color(0xFFD0D5E1),
                shadowColorDisabled = Color(0xFFE0E4ED),
                disabledTextStyle = customTextStyle(
                    color = Color(0xFFA8AEBC),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                ),
                iconRes = R.mipmap.ic_vip,
                hasIcon = true,
                iconWidth = 16.dp,
                iconHeight = 14.dp,
                onClick = {
                    viewModel.onAddDiyWord(item.unitId ?: "", wordsToAdd.value)
                }
            )
        }
    }
}

/**
 * Precondition: item.wordsInfo.textbookPhrases must be non-null, otherwise the assertions below
 * throw; ListWordsItem calls it only after checking this.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.TextbookPhraseChips(item: DiyWordListItem) {
    // Every chip has a fixed 76dp width and a single line, so a long phrase is cut off rather than
    // widening the chip.
    item.wordsInfo!!.textbookPhrases!!.forEach { phrase ->
        Text(
            text = phrase,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .width(76.dp)
                .height(27.dp)
                .background(Color(0xFFFEF4E2))
                .wrapContentSize(Alignment.Center),
            maxLines = 1,
            style = customTextStyle(
                color = TextColorPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
    }
}

/**
 * Draws each user-added phrase as a chip with a delete icon that starts the two-step delete
 * confirmation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.PhraseChips(
    item: DiyWordListItem,
    model: ChineseDailyWordsManageViewModel
) {
    // The 81x32dp box is larger than the 77x27dp chip inside it. With the chip at the
    // bottom-start, 4dp of width and 5dp of height are left at the top-end, where the delete icon
    // overlaps the chip's corner.
    item.phraseList.forEach { phraseInfo ->
        Box(
            modifier = Modifier
                .width(81.dp)
                .height(32.dp)
        ) {
            Text(
                text = phraseInfo.content,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .clip(RoundedCornerShape(6.dp))
                    .width(77.dp)
                    .height(27.dp)
                    .background(Color(0xFFFEF4E2))
                    .wrapContentSize(Alignment.Center),
                maxLines = 1,
                style = customTextStyle(
                    color = TextColorPrimary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )

            // Tapping the icon does not delete anything. It only records the target and opens the
            // confirmation dialog through onPhraseSelected.
            Image(
                painter = painterResource(R.mipmap.ic_delete),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(13.dp)
                    .height(13.dp)
                    .appClickable { onPhraseSelected(model, item, phraseInfo) },
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Stores the lesson's unitId in subjectName and the phrase's pid in gradeLabel, which
 * confirmAddWords later passes to removeDiyWord.
 */
fun onPhraseSelected(model: ChineseDailyWordsManageViewModel, item: DiyWordListItem, phraseInfo: DiyWordInfo) {
    model.subjectName = item.unitId ?: ""
    model.gradeLabel = phraseInfo.pid
    // Set last so the dialog opens only after both ids are in place; setting it earlier could let
    // a confirmation use the previous target.
    model.editMode.value = true
}

/**
 * Draws a small section label whose part from the full-width opening parenthesis to the end uses
 * HighlightColor.
 */
@Composable
fun WordItemLabel(text: String, topValue: Dp = 15.dp) {
    // Highlights the part from the full-width parenthesis to the end
    val annotatedString = buildAnnotatedString {
        append(text)
        // For "Words（3）" the parenthesis is at index 5 and the length is 8, so characters 5 to 7,
        // "（3）", are highlighted.
        addStyle(
            style = SpanStyle(color = HighlightColor),
            start = text.indexOf("（"),
            end = text.length
        )
    }
    Text(
        text = annotatedString,
        modifier = Modifier.padding(top = topValue),
        maxLines = 1,
        style = customTextStyle(
            color = Color(0xFF393A3B),
            fontSize = 12.sp
        )
    )
}

/**
 * Entry composable for the page; isLandscape reaches the view model only through its factory.
 */
@Composable
fun ChineseDailyWordsManagePage(isLandscape: Boolean = false) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the factory
    // takes effect only the first time the page creates it; later isLandscape values do not
    // rebuild it.
    val viewModel = viewModel<ChineseDailyWordsManageViewModel>(
        factory = ChineseDailyWordsManageVMFactory(isLandscape)
    )
    val listState = rememberLazyListState()

    // Children of this Box are drawn in order, so the overlays declared after the Column draw
    // above the list.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(PageBackground)) {
        // A 108dp gradient band behind the title bar that fades into the page background; the
        // Column is laid over it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(108.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFAEA8F9), PageBackground)
                    )
                )
        )

        // safeStatusBarPadding keeps content below the status bar, and imePadding shrinks the
        // column while the keyboard is shown.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarPadding()
                .imePadding()
        ) {
            CommonTitleBar(
                title = getResString(R.string.daily_words_manage_title),
                backIcon = R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(
                    color = TitleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onBackClick = { goBack() }
            )

            // The banner is shown only to non-VIP users, read from userInfo() at composition time.
            if (!Interfaces.userProvider.userInfo().isVip) {
                Row(
                    modifier = Modifier
                        .padding(bottom = 10.dp)
                        .fillMaxWidth()
                        .background(Color(0x33FFC856))
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.mipmap.ic_vip),
                        contentDescription = "",
                        modifier = Modifier
                            .width(14.dp)
                            .height(16.dp)
                    )

                    Text(
                        text = getResString(R.string.vip_tip),
                        modifier = Modifier
                            .padding(horizontal = 6.dp)
                            .weight(1f),
                        style = customTextStyle(
                            color = Color(0xFFC7952D),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )

                    Text(
                        text = getResString(R.string.open_vip),
                        style = customTextStyle(
                            color = Color(0xFFF9F8FC),
                            fontSize = 11.sp
                        ),
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFFE2AD63))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                            .appClickable { navigateToPayOrLogin() }
                    )
                }
            }

            // The whole bordered row is the tap target that opens textbook selection via
            // onAddWordsClick.
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .border(1.dp, Color(0xFFC2C2C2), RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .height(44.dp)
                    .appClickable { onAddWordsClick(viewModel) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.mipmap.ic_textbook),
                    contentDescription = "",
                    modifier = Modifier.size(15.dp)
                )

                // An empty searchText shows select_textbook; otherwise the current_textbook string
                // is formatted with the searchText value.
                val searchText = if (viewModel.bookName.value.isEmpty()) {
                    getResString(R.string.select_textbook)
                } else {
                    getResString(R.string.current_textbook, viewModel.bookName.value)
                }

                Text(
                    text = searchText,
                    modifier = Modifier.padding(start = 8.dp),
                    style = customTextStyle(
                        color = TextColorSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            // Only whether emptyHint is a valid string matters here. The text shown is always the
            // fixed no_words_tip resource, and the list is not composed at all.
            if (viewModel.emptyHint.value.isValidString()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.mipmap.img_empty),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(top = 80.dp)
                            .width(92.dp)
                            .height(140.dp),
                        contentScale = ContentScale.Fit
                    )

                    Text(
                        text = getResString(R.string.no_words_tip),
                        modifier = Modifier.padding(top = 23.dp),
                        style = customTextStyle(
                            color = TextColorSecondary,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        ),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // The remembered listState keeps the scroll position across recompositions of this
                // page.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = spacingSize),
                    state = listState
                ) {
                    populateWordList(viewModel, this)
                }
            }

            // Adds the navigation bar's height at the bottom so the last content is not covered by
            // it.
            Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }

        // The book change panel is visible while bookLoading is true; onAddWordsClick sets that
        // flag to open it.
        AnimatedVisibility(
            visible = viewModel.bookLoading.value,
            enter = slideInVertically(animationSpec = tween(300), initialOffsetY = { enterOffset(it) }),
            exit = slideOutVertically(animationSpec = tween(300), targetOffsetY = { exitOffset(it) })
        ) {
            BookChangePanel(viewModel)
        }

        // While lessonsLoading is true, NetErrorView covers the page with back and retry actions.
        if (viewModel.lessonsLoading.value) {
            NetErrorView(onBack = { goBackOnError() }, onRetry = { retryLoad(viewModel) })
        }

        // The submitting state object itself is passed, not its value, so the dialog can observe
        // it.
        LoadingDialog(showDialog = viewModel.submitting, onUserClick = { onLoadingChanged(it) })

        // Shown while editMode is true and not dismissible by tapping outside; confirming triggers
        // confirmAddWords with the ids stored by onPhraseSelected.
        CommonVerifyDialog(
            showDialog = viewModel.editMode,
            content = getResString(R.string.delete_phrase_confirm),
            cancelText = getResString(R.string.cancel),
            confirmText = getResString(R.string.confirm),
            dismissOnClickOutside = false,
            onCancel = { onDialogDismiss() },
            onConfirm = { confirmAddWords(viewModel) }
        )
    }
}

/**
 * Back action of the title bar; pops the current destination.
 */
fun goBack() {
    ZNavigator.popBack()
}

// Guests log in first, accounts that still need binding go to binding, others to payment
fun navigateToPayOrLogin() {
    if (Interfaces.userProvider.getUserInfo() == null) {
        ZNavigator.navigateWithParams("login_page", mapOf("isBind" to false))
    } else {
        // This second read is expected to return the same non-null user that the check above
        // found.
        val info = Interfaces.userProvider.getUserInfo()
        if (info!!.needBind) {
            ZNavigator.navigateWithParams("login_page", mapOf("isBind" to true))
        } else {
            ZNavigator.navigate("pay_page")
        }
    }
}

/**
 * Opens textbook selection and asks the view model for Chinese textbooks.
 */
fun onAddWordsClick(model: ChineseDailyWordsManageViewModel) {
    // Set before the fetch so the AnimatedVisibility panel starts sliding in right away instead of
    // waiting for the request.
    model.bookLoading.value = true
    // Passes the currently held textbookId together with CategoryType.CHINESE to fetchTextbooks.
    model.fetchTextbooks(model.textbookId, CategoryType.CHINESE)
}
