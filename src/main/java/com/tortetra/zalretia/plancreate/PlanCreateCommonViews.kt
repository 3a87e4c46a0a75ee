/*
 * Builds the plan-creation screen's shared Compose pieces. These are a summary card with three
 * metrics, a selectable chip, an option group shown as a fixed-height grid of chips, and a
 * three-step progress indicator. Each piece receives a ShareUiPlanCreateController and hands it to
 * planCreateTextStyle for every text style; the option group also reads controller.category for
 * its title. Selection state is not kept here: PlanCreateOptionsGroup marks a chip selected when
 * its option id is in the caller's selectedOptionIds, and reports taps back through onOptionClick.
 * The caller must then pass an updated set for the chips to change.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_create_plan_brief_title
import zalretia.shareui.generated.resources.share_ui_create_plan_daily_question_count
import zalretia.shareui.generated.resources.share_ui_create_plan_day_unit
import zalretia.shareui.generated.resources.share_ui_create_plan_estimated_daily_time
import zalretia.shareui.generated.resources.share_ui_create_plan_expected_finish_date
import zalretia.shareui.generated.resources.share_ui_create_plan_minute_unit
import zalretia.shareui.generated.resources.share_ui_create_plan_multi_select
import zalretia.shareui.generated.resources.share_ui_create_plan_practice_count
import zalretia.shareui.generated.resources.share_ui_create_plan_selected
import zalretia.shareui.generated.resources.share_ui_create_plan_step_finish
import zalretia.shareui.generated.resources.share_ui_create_plan_step_range
import zalretia.shareui.generated.resources.share_ui_create_plan_step_strength
import zalretia.shareui.generated.resources.share_ui_create_plan_unselected

/**
 * Draws one metric column, with the value and its optional unit on one row and the label centered
 * below. All metrics share the same value colour and size, so the three columns in the brief panel
 * match.
 */
@Composable
private fun PlanCreateBriefMetric(
    controller: ShareUiPlanCreateController,
    value: String,
    unit: String,
    label: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Bottom alignment puts the small unit text level with the bottom of the larger 20sp value
        // instead of centering it beside the value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 20.sp,
                    color = Color(0xFF9087F2),
                    lineHeight = 24.sp,
                    weight = FontWeight.Bold
                )
            )
            // A blank unit (empty or whitespace) leaves out the unit Text. The daily question
            // metric passes "" to get a value with no unit.
            if (unit.isNotBlank()) {
                Text(
                    text = unit,
                    style = planCreateTextStyle(
                        controller = controller,
                        fontSize = 10.sp,
                        color = Color(0xFF666666),
                        lineHeight = 14.sp,
                        weight = FontWeight.Normal
                    )
                )
            }
        }
        Text(
            text = label,
            style = planCreateTextStyle(
                controller = controller,
                fontSize = 10.sp,
                color = Color(0xFF666666),
                lineHeight = 14.sp,
                weight = FontWeight.Normal
            )
        )
    }
}

/**
 * Draws the summary card: a 47dp header row with title and finish date, above a gradient row of
 * three equal metrics. The card height is fixed at 120dp, so the metric row gets what the header
 * leaves (120 − 47 = 73dp) through weight(1f).
 */
