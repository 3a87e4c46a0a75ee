/*
 * Draws the mistake-retry practice screen in Compose, driven by a ShareUiErrPracticeController
 * whose state it reads and whose handlers it calls. ErrPracticeView stacks a top bar, a date range
 * row, textbook tabs, an optional course dropdown, a scrolling content list and a start button
 * over a gradient header. The controller's version counters, textbookScrollVersion and
 * contentScrollVersion, work as reset signals: changing them scrolls a list back to position and
 * discards local UI state such as collapsed sections or an open dropdown. The only state held here
 * rather than in the controller is the poetry dialog model, set when a list item is tapped. Text
 * styles take their font family from controller.mistakeStyle.
 */
package com.tortetra.zalretia.errpractice

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout
import com.tortetra.zalretia.errnotebook.ErrNoteBookPoetryDialog
import com.tortetra.zalretia.errnotebook.ErrNoteBookPoetryDialogUi
import com.tortetra.zalretia.errnotebook.ErrNoteBookPoetryFormatter
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseSimpleDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateMathSubSectionHeaderRow
import com.tortetra.zalretia.record.internal.rememberPracticeRecordDatePickerLauncher

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.ShareUiRes
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_err_book_up_arrow
import zalretia.shareui.generated.resources.share_ui_lesson
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_plan_detail_loading
import zalretia.shareui.generated.resources.share_ui_plan_detail_retry

/**
 * Root screen: the controller is passed down to each section in top-to-bottom order, and the
 * poetry dialog model is held locally.
 */
@Composable
fun ErrPracticeView(
    controller: ShareUiErrPracticeController,
    modifier: Modifier = Modifier
) {
    // Keyed on the controller, so switching to a different controller instance drops any open
    // dialog; null means no dialog is shown.
    var poetryUi by remember(controller) { mutableStateOf<ErrNoteBookPoetryDialogUi?>(null) }
    // Children are drawn in order: the gradient first, the column over it, and the dialog last so
    // it sits on top of everything.
    Box(modifier = modifier.fillMaxSize().background(color_bg)) {
        // The 244dp gradient fades into the page background, sits behind the top bar and filters,
        // and takes no input.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(244.dp)
                .background(Brush.verticalGradient(listOf(Color(0x669991F2), color_bg)))
        )
        // The content list gets weight(1f), so it takes whatever height the bar, filters and
        // button leave, and the button stays pinned at the bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ErrPracticeTopBar(controller)
            ErrPracticeDateRange(controller)
            ErrPracticeTextbooks(controller)
            ErrPracticeCourses(controller)
            // On tap the subtitle is parsed into the dialog model before the controller event is
            // emitted; setting poetryUi shows the dialog on the next composition.
            ErrPracticeContent(
                controller = controller,
                modifier = Modifier.fillMaxWidth().weight(1f),
                onItemClick = { item ->
                    poetryUi = ErrNoteBookPoetryFormatter.parse(item.subtitle)
                    controller.emitPoetryEvent(item)
                }
            )
            // Keyed on the current flag value: each time controller.canStartPractice changes a new
            // state holding the new value is created, and between changes the same state object
            // goes to the button.
            val canStartPractice = remember(controller.canStartPractice) {
                mutableStateOf(controller.canStartPractice)
            }
            // navigationBarsPadding keeps the button above the system navigation bar, with a
            // further 20dp below it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 25.dp, end = 25.dp, bottom = 20.dp)
            ) {
                CommonButton(
                    modifier = Modifier.fillMaxWidth(),
                    size = 59,
                    cornerRadius = 5,
                    text = "开始练习",
                    textStyle = errPracticeTextStyle(
                        controller = controller,
                        fontSize = 20.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    ),
                    backgroundColor = Color(0xFF9087F2),
                    foregroundColor = Color(0xFFA7A3F1),
                    enableState = canStartPractice,
                    onClick = controller::onStartPracticeClick
                )
            }
        }
        // The dialog exists only while poetryUi is non-null; closing just sets it back to null,
        // and the controller is not told about the close.
        poetryUi?.let { ui ->
            ErrNoteBookPoetryDialog(
                fontFamily = controller.mistakeStyle.resolvedFontFamily,
                ui = ui,
                onCloseClick = { poetryUi = null }
            )
        }
    }
}

