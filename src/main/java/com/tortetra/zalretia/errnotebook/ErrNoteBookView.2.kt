package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666
import kotlin.math.max
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_kid_answer
import zalretia.shareui.generated.resources.share_ui_err_book_right_answer

/**
 * A single non-clickable card showing the title, then the correct answer and the child's answer
 * side by side.
 */
@Composable
private fun ChinesePinyinItemCard(
    item: ChineseSimpleDisplayItem,
    controller: ShareUiErrNotebookController
) {
    // The top padding comes before clip and background, so it acts as an outer gap between cards
    // and is not tinted.
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title,
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 14.sp,
                        textColor = color_111,
                        lineHeight = 20.sp
                    ),
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text =  stringResource(Res.string.share_ui_err_book_right_answer, item.subtitle),
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            textColor = color_666,
                            lineHeight = 17.sp
                        ),
                    )
                    Text(
                        text = buildAnnotatedString {
                            // The highlight position is found in the formatted resource text, so
                            // it depends on that string using a full-width colon.
                            val tag = stringResource(Res.string.share_ui_err_book_kid_answer, item.tag)
                            append(tag)
                            withStyle(SpanStyle(color = Color(0xFFE9695A))) {
                                // Highlight the part after the full-width colon
                                val indexOf = tag.indexOf('：')
                                // Starts one past the colon, so only the child's answer is
                                // coloured. If there is no full-width colon, the whole text is
                                // coloured from index 0.
                                var start = if (indexOf >= 0) indexOf + 1 else 0
                                addStyle(
                                    SpanStyle(
                                        color = Color(0xFFE9695A)
                                    ),
                                    start = start,
                                    end = tag.length
                                )
                            }
                        },
                        modifier = Modifier.padding(start = 12.dp),
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            textColor = color_666,
                            lineHeight = 17.sp
                        ),
                    )
                }
            }
    }
}

/**
 * Lists poetry items as tappable cards, and each tap passes that item to onItemClick.
 */
@Composable
private fun ChinesePoetryGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
    onItemClick: (ChineseSimpleDisplayItem) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Items of any other type in the group are skipped without rendering anything.
        group.items.filterIsInstance<ChineseSimpleDisplayItem>().forEach { item ->
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF6F7FB))
                    .clickableNoRipple { onItemClick(item) },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.title,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 14.sp,
                            textColor = color_111,
                            lineHeight = 20.sp
                        ),
                    )
                    // A blank tag draws no chip, so no empty grey box appears.
                    if (item.tag.isNotBlank()) {
                        // The first padding is the gap above the chip. The padding after the
                        // background is the chip's inner space, so the order of these modifiers
                        // decides which area is grey.
                        Text(
                            text = item.tag,
                            style = errNotebookTextStyle(
                                controller = controller,
                                fontSize = 10.sp,
                                textColor = Color(0xFF727794),
                                lineHeight = 14.sp
                            ),
                            modifier = Modifier
                                .padding(
                                    top = 8.dp
                                )
                                .clip(RoundedCornerShape(3.dp))
                                .background(
                                    Color(0xFFE5E7F1)
                                )
                                .padding(
                                    horizontal = 5.dp,
                                    vertical = 3.dp
                                )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows radical items in a two-column grid of fixed-height cells, each with a bold title above its
 * pinyin text.
 */
@Composable
private fun ChineseRadicalGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController
) {
    val radicalItems = group.items.filterIsInstance<ChineseRadicalDisplayItem>()
    // Rounds up to whole rows for two columns, e.g. 5 items gives 5/2 + 5%2 = 2 + 1 = 3 rows; no
    // items gives 0.
    val rowCount = radicalItems.size / 2 + radicalItems.size % 2
    // The grid gets an explicit height equal to its full content, so it never scrolls on its own.
    // For 3 rows that is 3*84 + 2*10 = 272dp. max() keeps the gap count at 0 when there are no
    // rows, so the height is 0dp rather than negative.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(
                (rowCount * 84 + max(0, rowCount - 1) * 10).dp
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The 84.dp cell height must match the 84 in the grid height above. The 10.dp spacing must
        // match the 10 there too, or rows get clipped or leave blank space.
        items(radicalItems) { item ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(84.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF6F6FB)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = item.title,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 22.sp,
                            textColor = Color(0xFFFF7A00),
                            lineHeight = 24.sp,
                            isBold = true
                        ),
                    )
                    Text(
                        text = item.pinyinText,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            textColor = color_666,
                            lineHeight = 16.sp
                        ),
                    )
                }
            }
        }
    }
}
