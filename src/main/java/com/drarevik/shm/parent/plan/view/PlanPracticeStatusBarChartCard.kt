/*
 * Draws a card with a horizontal bar chart of three practice-status counts and a colour legend
 * below it. The top composable builds an integer x-axis from the total count and three clamped
 * items, and passes them to the chart and legend composables. The chart stacks three layers in one
 * fixed-height Box: a Canvas with vertical grid lines, a column of animated bars, and a row of
 * axis numbers placed by a custom MeasurePolicy. The grid, the bars and the axis labels all use
 * the same left inset (the status-label column) and right inset (the reserved count-text width),
 * so full-scale bars, grid lines and axis numbers line up.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.cardBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.primaryTextColor
import kotlin.math.ceil

@Composable
fun PlanPracticeStatusBarChartCard(
    data: PlanPracticeStatusChartData,
    modifier: Modifier = Modifier,
    title: String? = null,
    pendingLabel: String = "待练习",
    practicingLabel: String = "练习中",
    completedLabel: String = "已完成",
    pendingLegend: String = "待练习：知识点尚未练习",
    practicingLegend: String = "练习中：知识点未达到规定练习次数",
    completedLegend: String = "已完成：知识点练习完成",
    pendingColor: Color = Color(0xFFC5CCD8),
    practicingColor: Color = Color(0xFFFDB55D),
    completedColor: Color = Color(0xFF85D64E),
    titleColor: Color = Color(0xFF9991F2),
    chartBackground: Color = Color(0xFFF6F7FB),
) {
    // A negative total is treated as zero.
    val maxX = data.totalCount.coerceAtLeast(0)
    // The step is the total split into AXIS_SEGMENTS parts and rounded up. For example, a total of
    // 12 gives 12 / 5 = 2.4, which rounds up to 3, so the axis is 0, 3, 6, 9, 12, 15. A total of 0
    // uses step 1, so the axis becomes 0..5 instead of six zeros.
    val step = if (maxX == 0) {
        1
    } else {
        ceil(maxX / AXIS_SEGMENTS.toFloat()).toInt().coerceAtLeast(1)
    }
    // There are always AXIS_SEGMENTS + 1 values, with one grid line and one axis label per value.
    val axisValues = List(AXIS_SEGMENTS + 1) { index -> index * step }
    // The last axis value is the value that fills the whole bar track, and it is never below 1, so
    // the division for bar width never divides by zero. With the axis above, a count of 12 fills
    // 12 / 15 = 80% of the track.
    val maxValue = axisValues.last().coerceAtLeast(1)
    // Items are in a fixed order (pending, practicing, completed), which sets both the bar order
    // and the legend order. Negative counts are clamped to 0. The counts are not checked against
    // totalCount, and a count above maxValue is capped at full width later.
    val items = listOf(
        PlanPracticeStatusBarItem(pendingLabel, pendingLegend, data.pendingCount.coerceAtLeast(0), pendingColor),
        PlanPracticeStatusBarItem(practicingLabel, practicingLegend, data.practicingCount.coerceAtLeast(0), practicingColor),
        PlanPracticeStatusBarItem(completedLabel, completedLegend, data.completedCount.coerceAtLeast(0), completedColor),
    )

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(cardBackgroundColor())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null or blank title hides the title row and also removes the 14dp gap above the chart
        // block.
        val cardTitle = title?.takeIf { it.isNotBlank() }
        if (cardTitle != null) {
            PlanPracticeStatusCardTitle(title = cardTitle, titleColor = titleColor)
        }
        // 把状态条形图包进浅底块
        Box(
            modifier = Modifier
                .padding(top = if (cardTitle != null) 14.dp else 0.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(chartBackground)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PlanPracticeStatusBarChart(
                    items = items,
                    axisValues = axisValues,
                    maxValue = maxValue,
                )
                PlanPracticeStatusLegend(items = items)
            }
        }
    }
}
// 常量
const val AXIS_SEGMENTS = 5
/**
 * The bar-growth animation length in milliseconds, passed to tween.
 */
