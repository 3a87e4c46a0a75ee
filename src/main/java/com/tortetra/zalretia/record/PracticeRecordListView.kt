/*
 * Builds the practice record list screen in Compose from the state held by a
 * ShareUiPracticeRecordListController. PracticeRecordListView stacks a gradient backdrop, a top
 * bar, an optional subject filter row, an optional date range row and a SwipeRefresh list of
 * date-group cards, each of which renders its session cards. Every value shown is read from the
 * controller, and every tap, refresh, page load or date pick is passed back to one of its methods.
 * The view itself only remembers the list scroll state and the two date picker launchers. All text
 * goes through practiceRecordTextStyle, which picks up the controller's resolvedFontFamily, and
 * subject badge colors come from subjectStyle.
 */
package com.tortetra.zalretia.record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.base.widgets.SwipeRefresh
import com.tortetra.zalretia.record.internal.rememberPracticeRecordDatePickerLauncher
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_arrow_right_gray
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_record_selected
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_plan_detail_loading
import zalretia.shareui.generated.resources.share_ui_plan_detail_retry
import zalretia.shareui.generated.resources.share_ui_practice_record_title

/**
 * Root of the screen. It reads loading flags, filters and displayGroups straight from the
 * controller, so the screen recomposes whenever the controller's observable state changes.
 */
