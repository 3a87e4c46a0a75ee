/*
 * Renders grouped mistake lists into a lazy list so that they read as one continuous white card.
 * Each group adds a header item and, when it is expanded and has rows, one lazy item per row.
 * Collapse state comes from a map keyed by group position, and a missing entry counts as expanded.
 * Corners are rounded only at the top of the first header and at the bottom of the final visible
 * item. Padding joins neighbouring items without gaps, and each row is drawn by the HighRate
 * composable that matches its variant.
 */
package com.tortetra.zalretia.errpractice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseSimpleDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseDictationItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChinesePinyinItemCard
import com.tortetra.zalretia.highrateerrandweak.HighRateChinesePoetryItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseStrokeItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseRadicalItem
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishWordItem
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishGrammarHeader
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishGrammarItem
import com.tortetra.zalretia.highrateerrandweak.HighRateMistakeGroupHeader
import com.tortetra.zalretia.highrateerrandweak.HighRateMistakeStyle

/**
 * Draws one row by matching its variant. The click callbacks reach only stroke and poetry items;
 * every other variant ignores them.
 */
@Composable
private fun ErrPracticeMistakeRow(
    row: ErrPracticeListRow,
    style: HighRateMistakeStyle,
    onStrokeClick: (HighRateChineseSimpleDisplayItem) -> Unit,
    onPoetryClick: (HighRateChineseSimpleDisplayItem) -> Unit
) {
    when (row) {
        is ErrPracticeListRow.Pinyin ->
            HighRateChinesePinyinItemCard(row.title, row.count, style)
        is ErrPracticeListRow.Dictation -> {
            // Each dictation item gets weight 1, so two items split the width equally after the
            // 10dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.items.forEach { item ->
                    HighRateChineseDictationItem(
                        item = item,
                        controller = style,
                        modifier = Modifier.weight(1f)
                    )
                }
                // A single item only fills half of the row
                if (row.items.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        is ErrPracticeListRow.Stroke -> {
            // Stroke rows have no fillMaxWidth and no weights, so items keep their own widths and
            // the row wraps its content, which the enclosing Box centers.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.items.forEach { HighRateChineseStrokeItem(it, style, onStrokeClick) }
            }
        }
        is ErrPracticeListRow.Radical -> {
            // Laid out like the stroke row, but radical items get no click callback.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.items.forEach { HighRateChineseRadicalItem(it, style) }
            }
        }
        is ErrPracticeListRow.Poetry ->
            HighRateChinesePoetryItem(
                item = row.item,
                controller = style,
                showSummary = true,
                onClick = onPoetryClick
            )
        is ErrPracticeListRow.EnglishWords -> {
            // Laid out like the dictation row, with equal weights per word; showTag is false for
            // every word here.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.items.forEach { item ->
                    HighRateEnglishWordItem(
                        item = item,
                        controller = style,
                        modifier = Modifier.weight(1f),
                        showTag = false
                    )
                }
                // A single item only fills half of the row
                if (row.items.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        is ErrPracticeListRow.GrammarHeader -> HighRateEnglishGrammarHeader(row.title, style)
        is ErrPracticeListRow.Grammar ->
            HighRateEnglishGrammarItem(
                row = row.item,
                controller = style)
    }
}

/**
 * Extension on LazyListScope, so it must be called inside lazy list content such as a LazyColumn.
 * Toggling only reports the group index; the caller must update collapsedGroups for the list to
 * change.
 */
internal fun LazyListScope.errPracticeMistakeGroups(
    groups: List<ErrPracticeListGroup>,
    collapsedGroups: Map<Int, Boolean>,
    onToggleGroup: (Int) -> Unit,
    style: HighRateMistakeStyle,
    onStrokeClick: (HighRateChineseSimpleDisplayItem) -> Unit,
    onPoetryClick: (HighRateChineseSimpleDisplayItem) -> Unit
) {
    // Group keys use the list index, not group identity. If groups are reordered, keys and
    // collapse state stay with the position, not the group.
    groups.forEachIndexed { index, group ->
        val expanded = collapsedGroups[index] != true
        // An expanded group with no rows is treated like a collapsed one: the header gets 16dp
        // bottom padding and no row items follow.
        val hasRows = expanded && group.rows.isNotEmpty()
        // Example with three groups: group 0's header gets rounded top corners. Group 2's header
        // gets rounded bottom corners only when it shows no rows; otherwise its last row takes
        // them.
        item(key = "group:$index:header", contentType = "groupHeader") {
            val isLastGroup = index == groups.lastIndex
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp.takeIf { index == 0 } ?: 0.dp,
                            topEnd = 16.dp.takeIf { index == 0 } ?: 0.dp,
                            bottomStart = 16.dp.takeIf { isLastGroup && !hasRows } ?: 0.dp,
                            bottomEnd = 16.dp.takeIf { isLastGroup && !hasRows } ?: 0.dp
                        )
                    )
                    .background(Color.White)
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = if (hasRows) 0.dp else 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The header only reports taps through onToggle; expanded is passed in from the
                // map lookup above.
                HighRateMistakeGroupHeader(
                    group = group.group,
                    controller = style,
                    expanded = expanded,
                    onToggle = { onToggleGroup(index) }
                )
            }
        }
        // No row items are emitted for collapsed or empty groups, so their header alone closes the
        // card section.
        if (hasRows) {
            // contentType is the row's class, so Compose reuses item compositions only between
            // rows of the same variant.
            items(
                count = group.rows.size,
                key = { rowIndex -> "group:$index:row:$rowIndex" },
                contentType = { rowIndex -> group.rows[rowIndex]::class }
            ) { rowIndex ->
                val row = group.rows[rowIndex]
                // The last row of every group gets 16dp bottom padding, matching a rowless header.
                // The first row gets 12dp top padding after the header, and later rows get 10dp.
                val isLastRow = rowIndex == group.rows.lastIndex
                // Combined with isLastRow, bottom corners are rounded only on the final row of the
                // final group.
                val isLastGroup = index == groups.lastIndex
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            RoundedCornerShape(
                                bottomStart = 16.dp.takeIf { isLastRow && isLastGroup } ?: 0.dp,
                                bottomEnd = 16.dp.takeIf { isLastRow && isLastGroup } ?: 0.dp
                            )
                        )
                        .background(Color.White)
                        .padding(
                            start = 20.dp,
                            top = if (rowIndex == 0) 12.dp else 10.dp,
                            end = 20.dp,
                            bottom = if (isLastRow) 16.dp else 0.dp
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Both callbacks are passed through unchanged, and the row's style also serves
                    // as the controller for the item composables.
                    ErrPracticeMistakeRow(
                        row = row,
                        style = style,
                        onStrokeClick = onStrokeClick,
                        onPoetryClick = onPoetryClick
                    )
                }
            }
        }
    }
}