@Composable
fun PlanCreateBriefPanel(
    controller: ShareUiPlanCreateController,
    brief: ShareUiPlanCreateBrief,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    // Padding comes before background, so the 30dp top gap stays outside the tinted card rather
    // than being painted.
    Column(
        modifier = modifier
            .padding(top = 30.dp)
            .fillMaxWidth()
            .height(120.dp)
            .background(Color(0xFFF3F2FF), shape),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(47.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted title is measured after the date, so the date keeps its natural width.
            // A long title is ellipsized instead of pushing the date off the row.
            Text(
                text = stringResource(Res.string.share_ui_create_plan_brief_title),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = Color(0xFF9991F2),
                    lineHeight = 22.sp,
                    weight = FontWeight.Bold
                )
            )
            // expectedFinishDate is inserted as a format argument into the string resource. This
            // composable does no date formatting of its own.
            Text(
                text = stringResource(
                    Res.string.share_ui_create_plan_expected_finish_date,
                    brief.expectedFinishDate
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = Color(0xFF999999),
                    lineHeight = 17.sp,
                    weight = FontWeight.Normal
                )
            )
        }
        // clip(shape) runs before background so the gradient gets the same 8dp rounded corners as
        // the card. Without it, the gradient's square corners would show over the card's rounded
        // bottom.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFE1DEFF),
                            Color(0xFFF0EEFF)
                        )
                    )
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each metric has weight(1f), so the row splits into three equal columns whatever the
            // text lengths are.
            PlanCreateBriefMetric(
                controller = controller,
                value = brief.practiceDays.toString(),
                unit = stringResource(Res.string.share_ui_create_plan_day_unit),
                label = stringResource(Res.string.share_ui_create_plan_practice_count),
                modifier = Modifier.weight(1f)
            )
            // This value is already a display string from the brief, unlike the two Int fields
            // that are converted with toString.
            PlanCreateBriefMetric(
                controller = controller,
                value = brief.dailyQuestionCountText,
                unit = "",
                label = stringResource(Res.string.share_ui_create_plan_daily_question_count),
                modifier = Modifier.weight(1f)
            )
            PlanCreateBriefMetric(
                controller = controller,
                value = brief.estimatedDailyMinutes.toString(),
                unit = stringResource(Res.string.share_ui_create_plan_minute_unit),
                label = stringResource(Res.string.share_ui_create_plan_estimated_daily_time),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Draws a 31dp-tall chip whose fill, border and text colours follow selected. A blank
 * secondaryText gives a single centered label. Otherwise the primary text sits on the left and the
 * hint on the right. The 31dp height is also assumed by the grid height sum in
 * PlanCreateOptionsGroup.
 */
@Composable
fun PlanCreateDataItem(
    controller: ShareUiPlanCreateController,
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    secondaryText: String = "",
    showIcon: Boolean = false,
    onClick: () -> Unit = {}
) {
    val shape = RoundedCornerShape(8.dp)
    // The tap area covers the whole chip, background and border included. onClick defaults to a
    // no-op, so a chip built without a handler still draws but does nothing when tapped.
    Box(
        modifier = modifier
            .height(31.dp)
            .background(if (selected) Color(0x1A9991F2) else Color(0x1ADCDCDC), shape)
            .border(
                width = 1.dp, color = if (selected) Color(0xFF9991F2) else Color(0xFFDCDCDC), shape = shape
            )
            .clickableNoRipple(onClick)
    ) {
        // isBlank treats whitespace-only hints as absent, so they get the centered layout rather
        // than an empty right-hand text.
        if (secondaryText.isBlank()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = planCreateTextStyle(
                        controller = controller,
                        fontSize = 14.sp,
                        weight = FontWeight.Normal,
                        color = if (selected) Color(0xFF9991F2) else Color(0xFF464646),
                        lineHeight = 20.sp
                    )
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted primary text is measured after the hint, so the hint keeps its
                // width and the primary label is the one that gets ellipsized.
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = planCreateTextStyle(
                        controller = controller,
                        fontSize = 14.sp,
                        weight = FontWeight.Normal,
                        color = if (selected) Color(0xFF9991F2) else Color(0xFF464646),
                        lineHeight = 20.sp
                    )
                )
                Text(
                    text = secondaryText,
                    modifier = Modifier.padding(start = 8.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = planCreateTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        weight = FontWeight.Normal,
                        color = if (selected) Color(0xFF9087F2) else Color(0xFF666666),
                        lineHeight = 17.sp
                    )
                )
            }
        }
        // The marker is declared after the text, so it draws on top of it. It is anchored to the
        // chip's bottom-end corner through the outer Box's align scope. Its selected or unselected
        // image follows the same flag as the colours.
        if (showIcon) {
            Image(
                painter =
                    painterResource(
                        if (selected) Res.drawable.share_ui_create_plan_selected else Res.drawable.share_ui_create_plan_unselected
                    ),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .width(18.dp)
                        .height(10.dp)
            )
        }
    }
}

/**
 * Draws a titled option group. The header holds an accent bar, the group name and, for
 * multi-select groups, a hint label. Below it is a non-scrolling grid with one PlanCreateDataItem
 * per option. The group only reads selectedOptionIds and forwards taps, so whether a tap toggles
 * or replaces a selection is up to the caller.
 */
