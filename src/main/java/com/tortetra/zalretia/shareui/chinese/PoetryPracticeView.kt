/*
 * Renders a fill-in-the-blanks poetry exercise in Compose. Each input line is parsed into
 * dash-separated segments of character slots plus a trailing punctuation suffix. Segments are
 * numbered with one flat index across all lines, and that index is the key for selection,
 * wrongIndices, inputChars, clicks and the bring-into-view requesters. Layout measures widths in
 * pixels, shrinks character width and spacing uniformly when the widest single unit overflows, and
 * then greedily wraps each line into visual rows. PoetrySegment draws the slots with typed or
 * answer text under an animated underline, while TrailingSlots draws the fixed punctuation.
 */
package com.tortetra.zalretia.shareui.chinese

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.shareUiLog
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_error
import com.tortetra.zalretia.base.ui.color_primary

import kotlin.math.max

/**
 * Multiplies the font size to give both the slot height and a fallback line height; for example,
 * 26sp gives 31.2.
 */
private const val SAFE_LINE_HEIGHT_FACTOR = 1.2f

/**
 * Selection is controlled when onSelect is non-null: selectedIndex is shown and clicks are only
 * forwarded. Otherwise an internal index is kept. Each inputChars entry belongs to the segment
 * with the same flat index, and its characters fill that segment's input slots in order.
 */
