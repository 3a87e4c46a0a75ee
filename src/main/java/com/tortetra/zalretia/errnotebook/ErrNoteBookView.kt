package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.zalretia.components.ShareUiRemoteImage
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_practice_wrong_mark

/**
 * Lays out each dictation item as a card with one column per question character: the character on
 * top and the child's handwritten answer below, wrapping cards across rows.
 */
@Composable
private fun ChineseDictationGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Only dictation items are shown; any other item type in the group is dropped.
    val items = group.items.filterIsInstance<ChineseDictationDisplayItem>()
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items.forEach { item ->
            val charCount = item.question.length
            val cellSize = 44.dp
            val cardPadding = 9.dp
            // Width grows with the question length, e.g. 3 characters give 9*2 + 44*3 = 150dp. An
            // empty question leaves an 18dp card with no cells.
            val cardWidth = cardPadding * 2 + cellSize * charCount
            // Fits the answer row: 55dp top offset plus the 44dp cell ends at 99dp, leaving 4dp
            // below.
            val cardHeight = 103.dp
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(11.dp))
                    .width(cardWidth)
                    .height(cardHeight)
                    .background(Color(0xFFF6F7FB)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Cells are placed by start padding inside a TopStart Box rather than a Row, so
                // every child is offset from the card's left edge.
                item.question.forEachIndexed { index, char ->
                    val xOffset = cardPadding + cellSize * index
                    // Question character in the upper row
                    ShareUiHanziGridText(
                        text = char.toString(),
                        fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                        modifier = Modifier
                            .padding(start = xOffset, top = cardPadding)
                            .size(40.dp),
                        color = Color(0xFFC0B5F6),
                        fontWeight = FontWeight.Normal,
                        textScale = 1f,
                    )
                    // The kid's handwritten answer in the lower row
                    Box(
                        modifier = Modifier
                            .padding(start = xOffset - 2.dp, top = 55.dp)
                            .clip(dictationAnswerCellShape(index, item.question.lastIndex))
                            .size(cellSize)
                            .background(Color.White),
                        contentAlignment = Alignment.Center,
                    ) {
                        // If there are fewer answers than characters, the missing cells get an
                        // empty URL instead of an index error.
                        ShareUiRemoteImage(
                            url = item.kidAnswers.getOrNull(index).orEmpty(),
                            contentDescription = null,
                            modifier = Modifier.size(cellSize),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Drawn after the answer cell so it sits on top. It is offset 1dp up and left
                    // and is 2dp larger, so it overhangs the 44dp cell by 1dp on every side.
                    if (shouldShowWrongMark(item, index)) {
                        Image(
                            painter = painterResource(Res.drawable.share_ui_ic_practice_wrong_mark),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = xOffset - 3.dp, top = 54.dp)
                                .size(46.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChinesePinyinGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Flattens pinyin sections into their rows. Items of any other type are skipped.
    val rows = buildList<ChineseSimpleDisplayItem> {
        group.items.forEach { item ->
            when (item) {
                is ChinesePinyinSectionDisplayItem -> addAll(item.rows)
                is ChineseSimpleDisplayItem -> add(item)
                else -> Unit
            }
        }
    }
    // An empty group draws nothing at all, not even an empty column.
    if (rows.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { item ->
            ChinesePinyinItemCard(item = item, controller = controller)
        }
    }
}