@Composable
fun PracticeRecordListView(
    controller: ShareUiPracticeRecordListController,
    modifier: Modifier = Modifier,
) {
    // The scroll state is hoisted here rather than left inside SwipeRefresh, so that the effect
    // below can move the list back to its first item.
    val listState = rememberLazyListState()
    // The effect is keyed by scrollToTopVersion, so each change of the counter restarts it and
    // scrolls once. For example, a change from 1 to 2 jumps to item 0. The check for a value above
    // zero skips the scroll on first composition, when the counter is still 0.
    LaunchedEffect(controller.scrollToTopVersion) {
        if (controller.scrollToTopVersion > 0) {
            listState.scrollToItem(0)
        }
    }
    // A blank specifiedDate (empty or whitespace only) means no single day is pinned, so the start
    // and end range pickers are shown. This flag also sets the list's top content padding to 15dp
    // instead of 12dp.
    val showDateRangeFilter = controller.specifiedDate.isBlank()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color_bg),
    ) {
        // Drawn before the Column inside the same Box, so this 244dp gradient band sits behind the
        // top bar and filter rows. It fades from its tint into color_bg, which makes it blend into
        // the page background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(244.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x669991F2), color_bg),
                    ),
                ),
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PracticeRecordTopBar(controller = controller)

            // When the controller reports a fixed filter, the subject chips are left out entirely,
            // so the user cannot change the subject selection.
            if (!controller.hasFixedFilter) {
                PracticeRecordFilterRow(controller = controller)
            }
            if (showDateRangeFilter) {
                PracticeRecordDateRangeFilterRow(controller = controller)
            }

            // weight(1f) gives the list whatever height remains below the top bar and filter rows.
            // The state overlays below are aligned inside this same Box.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                // The enabled lambda turns off pull-to-refresh during the first load. The
                // refreshing and loading flags drive the indicators, and hasNext tells the list
                // whether reaching the end should call loadMore for another page. Each entry of
                // displayGroups becomes one date card.
                SwipeRefresh(
                    enabled = { !controller.isInitialLoading },
                    refreshing = controller.isRefreshing,
                    loading = controller.isLoadingMore,
                    hasMore = controller.hasNext,
                    onRefresh = controller::refresh,
                    onLoad = controller::loadMore,
                    modifier = Modifier
                        .padding(
                            start = 16.dp,
                            top = 8.dp,
                            end = 16.dp,
                        )
                        .fillMaxSize(),
                    containerModifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        top = if (showDateRangeFilter) 15.dp else 12.dp,
                        bottom = 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    data = controller.displayGroups,
                ) { _, item ->
                    PracticeRecordDateCard(
                        controller = controller,
                        ui = item,
                    )
                }

                // The overlays only appear while displayGroups is empty, and they are checked in
                // order: loading first, then failure, then no data. A failed first load that still
                // has groups on screen keeps showing the list and no retry text. With no groups,
                // not loading and not failed, the no-data text is shown.
                if (controller.isInitialLoading && controller.displayGroups.isEmpty()) {
                    PracticeRecordStateText(
                        controller = controller,
                        text = stringResource(Res_2.string.share_ui_plan_detail_loading),
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else if (controller.isInitialLoadFailed && controller.displayGroups.isEmpty()) {
                    // The retry label is the only clickable overlay. Tapping it calls
                    // requestInitialData, and it is drawn in the accent color and in bold so it
                    // stands out as an action.
                    PracticeRecordStateText(
                        controller = controller,
                        text = stringResource(Res_2.string.share_ui_plan_detail_retry),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .clickableNoRipple(controller::requestInitialData),
                        color = Color(0xFF9087F2),
                        fontWeight = FontWeight.Bold,
                    )
                } else if (controller.displayGroups.isEmpty()) {
                    PracticeRecordStateText(
                        controller = controller,
                        text = stringResource(Res.string.share_ui_no_data),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
    }
}

/**
 * The bar is 44dp tall and sits below the status bar inset. The back target is a full-height box
 * 44dp wide, so the tap area is much larger than the 20dp icon, and it calls onBackClick. The
 * title is centered over the whole width, not the space left after the back button.
 */
@Composable
private fun PracticeRecordTopBar(
    controller: ShareUiPracticeRecordListController,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(44.dp),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(44.dp)
                .fillMaxHeight()
                .clickableNoRipple(controller::onBackClick),
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(20.dp),
                colorFilter = ColorFilter.tint(color_333),
            )
        }

        Text(
            text = stringResource(Res_2.string.share_ui_practice_record_title),
            modifier = Modifier.align(Alignment.Center),
            style = controller.practiceRecordTextStyle(
                fontSize = 18.sp,
                color = color_111,
                lineHeight = 25.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

@Composable
private fun PracticeRecordFilterRow(
    controller: ShareUiPracticeRecordListController,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chips are drawn in the order given by PracticeRecordSubjectFilter.ordered. Each chip is
        // marked selected when its subjectId is in controller.selectedSubjects, so several chips
        // can be selected at once. A 10dp spacer goes between neighbours but not after the last
        // chip: with n filters there are n - 1 spacers.
        PracticeRecordSubjectFilter.ordered.forEachIndexed { index, filter ->
            PracticeRecordFilterItem(
                controller = controller,
                filter = filter,
                selected = filter.subjectId in controller.selectedSubjects,
            )
            if (index != PracticeRecordSubjectFilter.ordered.lastIndex) {
                Spacer(Modifier.width(10.dp))
            }
        }
    }
}

@Composable
private fun PracticeRecordDateRangeFilterRow(
    controller: ShareUiPracticeRecordListController,
) {
    // Each launcher is remembered separately and is bound to its own controller callback, so a
    // date picked from the start selector goes only to onStartDateSelected and one from the end
    // selector goes only to onEndDateSelected.
    val launchStartDatePicker = rememberPracticeRecordDatePickerLauncher(
        onDateSelected = controller::onStartDateSelected,
    )
    val launchEndDatePicker = rememberPracticeRecordDatePickerLauncher(
        onDateSelected = controller::onEndDateSelected,
    )

    Row(
        modifier = Modifier
            .padding(
                start = 16.dp,
                top = 15.dp,
                end = 16.dp,
            )
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "日期范围",
            style = controller.practiceRecordTextStyle(
                fontSize = 12.sp,
                color = color_333,
                lineHeight = 17.sp,
            ),
        )
        Spacer(Modifier.width(10.dp))
        // The click passes the current startDate to the launcher when the picker opens. Both
        // selectors take weight(1f), so they split the width left over after the labels, spacers
        // and button.
        PracticeRecordDateSelector(
            controller = controller,
            value = controller.startDate,
            placeholder = "开始日期",
            modifier = Modifier.height(32.dp).weight(1f),
            onClick = { launchStartDatePicker(controller.startDate) },
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "至",
            style = controller.practiceRecordTextStyle(
                fontSize = 12.sp,
                color = color_333,
                lineHeight = 17.sp,
            ),
        )
        Spacer(Modifier.width(10.dp))
        PracticeRecordDateSelector(
            controller = controller,
            value = controller.endDate,
            placeholder = "结束日期",
            modifier = Modifier.height(32.dp).weight(1f),
            onClick = { launchEndDatePicker(controller.endDate) },
        )
        Spacer(Modifier.width(10.dp))
        // Choosing dates only calls the two selection callbacks. submitDateRangeFilter is called
        // only when this button is tapped, with no ripple and no click delay.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFAEA8F9))
                .clickableNoRippleNoDelay(controller::submitDateRangeFilter)
                .padding(horizontal = 13.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "确定",
                style = controller.practiceRecordTextStyle(
                    fontSize = 12.sp,
                    color = Color.White,
                    lineHeight = 17.sp,
                ),
                maxLines = 1,
            )
        }
    }
}