const val ANIMATION_DURATION = 400

// 图表标签文字样式
@Composable
private fun chartTextStyle(color: Color) = customTextStyle(
    color = color,
    fontSize = 10.sp,
)
/**
 * Shows the card heading as a 4x16dp accent bar in titleColor, followed by the bold title text.
 */
@Composable
private fun PlanPracticeStatusCardTitle(
    title: String,
    titleColor: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(
            modifier = Modifier
                .size(width = 4.dp, height = 16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(titleColor),
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 8.dp),
            style = customTextStyle(
                color = primaryTextColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
            ),
        )
    }
}

/**
 * Draws the grid, bars and axis inside a Box that is 137dp high. The grid takes the top 115dp, and
 * the axis labels are placed below it.
 */
@Composable
private fun PlanPracticeStatusBarChart(
    items: List<PlanPracticeStatusBarItem>,
    axisValues: List<Int>,
    maxValue: Int,
) {
    val labelSpacing = 4.dp
    val minValueLabelWidth = 14.dp
    // This width is used for the status-label column and also as the left inset of the grid lines
    // and the axis labels.
    val labelWidth = 43.dp
    val barHeight = 12.dp
    val gridHeight = 115.dp

    val labelTextStyle = chartTextStyle(Color(0xFF878789))
    val measurer = rememberTextMeasurer()

    val density = LocalDensity.current
    // Measures each count as text in the label style and keeps the widest width in pixels. Adding
    // labelSpacing and enforcing at least 14dp gives the right-side space reserved for the count
    // after each bar. For example, a 20px-wide number at density 2 gives 10dp + 4dp = 14dp.
    val maxValueTextWidthPx =
        items.maxOfOrNull { measurer.measure(AnnotatedString(it.value.toString()), labelTextStyle).size.width } ?: 0
    val valueLabelsWidth = with(density) {
        (maxValueTextWidthPx.toDp() + labelSpacing).coerceAtLeast(minValueLabelWidth)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(137.dp),
        contentAlignment = Alignment.Center
    ) {
        // 画纵向网格线
        Canvas(modifier = Modifier.fillMaxSize()) {
            val startPx = labelWidth.toPx()
            val endPx = valueLabelsWidth.toPx()
            val heightPx = gridHeight.toPx()
            // This is the drawable track between the two insets. Its width equals the largest
            // possible bar width, so a full bar ends on the last grid line.
            val width = (size.width - startPx - endPx).coerceAtLeast(0f)
            // Six axis values give five equal gaps. With a single value the step is zero, so only
            // one line is drawn at the left inset.
            val step = if (axisValues.size > 1) width / (axisValues.size - 1) else 0f
            axisValues.forEachIndexed { index, _ ->
                val x = startPx + step * index
                drawLine(
                    color = if (index == 0) Color(0x80000000) else Color(0x26000000),
                    start = Offset(x = x, y = 0f),
                    end = Offset(x = x, y = heightPx),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }

        // The bar rows share the 115dp grid height, minus 5dp padding at top and bottom. Each row
        // has weight 1f, so the three rows split 105dp into 35dp each.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight)
                .padding(top = 5.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 各状态条
            items.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val itemLabelStyle = chartTextStyle(Color(0x73000000))
                    Text(modifier = Modifier.width(labelWidth), text = item.label, style = itemLabelStyle)
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The value is converted to a fraction of the axis maximum. For example,
                        // 12 / 15 = 0.8. Coercion keeps an oversized count from drawing past the
                        // track.
                        val rawPercent = item.value.toFloat() / maxValue.toFloat()
                        val percent = rawPercent.coerceIn(0f, 1f)
                        // When the data changes, the fraction animates from its previous value to
                        // the new one. The label string only names the animation for tooling.
                        val progress by animateFloatAsState(
                            targetValue = percent,
                            animationSpec = tween(durationMillis = ANIMATION_DURATION),
                            label = "PlanPracticeStatusBar_${item.label}"
                        )
                        // maxWidth here is the card width minus labelWidth. Subtracting the
                        // reserved count width gives the same track width the Canvas uses, so the
                        // bar ends at the grid position for its value.
                        val barWidth = (maxWidth - valueLabelsWidth)
                            .coerceAtLeast(0.dp) * progress
                        Row(
                            modifier = Modifier.fillMaxHeight(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Spacer(
                                modifier = Modifier
                                    .width(barWidth)
                                    .height(barHeight)
                                    .background(item.color)
                            )
                            // The count sits 4dp after the bar end. This is the same spacing that
                            // was included in valueLabelsWidth, so the text fits in the reserved
                            // space when the bar is full.
                            Spacer(modifier = Modifier.width(labelSpacing))
                            // 状态数量
                            Text(
                                text = item.value.toString(),
                                style = labelTextStyle,
                            )
                        }
                    }
                }
            }
        }
        // The axis numbers are offset 123dp from the top, which places them just below the 115dp
        // grid and inside the 137dp box.
        PlanPracticeStatusAxisLabels(
            axisValues = axisValues,
            startPadding = labelWidth,
            endPadding = valueLabelsWidth,
            modifier = Modifier
                .padding(top = 123.dp)
                .fillMaxWidth()
        )
    }
}