@Composable
fun PlanCreateOptionsGroup(
    controller: ShareUiPlanCreateController,
    group: ShareUiPlanCreateGroup,
    modifier: Modifier = Modifier,
    columns: Int = 2,
    selectedOptionIds: Set<String> = emptySet(),
    onOptionClick: (ShareUiPlanCreateGroupOption) -> Unit = {}
) {
    // Null options become an empty list, and a null isMultiple counts as single-select.
    val options = group.options.orEmpty()
    val isMultiple = group.isMultiple == true
    // Clamping to at least 1 keeps the ceiling division below from dividing by zero, and keeps
    // GridCells.Fixed from getting a non-positive count.
    val columnCount = columns.coerceAtLeast(1)
    // Ceiling division: 5 options in 2 columns gives (5 + 1) / 2 = 3 rows. The height then works
    // out to 31·3 + 9·2 = 111dp. The 31dp must match the chip height and the 9dp must match the
    // grid spacing, or the last row gets clipped or leaves a gap.
    val rows = if (options.isEmpty()) 0 else (options.size + columnCount - 1) / columnCount
    // The grid does not scroll, so its height is sized to hold every row.
    val gridHeight = if (rows == 0) 0.dp else 31.dp * rows + 9.dp * (rows - 1)
    Column(
        modifier = modifier.padding(horizontal = 35.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier =
                    Modifier
                        .width(4.dp)
                        .height(16.dp)
                        .background(Color(0xFF9991F2), RoundedCornerShape(2.dp))
            )
            Text(
                text = planCreateGroupName(group, controller.category),
                modifier = Modifier.padding(start = 8.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = Color(0xFF333333),
                    lineHeight = 22.sp,
                    weight = FontWeight.Bold
                )
            )
            if (isMultiple) {
                Text(
                    text = stringResource(Res.string.share_ui_create_plan_multi_select),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = planCreateTextStyle(
                        controller = controller,
                        fontSize = 16.sp,
                        color = Color(0xFF999999),
                        lineHeight = 22.sp,
                        weight = FontWeight.Normal
                    )
                )
            }
        }
        // With no options, only the header is drawn and the zero-height grid is skipped entirely.
        if (options.isNotEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier.fillMaxWidth().height(gridHeight),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                userScrollEnabled = false
            ) {
                // Option ids serve as lazy item keys and as the selection test, so ids must be
                // unique within a group. Duplicate keys make the lazy grid fail. The corner marker
                // is shown exactly when the group is multi-select.
                items(options, key = { it.id }) { option ->
                    PlanCreateDataItem(
                        controller = controller,
                        text = planCreateOptionName(group, option),
                        selected = option.id in selectedOptionIds,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { onOptionClick(option) },
                        secondaryText = planCreateOptionHint(option),
                        showIcon = isMultiple
                    )
                }
            }
        }
    }
}

/**
 * Draws a 20dp step circle, yellow when active and grey otherwise, with an 8dp white dot in the
 * middle.
 */
@Composable
private fun PlanCreateStepNode(active: Boolean) {
    Box(
        modifier = Modifier.size(20.dp).background(Color(if (active) 0xFFFFCC38 else 0xFFE0E4ED), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Box(modifier = Modifier.size(8.dp).background(Color.White, CircleShape))
    }
}

/**
 * Draws a three-step progress bar: a grey track, a yellow fill up to the current step, a node per
 * step and a label under each node.
 */
@Composable
fun PlanCreateStepTips(
    controller: ShareUiPlanCreateController,
    currentStep: ShareUiPlanCreateStep,
    modifier: Modifier = Modifier
) {
    val labels =
        listOf(
            stringResource(Res.string.share_ui_create_plan_step_range),
            stringResource(Res.string.share_ui_create_plan_step_strength),
            stringResource(Res.string.share_ui_create_plan_step_finish)
        )
    // currentStep.value is treated as 1-based and clamped into 0..2. A value of 2 gives index 1,
    // and out-of-range values such as 0 or 7 clamp to the first or last step.
    val selectedIndex = (currentStep.value - 1).coerceIn(0, labels.lastIndex)
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Each of the three equal-weight node cells is maxWidth/3 wide, so the first node's center
        // sits at maxWidth/6. Insetting both ends by that amount makes the track run from the
        // first node's center to the last node's center.
        val sideInset = maxWidth / 6
        // With a 360dp width, the inset is 60dp and the track is 240dp. At index 1 the fill is 240
        // · 1/2 = 120dp, ending at 180dp, which is the middle node's center. The lastIndex divisor
        // is 2 for the fixed three labels, so it is never zero.
        val progressWidth = (maxWidth - sideInset * 2) * (selectedIndex.toFloat() / labels.lastIndex)
        Column(modifier = Modifier.fillMaxWidth()) {
            // The Box stacks its children in declaration order: track, then fill, then nodes. The
            // nodes therefore draw over both bars.
            Box(modifier = Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier.padding(horizontal = sideInset).fillMaxWidth().height(8.dp)
                        .background(Color(0xFFE0E4ED))
                )
                // The fill is pinned to the start and offset by the same inset as the track, so
                // both start under the first node.
                Box(
                    modifier =
                        Modifier.align(Alignment.CenterStart).padding(start = sideInset).width(progressWidth)
                            .height(8.dp).background(Color(0xFFFFCC38))
                )
                Row(modifier = Modifier.fillMaxWidth()) {
                    labels.indices.forEach { index ->
                        Box(
                            modifier = Modifier.weight(1f).height(20.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Every node up to and including the current step is active, so
                            // earlier steps stay highlighted.
                            PlanCreateStepNode(index <= selectedIndex)
                        }
                    }
                }
            }
            // The labels use the same three weight(1f) cells as the nodes, so each label centers
            // under its node.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                labels.forEach { label ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            textAlign = TextAlign.Center,
                            style = planCreateTextStyle(
                                controller = controller,
                                fontSize = 12.sp,
                                color = Color(0xFF666666),
                                lineHeight = 17.sp
                            )
                        )
                    }
                }
            }
        }
    }
}