/**
 * Renders one tappable date field. A blank value falls back to the placeholder in a lighter gray.
 * Giving the text weight(1f) pushes the down arrow to the end, and a long value is cut to one line
 * with an ellipsis.
 */
@Composable
private fun PracticeRecordDateSelector(
    controller: ShareUiPracticeRecordListController,
    value: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val hasValue = value.isNotBlank()
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickableNoRippleNoDelay(onClick),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (hasValue) value else placeholder,
                modifier = Modifier.weight(1f),
                style = controller.practiceRecordTextStyle(
                    fontSize = 12.sp,
                    color = if (hasValue) color_333 else Color(0xFFB1B1B1),
                    lineHeight = 17.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_err_book_down_arrow),
                contentDescription = null,
                modifier = Modifier
                    .width(7.dp)
                    .height(4.5.dp),
            )
        }
    }
}

/**
 * Draws one subject chip with a fixed 80 by 32dp size, so all chips in the row are the same width.
 * A tap passes the chip's subjectId to onSubjectClick. A selected chip switches to the filled
 * background with white text and adds the check mark image in its bottom end corner.
 */
@Composable
private fun PracticeRecordFilterItem(
    controller: ShareUiPracticeRecordListController,
    filter: PracticeRecordSubjectFilter,
    selected: Boolean,
) {
    Box(
        modifier = Modifier
            .size(
                width = 80.dp,
                height = 32.dp,
            )
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color(0xFFAEA8F9) else Color.White)
            .clickableNoRipple { controller.onSubjectClick(filter.subjectId) },
    ) {
        Text(
            text = filter.label,
            modifier = Modifier.align(Alignment.Center),
            style = controller.practiceRecordTextStyle(
                fontSize = 14.sp,
                color = if (selected) Color.White else Color(0xFF454546),
            ),
        )

        if (selected) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_record_selected),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(width = 18.dp, height = 10.dp),
            )
        }
    }
}

/**
 * One card per date group: an accent bar and dateLabel as the header, then a session card for
 * every record in ui.records. The records are laid out in a plain Column rather than a lazy list,
 * so all sessions of a group are composed together when the card appears.
 */