/**
 * The 44dp bar sits below the status bar, and the title is centred on the whole bar, not on the
 * space left of the back button.
 */
@Composable
private fun ErrPracticeTopBar(controller: ShareUiErrPracticeController) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(44.dp)
    ) {
        // The tap target is a 44dp-wide, full-height box around a 20dp icon, so a tap near the
        // icon still reaches onBackClick.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(44.dp)
                .fillMaxHeight()
                .clickableNoRipple(onClick = controller::onBackClick),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(ShareUiRes.drawable.share_ui_ic_back),
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(color_333)
            )
        }
        Text(
            text = "错题重练",
            modifier = Modifier.align(Alignment.Center),
            style = errPracticeTextStyle(
                controller = controller,
                fontSize = 18.sp,
                color = color_111,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp
            )
        )
    }
}

/**
 * The dates are held only by the controller: selectors render controller.startDate and endDate,
 * and picked dates go back through onStartDateSelected and onEndDateSelected.
 */
@Composable
private fun ErrPracticeDateRange(controller: ShareUiErrPracticeController) {
    // The start picker gets only minDate and the end picker only maxDate; the other bound is left
    // at the launcher's default.
    val launchStartDatePicker = rememberPracticeRecordDatePickerLauncher(
        onDateSelected = controller::onStartDateSelected,
        minDate = controller.minimumStartDate
    )
    val launchEndDatePicker = rememberPracticeRecordDatePickerLauncher(
        onDateSelected = controller::onEndDateSelected,
        maxDate = controller.maximumEndDate
    )
    // Both selectors use weight(1f), so they split equally the width left after the two labels and
    // the 10dp gaps.
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 15.dp, end = 16.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "日期范围",
            style = errPracticeTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = color_333,
                lineHeight = 17.sp
            )
        )
        // The lambda reads controller.startDate at tap time, so the picker receives the date shown
        // at that moment, not the one from composition.
        ErrPracticeDateSelector(
            controller = controller,
            date = controller.startDate,
            modifier = Modifier.weight(1f),
            onClick = { launchStartDatePicker(controller.startDate) }
        )
        Text(
            text = "至",
            style = errPracticeTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = color_333,
                lineHeight = 17.sp
            )
        )
        ErrPracticeDateSelector(
            controller = controller,
            date = controller.endDate,
            modifier = Modifier.weight(1f),
            onClick = { launchEndDatePicker(controller.endDate) }
        )
    }
}

/**
 * Modifier order matters: clip before background rounds the white fill, clickable after them makes
 * the whole rounded box tappable, and padding comes last so it insets only the text and arrow.
 */
@Composable
private fun ErrPracticeDateSelector(
    controller: ShareUiErrPracticeController,
    date: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickableNoRippleNoDelay(onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The date string is shown as given, on one line, taking all width except the arrow.
        Text(
            text = date,
            modifier = Modifier.weight(1f),
            style = errPracticeTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = color_333,
                lineHeight = 17.sp
            ),
            maxLines = 1
        )
        Image(
            painter = painterResource(ShareUiRes.drawable.share_ui_ic_err_book_down_arrow),
            contentDescription = "选择日期",
            modifier = Modifier.width(7.dp).height(4.5.dp)
        )
    }
}

/**
 * Horizontal textbook tabs; the selected tab is chosen by position in controller.textbookOptions.
 */
