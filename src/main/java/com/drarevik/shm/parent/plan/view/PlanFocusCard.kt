/*
 * Builds a "plan focus" section inside a lazy list as several separate list items that, stacked,
 * look like one white card with rounded corners. A header item comes first. Each group then adds a
 * clickable header row and, when its code is in the expanded set, rows of item tiles, two per row.
 * Expansion state belongs to the caller: a header tap only reports the group code through
 * onGroupToggle, and the card is rebuilt from the new expandedGroupCodes. Whichever item ends the
 * card gets the rounded bottom corners, so the header, the group headers and the rows each work
 * out whether they are last.
 */
package com.drarevik.shm.parent.plan.view

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.spacingSize
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.colorCardBackground
import com.tortetra.ui.theme.colorTextBody
import com.tortetra.ui.theme.colorTextHint
import com.tortetra.ui.theme.colorTextPrimary
import com.tortetra.ui.theme.colorTextSecondary
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.ui.theme.themedTextStyle

/**
 * Emits items into the receiving LazyListScope rather than drawing one composable. Item keys are
 * built from group codes, so two groups sharing a code would produce duplicate keys, which lazy
 * lists reject.
 */
fun LazyListScope.planFocusCard(
    groups: List<PlanFocusGroup>,
    expandedGroupCodes: Collection<String>,
    onGroupToggle: (String) -> Unit
) {
    // The header rounds its bottom corners only when there are no groups, because then nothing
    // follows it to close the card.
    item(key = "plan_focus_header") {
        PlanFocusHeader(groups.isEmpty())
    }

    groups.forEachIndexed { groupIndex, group ->
        val expanded = group.groupCode in expandedGroupCodes
        val isLastGroup = groupIndex == groups.lastIndex
        // Ceiling division by two gives the number of tile rows: 5 items give (5+1)/2 = 3 rows, 4
        // items give 2, and 0 items give 0.
        val rowCount = (group.items.size + 1) / 2

        item(key = "plan_focus_group_${group.groupCode}") {
            // A group header closes the card only for the final group when no rows follow it, that
            // is, when it is collapsed or has no items.
            PlanFocusGroupHeader(
                group = group,
                expanded = expanded,
                isLast = isLastGroup && (!expanded || rowCount == 0),
                onClick = { onGroupToggle(group.groupCode) }
            )
        }

        if (expanded) {
            // Row keys combine the group code and the row index, so rows of different groups never
            // collide. Only the last row of the final group is flagged to round the card's bottom.
            items(
                count = rowCount,
                key = { rowIndex -> "plan_focus_${group.groupCode}_row_$rowIndex" }
            ) { rowIndex ->
                // Two items per row; the last row may hold only one.
                PlanFocusItemRow(
                    group.groupCode,
                    listOfNotNull(
                        group.items.getOrNull(rowIndex * 2),
                        group.items.getOrNull(rowIndex * 2 + 1)
                    ),
                    isLastGroup && rowIndex == rowCount - 1
                )
            }
        }
    }
}

