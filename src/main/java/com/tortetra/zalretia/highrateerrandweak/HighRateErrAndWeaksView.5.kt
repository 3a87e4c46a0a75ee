package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111

/** 以两列网格展示英文单词；薄弱项分组会先转换成单词条目。 */
@Composable
private fun HighRateEnglishWordGroup(group: ShareUiHighRateErrAndWeakDisplayGroup, style: HighRateMistakeStyle) {
    val items = when (group.source) {
        // Weak items carry no mistake count, so 0 is used and they never show a badge. Items of
        // any other type in the group are dropped here.
        ShareUiHighRateErrAndWeakDisplaySource.Weak -> group.items.filterIsInstance<HighRateWeakChipDisplayItem>().map {
            HighRateEnglishWordDisplayItem(
                word = it.content,
                translation = it.description,
                mistakeCount = 0,
                rawJson = it.rawJson
            )
        }
        else -> group.items.filterIsInstance<HighRateEnglishWordDisplayItem>()
    }

    // With no items, nothing is drawn, not even the top padding.
    if (items.isEmpty()) {
        return
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .height((78 * ((items.size + 1) / 2)).dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(items) { item ->
            HighRateEnglishWordItem(item, style)
        }
    }
}

/** 单个英文词块：单词、可选标签与释义，错题次数大于 0 时在右上角显示角标。 */
@Composable
fun HighRateEnglishWordItem(
    item: HighRateEnglishWordDisplayItem,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
    showTag: Boolean = true
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(68.dp)
            .background(Color(0xFFF6F7FB))
    ) {
        // The 42dp end padding keeps the text clear of the top-end badge. It applies only when the
        // badge is shown.
        Column(modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = if (item.mistakeCount > 0) 42.dp else 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the tag keep its width, up to 64dp, so a long word is cut short
                // first.
                Text(
                    text = item.word,
                    modifier = Modifier.weight(1f),
                    style = highRateTextStyle(
                        style = controller,
                        fontSize = 17.sp,
                        color = color_111,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank tag is hidden even when showTag is true.
                if (showTag && item.tag.isNotBlank()) {
                    Text(
                        text = item.tag,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .widthIn(max = 64.dp),
                        style = highRateTextStyle(
                            style = controller,
                            fontSize = 10.sp,
                            color = Color(0xFF727794),
                            lineHeight = 14.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = item.translation,
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 12.sp,
                    color = color_111,
                    lineHeight = 17.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The badge comes after the Column so it is drawn on top of the text.
        if (item.mistakeCount > 0) {
            HighRateMistakeCountBadge(
                style = controller,
                count = item.mistakeCount,
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
    }
}