/**
 * Shows one row per item, in item order, with an 8dp colour swatch followed by the item's legend
 * text.
 */
@Composable
private fun PlanPracticeStatusLegend(items: List<PlanPracticeStatusBarItem>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        items.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 状态颜色
                Spacer(
                    modifier = Modifier
                        .size(8.dp)
                        .background(item.color)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // 对应状态
                Text(
                    text = item.legend,
                    style = chartTextStyle(Color(0xFF8C8C8C))
                )
            }
        }
    }
}

@Composable
private fun PlanPracticeStatusAxisLabels(
    axisValues: List<Int>,
    startPadding: Dp,
    endPadding: Dp,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The policy is rebuilt only when the insets or the density change. The number of labels comes
    // from the measurables at measure time.
    val measurePolicy = remember(startPadding, density, endPadding) {
        MeasurePolicy { measurables, constraints ->
            val startPaddingPx = with(density) { startPadding.roundToPx() }
            val endPaddingPx = with(density) { endPadding.roundToPx() }
            // This uses the same track-width and gap calculation as the Canvas, but with rounded
            // pixel insets, so each label's centre matches a grid line to within a pixel.
            val chartWidth = (constraints.maxWidth - startPaddingPx - endPaddingPx).coerceAtLeast(0)
            val spacing = if (measurables.size > 1) {
                chartWidth.toFloat() / (measurables.size - 1)
            } else {
                0f
            }
            // Minimum constraints are dropped so each label is measured at its natural width
            // instead of being stretched.
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            // The row is as tall as its tallest label, or zero height when there are no labels.
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                placeables.forEachIndexed { index, placeable ->
                    val centerX = startPaddingPx + spacing * index
                    // Centres the label on its tick, then clamps it inside the row so the first
                    // and last labels cannot spill past the edges. For example, a centre at x = 86
                    // with a 10px label gives left = 81.
                    val left = (centerX - placeable.width / 2f)
                        .toInt()
                        .coerceIn(0, (constraints.maxWidth - placeable.width).coerceAtLeast(0))
                    // placeRelative mirrors the position in right-to-left layouts.
                    placeable.placeRelative(left, 0)
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            axisValues.forEach { value ->
                val labelTextStyle = chartTextStyle(Color(0x73000000))
                // There is one Text per axis value, emitted in order, because the measure policy
                // places children by index to match the tick positions.
                Text(
                    text = value.toString(),
                    style = labelTextStyle,
                    textAlign = TextAlign.Center,
                )
            }
        }
    )
}
