/*
 * Renders a Material3 slider whose stops are evenly spaced values, one for each
 * CustomSeekBarPoint, with the point names laid out underneath. CustomSeekBar keeps the thumb
 * value in a remembered float state. The slider moves that value freely while dragging, and on
 * release it snaps to the nearest enabled point and reports that point through onValueChange. The
 * same state feeds SeekBarSliderContent, which draws the inactive and active track on a Canvas and
 * mirrors both for right-to-left layouts.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.tortetra.base.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.util.DensityUtil
import com.tortetra.ui.theme.DefaultTextColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun CustomSeekBar(
    modifier: Modifier = Modifier,
    trackHeight: Int = 20,
    data: List<CustomSeekBarPoint>,
    range: ClosedFloatingPointRange<Float> = 0f..100f,
    style: TextStyle = customTextStyle(
        color = DefaultTextColor,
        fontSize = 12.sp,
        lineHeight = 17.sp
    ),
    defaultValueIndex: Int = 0,
    onValueChange: (CustomSeekBarPoint) -> Unit
) {
    val sliderPosition = remember { mutableFloatStateOf(range.start) }
    // Value for each point, e.g. 5 points over 0..100 give interval 25 and [0, 25, 50, 75, 100];
    // one point gives [start], and empty data gives an empty list.
    val stepsList = remember(data.size, range) {
        val interval = (range.endInclusive - range.start) / (data.size - 1).coerceAtLeast(1)
        data.indices.map { range.start + (it * interval) }
    }
    val textMeasure = rememberTextMeasurer()
    val sliderWidth = remember { mutableFloatStateOf(0f) }
    val trackColor = Color(0xFFDFE5ED)
    val activeTrackColor = Color(0xFFA7A3F1)

    // Start on the requested point if it is enabled, otherwise on the first enabled one
    LaunchedEffect(data.toList(), defaultValueIndex, range) {
        // Falls back to the first enabled index; if none is enabled that is -1, getOrNull yields
        // null and the thumb sits at range.start.
        val effectiveIndex = data
            .getOrNull(defaultValueIndex)
            ?.takeIf { it.enabled }
            ?.let { defaultValueIndex }
            ?: data.indexOfFirst { it.enabled }
        sliderPosition.floatValue = stepsList.getOrNull(effectiveIndex) ?: range.start
    }

    Box(modifier = modifier){

        // Position is only written here and in the effect, so the drag value can lie between stops
        // until the finish callback snaps it.
        Slider(
            value = sliderPosition.floatValue,
            onValueChange = {
                sliderPosition.floatValue = it
            },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = data.any { it.enabled },
            valueRange = range ,
            steps = (data.size - 2).coerceAtLeast(0),
            onValueChangeFinished = {
                // Snap to the nearest enabled point
                val enabledIndexes = data.indices.filter { data[it].enabled }
                val nearest = enabledIndexes.minByOrNull {
                    // Distance in value units from the released position to each enabled stop; the
                    // smallest wins, the first on ties.
                    kotlin.math.abs(stepsList[it] - sliderPosition.floatValue)
                }
                if (nearest != null) {
                    // Snapping happens before the callback, and nothing is reported when no point
                    // is enabled.
                    sliderPosition.floatValue = stepsList[nearest]
                    onValueChange(data[nearest])
                }
            },
            thumb = {
                ComposableSingletonsCustomSeekBarKt.seekBarThumbContent(it)
            },
            track = {
                SeekBarSliderContent(
                    state = sliderPosition,
                    range = range,
                    height = 33.dp,
                    trackHeight = trackHeight,
                    stepsList = stepsList,
                    trackColor = trackColor,
                    activeTrackColor = activeTrackColor,
                    sliderPositions = it
                )
            }
        )
        // Label row sits below the slider; its measured width divided by the number of gaps,
        // converted from px to dp, is the spacing between labels, e.g. 800 px with 5 points gives
        // 200 px.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 40.dp, end = 8.dp)
                .onGloballyPositioned {coordinates ->
                    sliderWidth.floatValue = DensityUtil.px2dp(
                        coordinates.size.width.toFloat() / (data.size - 1).coerceAtLeast(1)
                    )
                }
        ){
            // sliderWidth stays 0 until the first layout pass reports a size, so labels appear
            // only after that.
            if (sliderWidth.floatValue > 0f){
                data.forEachIndexed { index, item ->
                    val padding = index * sliderWidth.floatValue
                    // Shifts each label left of its stop: the first starts at the left edge,
                    // middle labels are centered by half their text width, and the last is moved
                    // by its full width plus 9 before conversion so it ends near the right edge.
                    val divisionWidth = when (index) {
                        0 -> 0f
                        data.size - 1 -> DensityUtil.px2dp(textMeasure.measure(item.pointName,style).size.width.toFloat() + 9)
                        else -> DensityUtil.px2dp(textMeasure.measure(item.pointName,style).size.width / 2f)
                    }
                    // Disabled points stay visible but dimmed to 40 percent opacity.
                    Text(
                        text = item.pointName,
                        modifier = Modifier
                            .alpha(if (item.enabled) 1f else 0.4f)
                            .padding(start = (padding - divisionWidth).dp),
                        maxLines = 1,
                        style = style
                    )
                }
            }
        }
    }

}

@Composable
private fun SeekBarSliderContent(
    state: MutableFloatState,
    range: ClosedFloatingPointRange<Float>,
    height: Dp,
    trackHeight: Int,
    stepsList: List<Float>,
    trackColor: Color,
    activeTrackColor: Color,
    sliderPositions: SliderState
) {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Normalized thumb position, e.g. value 25 on 0..100 gives 0.25, clamped to 0..1.
    val progress = ((state.floatValue - range.start) / (range.endInclusive - range.start)).coerceIn(0f,1f)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
    ){
        val width = size.width
        val centery = center.y
        // Thumb x in pixels, e.g. width 400 and progress 0.25 give 100.
        val sliderValue = lerp(0f,width,progress)
        // Inactive track runs from the thumb to the far end; in right-to-left layout it runs from
        // 0 to width minus the thumb offset.
        drawLine(
            color = trackColor,
            start = Offset(
                x = if (isRtl) 0f else sliderValue,
                y = centery
            ),
            end = Offset(
                x = if (isRtl) width - sliderValue else width,
                y = centery
            ),
            strokeWidth = DensityUtil.dp2px(trackHeight.toFloat()),
            cap = StrokeCap.Round
        )

        // Index of the first stop above the current value, or -1 when the value is at or past the
        // last stop.
        val selectedIndex = stepsList.indexOfFirst {
            it > state.floatValue
        }
        // When that index is 1, both ends are 0, giving a zero-length line; otherwise the active
        // line runs from 3 px to 3 px short of the thumb.
        val progress = if (selectedIndex == 1) 0f else 3f
        val progressEnd = if (selectedIndex == 1) 0f else sliderValue - 3f

        drawLine(
            color = activeTrackColor,
            start = Offset(
                x = if (isRtl) width - progress else progress,
                y = centery
            ),
            end = Offset(
                x = if (isRtl) width - progressEnd else progressEnd,
                y = centery
            ),
            strokeWidth = DensityUtil.dp2px(trackHeight.toFloat()),
            cap = StrokeCap.Round
        )

    }

}

/**
 * Linear interpolation with no clamping: fraction 0 returns start, 1 returns stop, and 0.25
 * between 0 and 400 returns 100.
 */
fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return (1 - fraction) * start + fraction * stop
}