@Composable
private fun PlanFocusHeader(isEmpty: Boolean) {
    // Padding before the clip acts as an outer margin, and padding after the background sits
    // inside the white area. Bottom inner padding is dropped when groups follow, so the first
    // group header continues the card with no gap.
    Column(
        modifier = Modifier
            .padding(
                start = spacingSize,
                top = 15.dp,
                end = spacingSize
            )
            .clip(
                RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                    bottomEnd = if (!isEmpty) 0.dp else 16.dp,
                    bottomStart = if (isEmpty) 16.dp else 0.dp
                )
            )
            .fillMaxWidth()
            .background(color = Color.White)
            .padding(
                start = 20.dp,
                top = 20.dp,
                end = 20.dp,
                bottom = if (!isEmpty) 0.dp else 20.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The two strings come from resources through getString2.
        PlanFormLabel(R.string.plan_focus_label.getString2())
        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = R.string.plan_focus_description.getString2(),
            style = themedTextStyle(
                color = colorTextBody(),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The legend swatch uses the same translucent colour and the same rounded top-end and
            // bottom-start corners as PlanFocusErrorBadge, so it matches the badge drawn on tiles.
            Spacer(
                modifier = Modifier
                    .clip(
                        RoundedCornerShape(
                            topEnd = 6.dp,
                            bottomStart = 3.dp
                        )
                    )
                    .size(11.dp)
                    .background(Color(0x4DFF3838))
            )
            Text(
                modifier = Modifier.padding(start = 4.dp),
                text = R.string.plan_focus_badge_legend.getString2(),
                style = themedTextStyle(
                    color = Color(0xFF8C8C8C),
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            )
        }
    }
}

@Composable
private fun PlanFocusGroupHeader(
    group: PlanFocusGroup,
    expanded: Boolean,
    isLast: Boolean,
    onClick: () -> Unit
) {
    // Outer horizontal spacing lines up with the header card. clickableNoRipple comes after the
    // clip and background but before the inner padding, so the whole white row, padding included,
    // responds to taps.
    Row(
        modifier = Modifier
            .padding(
                horizontal = spacingSize
            )
            .clip(
                RoundedCornerShape(
                    bottomEnd = if (isLast) 16.dp else 0.dp,
                    bottomStart = if (isLast) 16.dp else 0.dp
                )
            )
            .fillMaxWidth()
            .background(color = Color.White)
            .clickableNoRipple(onClick)
            .padding(
                horizontal = 20.dp,
                vertical = 14.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = buildAnnotatedString {
                // The text is the group name followed by the item count in full-width parentheses.
                // For example, a name of length 5 with 3 items becomes name plus "（3）".
                append(group.groupName)
                append("（${group.items.size}）")
                // The style covers only the range 0 until groupName.length, so only the name gets
                // the highlight colour, bold weight and rounded font. The count keeps the
                // secondary body style.
                addStyle(
                    SpanStyle(
                        color = getAppTheme().highlightColor,
                        fontWeight = FontWeight.Bold,
                        fontFamily = getRoundedFontFamily(),
                    ),
                    0,
                    group.groupName.length
                )
            },
            style = themedTextStyle(
                color = colorTextSecondary(),
                fontSize = 14.sp,
                lineHeight = 20.sp
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The label and the arrow image both switch on expanded, so they always agree with the
        // group's state.
        Text(
            modifier = Modifier.padding(start = 8.dp),
            text = (if (expanded) R.string.plan_focus_toggle_expanded else R.string.plan_focus_toggle_collapsed).getString2(),
            style = themedTextStyle(
                color = colorTextHint(),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        )
        Image(
            modifier = Modifier
                .padding(
                    start = 2.dp
                )
                .width(8.dp)
                .height(4.dp),
            painter = painterResource(if (expanded) R.mipmap.ic_plan_focus_expanded else R.mipmap.ic_plan_focus_collapsed),
            contentDescription = null
        )
    }
}

@Composable
private fun PlanFocusItemRow(
    groupCode: String,
    list: List<PlanFocusItem>,
    isLast: Boolean
) {
    // Rows have no top padding. Vertical spacing comes from each row's bottom padding: 9dp between
    // rows and 20dp where the card ends.
    Box(
        modifier = Modifier
            .padding(
                horizontal = spacingSize
            )
            .clip(
                RoundedCornerShape(
                    bottomEnd = if (isLast) 16.dp else 0.dp,
                    bottomStart = if (isLast) 16.dp else 0.dp
                )
            )
            .fillMaxWidth()
            .background(color = Color.White)
            .padding(
                start = 20.dp,
                end = 20.dp,
                bottom = if (!isLast) 9.dp else 20.dp,
            ),
        contentAlignment = Alignment.Center
    ) {
        // Intrinsic minimum height, together with fillMaxHeight on each tile, makes both tiles in
        // a row as tall as the taller one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Only this group code selects the wrapping grammar tile. Every other group uses the
            // single-line word tile.
            if (groupCode == "EN_GRAMMAR_GROUP") {
                for (item in list) {
                    PlanFocusGrammarItem(
                        item,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            } else {
                for (item in list) {
                    PlanFocusWordItem(
                        item,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
            // With one tile, a weighted spacer fills the second half, so the lone tile keeps half
            // the width instead of stretching across the row.
            if (list.size == 1) {
                Spacer(
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun PlanFocusWordItem(
    item: PlanFocusItem,
    modifier: Modifier = Modifier
) {
    // The word tile is at least 68dp tall even when its texts are short. The badge is drawn over
    // the column in the top-end corner.
    Box(
        modifier = modifier
            .clip(
                RoundedCornerShape(8.dp)
            )
            .defaultMinSize(minHeight = 68.dp)
            .background(colorCardBackground()),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(
                    start = 16.dp,
                    top = 13.dp,
                    end = 16.dp,
                    bottom = 16.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 10dp end padding uses the same errCount > 1 threshold as PlanFocusErrorBadge, so
            // the title leaves room only when a badge is actually drawn.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        end = if (item.errCount > 1) 10.dp else 0.dp
                    ),
                text = item.content,
                style = themedTextStyle(
                    color = colorTextPrimary(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A null description is shown as empty text, so the tile keeps its two-line layout.
            Text(
                modifier = Modifier
                    .padding(
                        top = 5.dp
                    )
                    .fillMaxWidth(),
                text = item.description.orEmpty(),
                style = themedTextStyle(
                    color = colorTextPrimary(),
                    fontSize = 12.sp,
                    lineHeight = 14.sp
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        PlanFocusErrorBadge(
            item.errCount,
            Modifier.align(Alignment.TopEnd)
        )
    }
}

@Composable
private fun PlanFocusGrammarItem(
    item: PlanFocusItem,
    modifier: Modifier = Modifier
) {
    // Unlike the word tile, this one has no minimum height and no line limit. Its text wraps
    // freely, and the row's intrinsic height then follows the tallest grammar tile.
    Box(
        modifier = modifier
            .clip(
                RoundedCornerShape(8.dp)
            )
            .background(colorCardBackground()),
        contentAlignment = Alignment.TopStart
    ) {
        // textAlign is given both as a parameter and inside the style, and both say Start.
        Text(
            modifier = Modifier.padding(
                horizontal = 9.dp,
                vertical = 13.dp
            ),
            text = item.content,
            textAlign = TextAlign.Start,
            style = themedTextStyle(
                color = colorTextPrimary(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
                textAlign = TextAlign.Start,
            )
        )
        PlanFocusErrorBadge(
            item.errCount,
            Modifier.align(Alignment.TopEnd)
        )
    }
}

@Composable
fun PlanFocusErrorBadge(
    errCount: Int,
    modifier: Modifier = Modifier
) {
    // A count of 1 or less, including zero or negative values, draws nothing, so a badge appears
    // only from 2 upward.
    if (errCount <= 1) return
    // The height is fixed at 16dp, while the width starts at 16dp and grows with more digits. The
    // 8dp top-end radius matches the tiles' 8dp corners, so the badge sits flush in the tile's
    // corner.
    Box(
        modifier = modifier
            .clip(
                RoundedCornerShape(
                    topEnd = 8.dp,
                    bottomStart = 4.dp
                )
            )
            .defaultMinSize(minWidth = 16.dp)
            .height(16.dp)
            .background(Color(0x4DFF3838))
            .padding(
                horizontal = 4.dp,
                vertical = 0.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "$errCount",
            style = themedTextStyle(
                color = colorTextPrimary(),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp
            ),
            maxLines = 1
        )
    }
}