@Composable
private fun PracticeRecordDateCard(
    controller: ShareUiPracticeRecordListController,
    ui: PracticeRecordDateGroupUi,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(bottom = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(width = 3.dp, height = 15.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(Color(0xFF9D94F4)),
            )
            Text(
                text = ui.dateLabel,
                modifier = Modifier.padding(start = 6.dp),
                style = controller.practiceRecordTextStyle(
                    fontSize = 16.sp,
                    color = color_111,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ui.records.forEach { record ->
                PracticeRecordSessionCard(
                    controller = controller,
                    ui = record,
                )
            }
        }
    }
}

@Composable
private fun PracticeRecordSessionCard(
    controller: ShareUiPracticeRecordListController,
    ui: PracticeRecordItemUi,
) {
    // The subject is looked up by id first and by name only if that fails, so a record with an
    // unknown id but a known name still gets its colors. If neither matches, filter is null and
    // subjectStyle returns the gray fallback pair.
    val filter = PracticeRecordSubjectFilter.fromSubjectId(ui.subjectId)
        ?: PracticeRecordSubjectFilter.fromSubjectName(ui.subjectName)
    val style = filter.subjectStyle()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(color_bg)
            .clickableNoRipple {
                // The whole card is the tap target. It hands both the session id and the subject
                // id to the controller, which decides what to open.
                controller.onSessionClick(
                    sessionId = ui.sessionId,
                    subject = ui.subjectId,
                )
            },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = ui.time,
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 6.dp,
                ),
                style = controller.practiceRecordTextStyle(
                    fontSize = 12.sp,
                    color = color_666,
                    lineHeight = 17.sp,
                ),
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 10.dp,
                        end = 16.dp,
                        bottom = 20.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = ui.sessionTypeName,
                    modifier = Modifier.weight(1f),
                    style = controller.practiceRecordTextStyle(
                        fontSize = 18.sp,
                        color = color_111,
                        lineHeight = 25.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // Builds a score such as correctCount 7 and totalCount 10 into "7/10". The 7 is in
                // the green span, and "/10" uses the bold color_111 base style.
                Text(
                    text = buildAnnotatedString {
                        append(
                            text = ui.correctCount.toString(),
                            style = SpanStyle(color = Color(0xFF61C231)),
                        )
                        append("/${ui.totalCount}")
                    },
                    style = controller.practiceRecordTextStyle(
                        fontSize = 18.sp,
                        color = color_111,
                        lineHeight = 25.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )

                Box(
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(Res.drawable.share_ui_ic_arrow_right_gray),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }

        // This badge is the second child of the outer Box, so it is drawn on top of the Column at
        // the card's top end corner. Its label uses subjectName unless that is blank, then the
        // resolved filter's label, and then the fixed fallback text when no filter matched.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .clip(RoundedCornerShape(4.dp))
                .background(style.backgroundColor)
                .padding(
                    horizontal = 8.dp,
                    vertical = 4.dp,
                ),
        ) {
            Text(
                text = ui.subjectName.ifBlank { filter?.label ?: "未知科目" },
                style = controller.practiceRecordTextStyle(
                    fontSize = 12.sp,
                    color = style.textColor,
                    lineHeight = 17.sp,
                ),
            )
        }
    }
}

/**
 * Shared text for the centered loading, retry and empty overlays. The color defaults to color_666
 * and the weight to the style default unless the caller overrides them, as the retry text does.
 */
@Composable
private fun PracticeRecordStateText(
    controller: ShareUiPracticeRecordListController,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = color_666,
    fontWeight: FontWeight? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = controller.practiceRecordTextStyle(
            fontSize = 14.sp,
            color = color,
            lineHeight = 20.sp,
            fontWeight = fontWeight,
        ),
    )
}

// Appends text wrapped in the given span style.
private fun AnnotatedString.Builder.append(text: String, style: SpanStyle) {
    // pushStyle and pop must stay paired. Without the pop, anything appended later to the same
    // builder, such as the "/total" part of the score, would also take the span's color.
    pushStyle(style)
    append(text)
    pop()
}

/**
 * Declared as an extension on the controller so every text on this screen shares the controller's
 * resolvedFontFamily. Passing useDefaultFontFamily = true swaps in FontFamily.Default. The other
 * arguments go straight to commonTextStyle, and the line height stays unspecified unless one is
 * given.
 */
@Composable
private fun ShareUiPracticeRecordListController.practiceRecordTextStyle(
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    useDefaultFontFamily: Boolean = false,
): TextStyle = commonTextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    lineHeight = lineHeight,
    fontFamily = when {
        useDefaultFontFamily -> FontFamily.Default
        else -> resolvedFontFamily
    },
)

/**
 * The receiver is nullable so that records whose subject could not be resolved still get a style.
 * Each known subject maps to its own pair of text and background colors.
 */
private fun PracticeRecordSubjectFilter?.subjectStyle(): PracticeRecordSubjectStyle = when (this) {
    PracticeRecordSubjectFilter.English -> PracticeRecordSubjectStyle(
        textColor = Color(0xFFAFA3FB),
        backgroundColor = Color(0xFFEAE3FF),
    )

    PracticeRecordSubjectFilter.Math -> PracticeRecordSubjectStyle(
        textColor = Color(0xFF85CCFF),
        backgroundColor = Color(0xFFE0F2FF),
    )

    PracticeRecordSubjectFilter.Chinese -> PracticeRecordSubjectStyle(
        textColor = Color(0xFFFF9552),
        backgroundColor = Color(0xFFFFEADC),
    )

    // Used when neither the subject id nor the subject name matched, giving a neutral gray badge.
    null -> PracticeRecordSubjectStyle(
        textColor = Color(0xFF999999),
        backgroundColor = Color(0xFFF0F0F0),
    )
}