@Composable
private fun ErrPracticeTextbooks(controller: ShareUiErrPracticeController) {
    val listState = rememberLazyListState()
    // Restarts only when the controller or textbookScrollVersion changes, not on every selection
    // change; it jumps without animation so the selected tab becomes the first visible item, and a
    // negative index skips the scroll.
    LaunchedEffect(controller, controller.textbookScrollVersion) {
        if (controller.selectedTextbookIndex >= 0) {
            listState.scrollToItem(controller.selectedTextbookIndex)
        }
    }
    LazyRow(
        modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keys come from textbookId, so ids must be unique within textbookOptions, since LazyRow
        // rejects duplicate keys.
        itemsIndexed(
            items = controller.textbookOptions,
            key = { _, textbook -> textbook.textbookId }
        ) { index, item ->
            val isSelected = index == controller.selectedTextbookIndex
            // Remembered per item, controller and position, so the click lambda stays the same
            // object across recompositions of this row.
            val onClick = remember(item, controller, index) {
                { controller.onTextbookSelected(index) }
            }
            // Fixed 87 by 48dp tile; only the selected one gets a white fill, others stay
            // transparent so the gradient shows through.
            Box(
                modifier = Modifier
                    .width(87.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Color.White else Color.Transparent)
                    .clickableNoRippleNoDelay(onClick = onClick)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Remembered per isSelected: dark text on the white selected tile, white text on
                // the transparent ones, with font size 14 versus 13.
                val textColor by remember(isSelected) {
                    mutableStateOf(if (isSelected) color_333 else Color.White)
                }
                Text(
                    text = item.label,
                    style = commonTextStyle(
                        color = textColor,
                        fontSize = (if (isSelected) 14 else 13).sp,
                        fontFamily = controller.mistakeStyle.resolvedFontFamily,
                        lineHeight = 17.sp
                    ),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Returns before emitting anything for the Math category or when there are no course options, so
 * the content list moves up into the freed space.
 */
@Composable
private fun ErrPracticeCourses(controller: ShareUiErrPracticeController) {
    if (controller.category == ShareUiErrNotebookCategory.Math ||
        controller.courseOptions.isEmpty()
    ) {
        return
    }
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(ShareUiRes.string.share_ui_lesson),
            style = errPracticeTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = color_333,
                lineHeight = 17.sp
            )
        )
        ErrPracticeCourseDropdown(
            controller = controller,
            modifier = Modifier.padding(start = 8.dp).height(32.dp).weight(1f)
        )
    }
}

@Composable
private fun ErrPracticeCourseDropdown(
    controller: ShareUiErrPracticeController,
    modifier: Modifier
) {
    // The dropdown starts closed again whenever the textbook selection changes.
    val expanded = remember(
        controller,
        controller.textbookScrollVersion,
        controller.selectedTextbookIndex
    ) { mutableStateOf(false) }
    // The list is read from the controller on each composition; the selected entry is matched by
    // controller.selectedCourseIndex.
    val courses = controller.courseOptions
    // The returned layout supplies the anchor modifier attached to the box below plus the popup's
    // offset, width and maximum height; it is recreated when the course count changes.
    val dropdownLayout = rememberDropdownPopupLayout(courses.size)
    // The anchor modifier goes on the outer box so the popup offset is measured from the whole
    // field.
    Box(modifier = modifier.then(dropdownLayout.anchorModifier)) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickableNoRippleNoDelay { expanded.value = !expanded.value }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // getOrNull with orEmpty shows a blank label instead of throwing when the index is out
            // of range, for example index -1 with three courses.
            Text(
                text = courses.getOrNull(controller.selectedCourseIndex)?.label.orEmpty(),
                modifier = Modifier.weight(1f),
                style = errPracticeTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = color_333,
                    lineHeight = 17.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The arrow icon follows expanded, pointing up while the popup is open.
            Image(
                painter = painterResource(
                    if (expanded.value) {
                        ShareUiRes.drawable.share_ui_ic_err_book_up_arrow
                    } else {
                        ShareUiRes.drawable.share_ui_ic_err_book_down_arrow
                    }
                ),
                contentDescription = "选择课程",
                modifier = Modifier.width(7.dp).height(4.5.dp)
            )
        }
        // The popup is composed only while expanded; focusable = true lets outside taps and back
        // reach onDismissRequest, which closes it.
        if (expanded.value) {
            Popup(
                alignment = Alignment.TopStart,
                offset = dropdownLayout.offset,
                onDismissRequest = { expanded.value = false },
                properties = PopupProperties(focusable = true)
            ) {
                // shadow comes before clip with clip = false so the shadow is not cut off;
                // heightIn caps the height and verticalScroll lets longer lists scroll inside that
                // cap.
                Column(
                    modifier = Modifier
                        .width(dropdownLayout.width)
                        .shadow(
                            elevation = 8.dp,
                            shape = RoundedCornerShape(12.dp),
                            clip = false
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .heightIn(max = dropdownLayout.maxHeight)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Items are built eagerly in a scrolling Column, not lazily, so every course
                    // row is composed at once.
                    courses.forEachIndexed { index, option ->
                        val selected = index == controller.selectedCourseIndex
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (selected) Color(0x33B2AEF2) else Color.White)
                                .clickableNoRippleNoDelay {
                                    // The popup is closed before the controller is told, so it
                                    // does not stay open while the selection is applied.
                                    expanded.value = false
                                    controller.onCourseSelected(index)
                                }
                                .height(49.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = option.label,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                                style = errPracticeTextStyle(
                                    controller = controller,
                                    fontSize = 12.sp,
                                    color = color_111,
                                    lineHeight = 15.sp
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one lazy list holding the Chinese mistake groups and then the math subsections, with a
 * centred status message drawn over it when loading, failed or empty.
 */
@Composable
private fun ErrPracticeContent(
    controller: ShareUiErrPracticeController,
    modifier: Modifier,
    onItemClick: (HighRateChineseSimpleDisplayItem) -> Unit
) {
    val listState = rememberLazyListState()
    // Holds the collapsed flag per section index; a new, empty map is made when
    // contentScrollVersion changes, so every section starts expanded again.
    val collapsedSections = remember(controller, controller.contentScrollVersion) {
        mutableStateMapOf<Int, Boolean>()
    }
    // toList makes a fresh list each composition, and remember keys compare by equality, so equal
    // contents reuse the cached groups.
    val displayGroups = controller.displayGroups.toList()
    val mathSections = controller.mathSections.toList()
    // Subsections from all math sections are flattened into one list, so the indices used in keys
    // and in the first and last checks count across sections, not within one.
    val subSectionEntities = remember(mathSections) {
        mathSections.flatMap { it.subSections }
    }
    // Jumps back to the top whenever the controller or contentScrollVersion changes.
    LaunchedEffect(controller, controller.contentScrollVersion) {
        listState.scrollToItem(0)
    }
    BoxWithConstraints(modifier = modifier.padding(horizontal = 16.dp)) {
        // maxWidth is already inside the 16dp side padding; for example 328dp gives (328 − 40 +
        // 10) / 68 = 4.38, so 4 columns, and very narrow widths still get 1.
        val columnCount = (((maxWidth - 40.dp + 10.dp) / 68.dp).toInt()).coerceAtLeast(1)
        // The tile layout is rebuilt only when the group contents or the column count change.
        val mistakeGroups = remember(displayGroups, columnCount) {
            buildErrPracticeListGroups(
                groups = displayGroups,
                tileColumns = columnCount
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            item(key = "topSpacer", contentType = "spacer") {
                Spacer(Modifier.height(14.dp))
            }
            // The toggle lambda flips a section: a missing or false entry becomes true and true
            // becomes false, so the first tap collapses an expanded section.
            errPracticeMistakeGroups(
                mistakeGroups,
                collapsedSections,
                { collapsedSections[it] = collapsedSections[it] != true },
                controller.mistakeStyle,
                controller::emitStrokeEvent,
                onItemClick
            )
            // Headers are added only for subsections with a non-blank title, and only the first
            // flattened subsection is shown with continuePractice set.
            if (subSectionEntities.isNotEmpty()) {
                subSectionEntities.forEachIndexed { subSectionIndex, subSection ->
                    if (subSection.title.isNotBlank()) {
                        item(
                            key = "math:$subSectionIndex:header",
                            contentType = "mathSectionHeader"
                        ) {
                            HighRateMathSubSectionHeaderRow(
                                controller = controller.mistakeStyle,
                                title = subSection.title,
                                count = subSection.count,
                                continuePractice = subSectionIndex == 0
                            )
                        }
                    }
                    val rows = subSection.rows
                    // Row keys are built from indices, unique across subsections but matched by
                    // position. With two subsections of three rows, row 0 of the first gets the
                    // leading space, rows 1 and 2 of each get a top divider, and only the last row
                    // of the first subsection gets a bottom divider.
                    itemsIndexed(
                        items = rows,
                        key = { index, _ -> "math:$subSectionIndex:row:$index" },
                        contentType = { _, _ -> "mathRow" }
                    ) { index, row ->
                        HighRateMathGroupRowWithSpacing(
                            row = row,
                            style = controller.mistakeStyle,
                            showsLeadingSpacing = subSectionIndex == 0 && index == 0,
                            showsTopDivider = index > 0,
                            showsBottomDivider = subSectionIndex < subSectionEntities.lastIndex &&
                                index == rows.lastIndex
                        )
                    }
                }
            }
            // The fixed top and bottom spacers keep their own keys, so they are never confused
            // with content items.
            item(key = "bottomSpacer", contentType = "spacer") {
                Spacer(Modifier.height(12.dp))
            }
        }
        // Priority is loading, then failure, then empty; for example, courses still loading while
        // mistakes have failed shows the loading text.
        val message = when {
            controller.isLoadingCourses || controller.isLoadingMistakes ->
                stringResource(Res_2.string.share_ui_plan_detail_loading)

            controller.isCourseLoadFailed || controller.isMistakeLoadFailed ->
                stringResource(Res_2.string.share_ui_plan_detail_retry)

            !controller.hasContent -> stringResource(ShareUiRes.string.share_ui_no_data)
            else -> null
        }
        if (message != null) {
            // Only the failure text is tappable; a course failure takes precedence and reloads the
            // initial data, otherwise only the mistakes are retried.
            val isLoadFailed = controller.isCourseLoadFailed || controller.isMistakeLoadFailed
            Text(
                text = message,
                modifier = Modifier.align(Alignment.Center).run {
                    if (isLoadFailed) {
                        clickableNoRipple {
                            if (controller.isCourseLoadFailed) {
                                controller.requestInitialData()
                            } else {
                                controller.retryMistakes()
                            }
                        }
                    } else {
                        this
                    }
                },
                style = errPracticeTextStyle(
                    controller = controller,
                    fontSize = 14.sp,
                    color = if (isLoadFailed) Color(0xFF9087F2) else color_333
                )
            )
        }
    }
}

/**
 * Wraps commonTextStyle with the controller's resolved font family; a null fontWeight and
 * Unspecified lineHeight are passed through as given.
 */
@Composable
internal fun errPracticeTextStyle(
    controller: ShareUiErrPracticeController,
    fontSize: TextUnit,
    color: Color,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified
): TextStyle {
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = controller.mistakeStyle.resolvedFontFamily,
        lineHeight = lineHeight
    )
}

/** One math question inside the white group card, with optional leading space and dividers. */
@Composable
private fun HighRateMathGroupRowWithSpacing(
    row: com.tortetra.zalretia.highrateerrandweak.HighRateMathQuestionRowDisplayItem,
    style: com.tortetra.zalretia.highrateerrandweak.HighRateMistakeStyle,
    showsLeadingSpacing: Boolean,
    showsTopDivider: Boolean,
    showsBottomDivider: Boolean,
) {
    // Every row has a white background and 20dp side padding, so rows stacked in the list form one
    // continuous white block, and the dividers are drawn in the page background colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 20.dp),
    ) {
        // Parts are drawn in order: optional leading space, top divider, the question content with
        // 12dp vertical padding, then the bottom divider.
        if (showsLeadingSpacing) Spacer(Modifier.height(10.dp))
        if (showsTopDivider) androidx.compose.material3.HorizontalDivider(thickness = 1.dp, color = color_bg)
        Box(modifier = Modifier.padding(vertical = 12.dp)) {
            com.tortetra.zalretia.highrateerrandweak.HighRateMathQuestionCardContent(style = style, item = row, isPlain = false)
        }
        if (showsBottomDivider) androidx.compose.material3.HorizontalDivider(thickness = 1.dp, color = color_bg)
    }
}