@Composable
fun PoetryPracticeView(
    modifier: Modifier = Modifier,
    lines: List<String>,
    style: TextStyle = commonTextStyle(
        color = color_111,
        fontSize = 26.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
        textAlign = TextAlign.Center,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both
        )
    ),
    underlineColor: Color = Color(0xFFE0E4ED),
    selectedColor: Color = color_primary,
    underlineThickness: Dp = 2.dp,
    lineSpacing: Dp = 16.dp,
    charSpacing: Dp = 10.dp,
    underlineGap: Dp = 4.dp,
    underlinePadding: Dp = 6.dp,
    underlineExtension: Dp = 4.dp,
    underlineSpace: Dp = 4.dp,
    punctWidthFactor: Float = 0.45f,
    showAnswer: Boolean = false,
    debugLog: Boolean = false,
    onDebugEvent: ((String) -> Unit)? = null,

    inputChars: List<String> = emptyList(),
    selectedIndex: Int = 0,
    wrongIndices: Set<Int> = emptySet(),
    wrongColor: Color = color_error,
    clickable: Boolean = true,
    onSelect: ((Int) -> Unit)? = null
) {
    // Lines are reparsed only when the line list or the punctuation width factor changes.
    val slotsByLine = remember(punctWidthFactor, lines) { parsePoetryLines(lines, punctWidthFactor) }
    // A segment's position in this list is its flat index, equal to its line's flatStartIndex plus
    // its index within the line.
    val segments = remember(slotsByLine) { slotsByLine.flatMap { it.segments } }
    // There is one requester per flat segment. It is keyed on the count alone, so the requesters
    // are reused when the text changes but the segment count does not.
    val segmentRequesters = remember(segments.size) { List(segments.size) { BringIntoViewRequester() } }
    // The internal selection resets to the first segment whenever the parsed lines change.
    var internalSelectedIndex by remember(slotsByLine) { mutableStateOf(0) }

    // 外部接管选中时使用 selectedIndex，否则使用内部状态
    val effectiveSelectedIndex = if (onSelect != null) selectedIndex else internalSelectedIndex
    // The selection is clamped into range, for example 9 with four segments becomes 3. With no
    // segments it is -1, so no segment matches and the scroll effect does nothing.
    val selectedClamped = if (segments.isEmpty()) -1 else effectiveSelectedIndex.coerceIn(0, segments.lastIndex)

    // Scrolls the selected segment into view each time the clamped selection or the segment count
    // changes.
    LaunchedEffect(selectedClamped, segments.size) {
        if (selectedClamped >= 0 && selectedClamped < segmentRequesters.size) {
            segmentRequesters[selectedClamped].bringIntoView()
        }
    }

    // Clicks are ignored when there are no segments or clicking is disabled. The index is clamped
    // again before it reaches either owner of the selection.
    val onSegmentClick: (Int) -> Unit = { index ->
        if (segments.isNotEmpty() && clickable) {
            val clampedIndex = index.coerceIn(0, segments.lastIndex)
            // In controlled mode the parent must feed the new index back through selectedIndex,
            // because internal state is not touched.
            if (onSelect != null) {
                onSelect.invoke(clampedIndex)
            } else {
                internalSelectedIndex = clampedIndex
            }
            // Messages go to onDebugEvent when it is given, otherwise to shareUiLog.
            if (debugLog) {
                debugEvent(onDebugEvent, "PoetryPracticeView: click index=$clampedIndex")
            }
        }
    }

    BoxWithConstraints(modifier = modifier) {
        // The width is floored at one pixel so it stays positive as the numerator of the shrink
        // ratio below.
        val maxWidthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val density = LocalDensity.current
        // Character width starts equal to the font size in pixels, with 26sp when the size is
        // unspecified. It is a var because it may be scaled down.
        var charWidthPx = with(density) { (if (style.fontSize == TextUnit.Unspecified) 26.sp else style.fontSize).toPx() }
        var charSpacingPx = with(density) { charSpacing.toPx() }
        val underlineGapPx = with(density) { underlineGap.toPx() }

        // 内容超出可用宽度时，按比例缩小字符宽度和间距
        val contentWidthPx = slotsByLine.maxOfOrNull { line ->
            max(
                line.segments.maxOfOrNull { segment ->
                    segmentWidthPx(
                        widthFactorSum = segment.widthFactorSum,
                        slotCount = segment.slotCount,
                        charWidthPx = charWidthPx,
                        charSpacingPx = charSpacingPx
                    )
                } ?: 0f,
                trailingSlotsWidthPx(line.trailingSlots, charWidthPx, charSpacingPx)
            )
        } ?: maxWidthPx

        // The content width is the widest single segment or trailing block, not a whole line,
        // because whole lines wrap instead. Shrinking only guarantees that every unit fits on a
        // row by itself. For example, a widest unit of 400px in 320px gives scale 0.8, so 26px
        // characters become 20.8px. With no lines the width equals maxWidthPx and nothing is
        // scaled.
        if (contentWidthPx > maxWidthPx) {
            val scale = maxWidthPx / contentWidthPx
            charWidthPx *= scale
            charSpacingPx *= scale
        }
        // 把所有行/块切成每一视觉行
        val renderRows = slotsByLine.flatMapIndexed { lineIndex, line ->
            wrapParsedLine(
                line = line,
                maxWidthPx = maxWidthPx,
                charWidthPx = charWidthPx,
                charSpacingPx = charSpacingPx
            ).mapIndexed { rowIndex, row ->
                RenderRow(
                    lineIndex,
                    row,
                    rowIndex > 0
                )
            }
        }
        // 整体宽度：取最宽的视觉行，没有行时使用可用宽度
        val paragraphWidthPx = renderRows.maxOfOrNull { it.row.widthPx } ?: maxWidthPx
        // The stage is as wide as the widest wrapped row and is centred by the outer Box.
        val stageWidth = with(density) { paragraphWidthPx.toDp() }
        val charWidthDp = with(density) { charWidthPx.toDp() }
        val charSpacingDp = with(density) { charSpacingPx.toDp() }
        // Slot height is the font size in dp times 1.2. For example, 26sp at font scale 1 gives
        // 31.2dp.
        val slotHeightDp = with(density) {
            (if (style.fontSize == TextUnit.Unspecified) 26.sp else style.fontSize).toDp()
        } * SAFE_LINE_HEIGHT_FACTOR
        // Continuing that example: 31.2dp is above the 28dp floor, and adding 4dp, 6dp and 2dp
        // with the defaults gives a segment height of 43.2dp.
        val segmentHeightDp = slotHeightDp.coerceAtLeast(28.dp) + underlineSpace + underlinePadding + 2.dp
        val underlineExtensionPx = with(density) { underlineExtension.toPx() }

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Start alignment keeps wrapped rows flush left inside the centred stage.
            Column(
                modifier = Modifier.width(stageWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                renderRows.forEachIndexed { rowIndex, renderRow ->
                    if (rowIndex > 0) {
                        // A row that continues a wrapped line sits closer to the row above it.
                        // With the 16dp default the gap is 9.92dp instead of 16dp.
                        val extraGap = if (renderRow.isContinuation) lineSpacing * 0.62f else lineSpacing
                        Spacer(modifier = Modifier.height(extraGap))
                    }
                    // The parsed line supplies the segment data and the flatStartIndex needed to
                    // map unit indices to flat indices.
                    val line = slotsByLine[renderRow.lineIndex]
                    val lineWidthDp = with(density) { renderRow.row.widthPx.toDp() }
                    Row(
                        modifier = Modifier.width(lineWidthDp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        renderRow.row.units.forEachIndexed { unitIndex, unit ->
                            when (unit) {
                                is SegmentRowUnit -> {
                                    val segment = line.segments[unit.segmentIndex]
                                    // This flat index ties the segment to the selection, wrong
                                    // marks, input text and requester.
                                    val segmentFlatIndex = line.flatStartIndex + unit.segmentIndex

                                    val widthDp = with(density) { unit.widthPx.toDp() }
                                    // 错误的段优先显示错误色，其次是选中色
                                    val showFrame = (segmentFlatIndex == selectedClamped)
                                    val isWrongSegment = (segmentFlatIndex in wrongIndices)
                                    // A segment without an inputChars entry shows empty input
                                    // slots.
                                    val inputText = inputChars.getOrNull(segmentFlatIndex).orEmpty()

                                    // Each segment gets its own interaction source, remembered by
                                    // its position in composition. Together with indication = null
                                    // it suppresses the click ripple.
                                    val clickInteractionSource = remember { MutableInteractionSource() }
                                    val segmentUnderlineColor = when {
                                        isWrongSegment -> wrongColor
                                        showFrame -> selectedColor
                                        else -> underlineColor
                                    }
                                    // Text colour follows the same precedence as the underline. An
                                    // unspecified style colour is resolved inside PoetrySegment.
                                    val segmentTextColor = when {
                                        isWrongSegment -> wrongColor
                                        showFrame -> selectedColor
                                        else -> style.color
                                    }
                                    // A side counts as joined only when the neighbouring unit in
                                    // the same row is also a segment. Joined sides shorten the
                                    // underline so adjacent underlines stay visibly separate,
                                    // while row edges and trailing punctuation leave it extended.
                                    val joinedStart = unitIndex > 0 && renderRow.row.units[unitIndex - 1] is SegmentRowUnit
                                    val joinedEnd = unitIndex < renderRow.row.units.lastIndex &&
                                        renderRow.row.units[unitIndex + 1] is SegmentRowUnit

                                    PoetrySegment(
                                        modifier = Modifier,
                                        inputText = inputText,
                                        slots = segment.slots,
                                        width = widthDp,
                                        charWidth = charWidthDp,
                                        slotSpacing = charSpacingDp,
                                        segmentHeight = segmentHeightDp,
                                        style = style,
                                        underlineColor = segmentUnderlineColor,
                                        textColor = segmentTextColor,
                                        underlineThickness = underlineThickness,
                                        underlinePadding = underlinePadding,
                                        interactionSource = clickInteractionSource,
                                        underlineGapPx = underlineGapPx,
                                        joinedStart = joinedStart,
                                        joinedEnd = joinedEnd,
                                        underlineExtensionPx = underlineExtensionPx,
                                        requester = segmentRequesters[segmentFlatIndex],
                                        enabled = clickable,
                                        onClick = { onSegmentClick(segmentFlatIndex) },
                                        showAnswer = showAnswer
                                    )
                                }

                                is TrailingRowUnit -> {
                                    // Trailing punctuation is not clickable, has no underline, and
                                    // always uses the style colour.
                                    TrailingSlots(
                                        slots = unit.slots,
                                        charWidth = charWidthDp,
                                        slotSpacing = charSpacingDp,
                                        slotHeight = segmentHeightDp,
                                        style = style
                                    )
                                }
                            }

                            // This spacer matches the charSpacingPx that wrapParsedLine adds
                            // between units, so the measured row width equals the laid-out width.
                            if (unitIndex < renderRow.row.units.lastIndex) {
                                Spacer(modifier = Modifier.width(charSpacingDp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable segment: a row of fixed-width slots, plus an overlay that paints the
 * underline along the bottom edge.
 */
@Composable
private fun PoetrySegment(
    modifier: Modifier,
    inputText: String,
    slots: List<Slot>,
    width: Dp,
    charWidth: Dp,
    slotSpacing: Dp,
    segmentHeight: Dp,
    style: TextStyle,
    underlineColor: Color,
    textColor: Color,
    underlineThickness: Dp,
    underlinePadding: Dp,
    interactionSource: MutableInteractionSource,
    underlineGapPx: Float,
    joinedStart: Boolean,
    joinedEnd: Boolean,
    underlineExtensionPx: Float,
    requester: BringIntoViewRequester,
    enabled: Boolean,
    onClick: () -> Unit,
    showAnswer: Boolean = false,
) {
    val underlineThicknessPx = with(LocalDensity.current) { underlineThickness.toPx() }
    // The underline and text colours animate over 220ms when a segment becomes selected, wrong or
    // neither.
    val animatedUnderlineColor by animateColorAsState(
        targetValue = underlineColor,
        animationSpec = tween(durationMillis = 220)
    )
    // An unspecified colour falls back to color_111, so the animation always has a concrete
    // target.
    val animatedTextColor by animateColorAsState(
        targetValue = if (textColor == Color.Unspecified) color_111 else textColor,
        animationSpec = tween(durationMillis = 220)
    )
    // Fixes the segment to its measured size and registers the requester so the parent's effect
    // can scroll to it. Clicks are enabled only when the view is clickable.
    Box(
        modifier = modifier
            .width(width)
            .height(segmentHeight)
            .bringIntoViewRequester(requester)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
    ) {
        // The bottom padding keeps the glyphs clear of the underline drawn at the box bottom.
        Row(
            modifier = Modifier.padding(bottom = underlinePadding),
            horizontalArrangement = Arrangement.spacedBy(slotSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 输入字符按输入槽依次取用
            var inputIndex = 0
            slots.forEach { slot ->
                val currentText = if (showAnswer) {
                    // With showAnswer set, each slot shows its stored character. For a segment
                    // that was empty after parsing this is the placeholder space.
                    slot.ch.toString()
                } else if (slot.isInput) {
                    // Input slots take characters from inputText in order, so character i fills
                    // the i-th input slot. Example: "明月" over three slots leaves the third slot
                    // blank. When showAnswer is set, every slot shows its answer character
                    // instead.
                    inputText.getOrNull(inputIndex)?.toString() ?: ""
                } else {
                    ""
                }
                // The input cursor advances on every input slot even while answers are shown, so
                // the mapping to input slots stays the same in both modes.
                if (slot.isInput) {
                    inputIndex++
                }
                // Slot width is the character width times the slot's factor, so with default
                // settings punctuation occupies 0.45 of a character.
                Box(
                    modifier = Modifier
                        .width(charWidth * slot.widthFactor)
                        .height(segmentHeight),
                    contentAlignment = Alignment.Center
                ) {
                    // A change of text in a slot cross-fades over 180ms instead of switching
                    // abruptly.
                    Crossfade(
                        targetState = currentText,
                        animationSpec = tween(durationMillis = 180)
                    ) { animatedText ->
                        Text(
                            text = animatedText,
                            style = style.toPoetryGlyphTextStyle(animatedTextColor)
                        )
                    }
                }
            }
        }
        // A transparent overlay the size of the segment draws the underline, so it spans the slot
        // row and the padding below it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .drawBehind {
                    // 与相邻段相接的一侧各让出一半间隙，两端各延长一半延伸量
                    val halfGap = underlineGapPx / 2f
                    val endInset = if (joinedEnd) halfGap else 0f
                    val halfExtension = underlineExtensionPx / 2f
                    // For example, with width 100px, gap 4px and extension 4px, a segment joined
                    // on both sides draws from 0 to 100, and one joined on neither side draws from
                    // -2 to 102. The clamps keep the start at or before the right edge and the end
                    // at or after the left edge.
                    val clampedStartX = (0f - halfExtension + (if (joinedStart) halfGap else 0f)).coerceAtMost(size.width)
                    val clampedEndX = (size.width + halfExtension - endInset).coerceAtLeast(0f)
                    // The line is skipped when the two ends meet or cross.
                    if (clampedEndX > clampedStartX) {
                        // The stroke is centred half its thickness above the bottom, so its lower
                        // edge lies on the box edge.
                        val lineY = size.height - underlineThicknessPx / 2f
                        drawLine(
                            color = animatedUnderlineColor,
                            start = Offset(clampedStartX, lineY),
                            end = Offset(clampedEndX, lineY),
                            strokeWidth = underlineThicknessPx
                        )
                    }
                }
        )
    }
}

/**
 * Draws the read-only trailing punctuation, using the same slot widths, spacing and height as the
 * segments so the glyphs line up.
 */
@Composable
private fun TrailingSlots(
    slots: List<Slot>,
    charWidth: Dp,
    slotSpacing: Dp,
    slotHeight: Dp,
    style: TextStyle
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(slotSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        slots.forEach { slot ->
            Box(
                modifier = Modifier
                    .width(charWidth * slot.widthFactor)
                    .height(slotHeight),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = slot.ch.toString(),
                    style = style.toPoetryGlyphTextStyle(style.color)
                )
            }
        }
    }
}

/**
 * Turns one dash-free part into input slots. Letters, digits and characters in the CJK unified
 * range get width factor 1, and everything else gets the punctuation factor.
 */
private fun buildSlots(text: String, punctWidthFactor: Float): List<Slot> {
    if (text.isEmpty()) {
        return emptyList()
    }
    val slots = ArrayList<Slot>(text.length)
    for (ch in text) {
        if (ch == '-') continue
        if (!ch.isLetterOrDigit() && !isCjkUnified(ch)) {
            slots.add(Slot(ch, true, punctWidthFactor))
        } else {
            slots.add(Slot(ch, true, 1f))
        }
    }
    return slots
}

/**
 * Every trailing character becomes a non-input slot with the punctuation factor, since the suffix
 * contains only characters that are not letters, digits, ideographs or dashes.
 */
private fun buildTrailingSlots(text: String, punctWidthFactor: Float): List<Slot> {
    if (text.isEmpty()) {
        return emptyList()
    }
    val slots = ArrayList<Slot>(text.length)
    for (ch in text) {
        slots.add(Slot(ch, false, punctWidthFactor))
    }
    return slots
}

/**
 * A supplied callback takes the message instead of the shared log, never both.
 */
private fun debugEvent(onDebugEvent: ((String) -> Unit)?, message: String) {
    if (onDebugEvent != null) {
        onDebugEvent.invoke(message)
        return
    }
    shareUiLog(message)
}

// 行尾连续的标点（非字母数字、非汉字、非 '-'）作为尾随后缀
private fun extractTrailingSuffix(line: String): String {
    // Scans backwards and stops at the last letter, digit, ideograph or dash.
    var index = line.length - 1
    while (index >= 0) {
        val ch = line[index]
        if (ch.isLetterOrDigit() || isCjkUnified(ch) || ch == '-') {
            break
        }
        index--
    }
    // For example, a line ending "光，。" stops at 光 and returns "，。". A line made only of
    // punctuation returns in full, and an empty line returns an empty string.
    if (index < line.length - 1) {
        return line.substring(index + 1)
    }
    return ""
}

private fun isCjkUnified(ch: Char): Boolean {
    // The range covers U+4E00 up to U+9FFF, the CJK Unified Ideographs block.
    return ch >= '\u4E00' && ch < '\uA000'
}

/**
 * Width is the character width times the summed factors, plus one spacing between each pair of
 * neighbouring slots.
 */
private fun lineWidthPx(
    totalWidthFactor: Float,
    totalSlotCount: Int,
    charWidthPx: Float,
    charSpacingPx: Float
): Float {
    return charWidthPx * totalWidthFactor + charSpacingPx * max(0, totalSlotCount - 1)
}

/**
 * Parses every line in order and carries a running flatStartIndex, so segment numbers continue
 * from line to line.
 */
private fun parsePoetryLines(lines: List<String>, punctWidthFactor: Float): List<ParsedLine> {
    var flatStartIndex = 0
    return lines.map { rawLine ->
        val suffix = extractTrailingSuffix(rawLine)
        // The trailing suffix is removed before splitting, so it never becomes a segment.
        val body = if (suffix.isNotEmpty()) rawLine.dropLast(suffix.length) else rawLine
        // Splitting on dashes always yields at least one part. Doubled, leading or trailing dashes
        // yield empty parts, and each empty part becomes its own blank segment.
        val segments = body.split("-").map { part ->
            var slots = buildSlots(part, punctWidthFactor)
            if (slots.isEmpty()) {
                // An empty part becomes one blank input slot of full width, so it is still shown
                // and can still be clicked.
                slots = listOf(Slot(' ', true, 1f))
            }
            val slotCount = max(slots.size, 1)
            val widthFactorSum = slots.fold(0f) { acc, slot -> acc + slot.widthFactor }
            val inputCount = slots.count { it.isInput }
            // The width factor sum is floored at 1. For example, a segment holding only a comma at
            // 0.45 is measured as one full character wide.
            SegmentInfo(part, slots, slotCount, max(widthFactorSum, 1f), max(inputCount, 1))
        }
        val trailingSlots = buildTrailingSlots(suffix, punctWidthFactor)
        // The line totals count the segment and trailing slots together, with floors of 1.
        val totalSlotCount = segments.sumOf { it.slotCount } + trailingSlots.size
        val segmentsWidthFactor = segments.fold(0f) { acc, segment -> acc + segment.widthFactorSum }
        val trailingWidthFactor = trailingSlots.fold(0f) { acc, slot -> acc + slot.widthFactor }
        val parsedLine = ParsedLine(
            segments,
            trailingSlots,
            max(totalSlotCount, 1),
            max(segmentsWidthFactor + trailingWidthFactor, 1f),
            flatStartIndex
        )
        // Only segments advance the flat index. Trailing punctuation has no index.
        flatStartIndex += segments.size
        parsedLine
    }
}

/**
 * For example, five slots of factor 1 at 26px with 10px spacing give 130 + 40 = 170px.
 */
private fun segmentWidthPx(
    widthFactorSum: Float,
    slotCount: Int,
    charWidthPx: Float,
    charSpacingPx: Float
): Float {
    return charWidthPx * widthFactorSum + charSpacingPx * max(0, slotCount - 1)
}

/**
 * Derives the per-glyph style. It sets the given colour and centre alignment, uses 26sp when the
 * font size is unspecified and 1.2 times the size when the line height is unspecified, and
 * disables trimming so the glyph stays vertically centred in its slot.
 */
private fun TextStyle.toPoetryGlyphTextStyle(textColor: Color): TextStyle {
    val glyphFontSize = if (fontSize == TextUnit.Unspecified) 26.sp else fontSize
    val glyphLineHeight = if (lineHeight == TextUnit.Unspecified) {
        glyphFontSize * SAFE_LINE_HEIGHT_FACTOR
    } else {
        lineHeight
    }
    return copy(
        color = textColor,
        textAlign = TextAlign.Center,
        lineHeight = glyphLineHeight,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None
        )
    )
}

/**
 * For example, two slots of factor 0.45 at 26px with 10px spacing give 23.4 + 10 = 33.4px. An
 * empty list gives zero.
 */
private fun trailingSlotsWidthPx(slots: List<Slot>, charWidthPx: Float, charSpacingPx: Float): Float {
    if (slots.isEmpty()) {
        return 0f
    }
    var totalWidthFactor = 0f
    for (slot in slots) {
        totalWidthFactor += slot.widthFactor
    }
    return charWidthPx * totalWidthFactor + charSpacingPx * max(0, slots.size - 1)
}

// 按最大宽度把一行的段和尾随标点折成多个视觉行
private fun wrapParsedLine(
    line: ParsedLine,
    maxWidthPx: Float,
    charWidthPx: Float,
    charSpacingPx: Float
): List<WrappedRow> {
    // Units keep reading order: all segments first, then the trailing block if there is one.
    val units = buildList<RowUnit> {
        line.segments.forEachIndexed { index, segment ->
            add(
                SegmentRowUnit(
                    index,
                    segmentWidthPx(segment.widthFactorSum, segment.slotCount, charWidthPx, charSpacingPx)
                )
            )
        }
        if (line.trailingSlots.isNotEmpty()) {
            add(
                TrailingRowUnit(
                    line.trailingSlots,
                    trailingSlotsWidthPx(line.trailingSlots, charWidthPx, charSpacingPx)
                )
            )
        }
    }
    // A line with no units produces no rows.
    if (units.isEmpty()) {
        return emptyList()
    }
    val rows = ArrayList<WrappedRow>()
    val currentUnits = ArrayList<RowUnit>()
    var currentWidthPx = 0f
    for (unit in units) {
        // Spacing is added only before a unit that follows another unit in the same row.
        val addedWidthPx = if (currentUnits.isEmpty()) unit.widthPx else unit.widthPx + charSpacingPx
        // The first unit of a row is always placed, so a unit wider than the limit sits alone on
        // its row and no row is ever empty.
        if (currentUnits.isNotEmpty() && currentWidthPx + addedWidthPx > maxWidthPx) {
            rows.add(WrappedRow(currentUnits.toList(), currentWidthPx))
            currentUnits.clear()
            currentUnits.add(unit)
            currentWidthPx = unit.widthPx
            continue
        }
        currentUnits.add(unit)
        currentWidthPx += addedWidthPx
    }
    // The last row is added here, because the loop only adds a row when the next unit overflows.
    if (currentUnits.isNotEmpty()) {
        rows.add(WrappedRow(currentUnits.toList(), currentWidthPx))
    }
    return rows
}
