package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.components.ShareUiRemoteImage
import com.tortetra.zalretia.errnotebook.ErrNoteBookPoetryFormatter

import org.jetbrains.compose.resources.painterResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_img_place_holder_1_1

@Composable
fun HighRateChinesePoetryItem(
    item: HighRateChineseSimpleDisplayItem,
    controller: HighRateMistakeStyle,
    showSummary: Boolean,
    onClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F7FB))
            .then(
                if (onClick == null) {
                    Modifier
                } else {
                    Modifier.clickableNoRipple {
                        onClick(item)
                    }
                },
            ),
    ) {
        Column(
            modifier = Modifier
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
                .fillMaxWidth(),
        ) {
            val title = if (showSummary) {
                // Keyed on both title and subtitle, so the summary is rebuilt only when one of
                // them changes.
                remember(item.title, item.subtitle) {
                    ErrNoteBookPoetryFormatter.summary(
                        content = item.subtitle,
                        poetryTitle = item.title,
                    )
                }
            } else {
                item.title
            }
            Text(
                text = title,
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 14.sp,
                    color = color_111,
                    lineHeight = 20.sp,
                ),
                maxLines = if (showSummary) {
                    1
                } else {
                    Int.MAX_VALUE
                },
                overflow = TextOverflow.Ellipsis,
            )
            // The tag shows only in full mode, and only when it has visible text.
            if (!showSummary && !item.tag.isBlank()) {
                Text(
                    text = item.tag,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFFE5E7F1))
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    style = highRateTextStyle(
                        style = controller,
                        fontSize = 10.sp,
                        color = Color(0xFF727794),
                        lineHeight = 14.sp,
                    ),
                )
            }
        }
        // The badge comes after the Column in the Box, so it is drawn on top at the top-end
        // corner.
        HighRateMistakeCountBadge(
            style = controller,
            mistakeCount = item.mistakeCount,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}

@Composable
private fun HighRateChineseRadicalGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    // Items of any other display type are dropped here, so they count toward neither the rows nor
    // the height.
    val items = group.items.filterIsInstance<HighRateChineseRadicalDisplayItem>()
    val columnCount = 2
    // Ceiling division, so a partial last row still counts: 5 items in 2 columns gives 3 rows, and
    // 0 items gives 0 rows.
    val rowCount = (items.size + columnCount - 1) / columnCount
    // Example: 3 rows give 84 * 3 + 10 * 2 = 272dp. With no items the spacing term is held at 0,
    // so the height is 0dp rather than -10dp.
    val itemHeight = 84.dp
    val verticalSpacing = 10.dp
    // Height of all rows plus the spacing between them.
    val gridHeight = itemHeight * rowCount + verticalSpacing * (rowCount - 1).coerceAtLeast(0)
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .animateContentSize(),
    ) {
        // The grid gets a computed height and scrolling is off, so every row is laid out at once.
        // The height sum only matches if verticalSpacing equals the spacedBy value and itemHeight
        // equals the real row height.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columnCount),
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            userScrollEnabled = false,
        ) {
            items(items = items) { item ->
                HighRateChineseRadicalItem(
                    item = item,
                    controller = style,
                )
            }
        }
    }
}

@Composable
fun HighRateChineseRadicalItem(
    item: HighRateChineseRadicalDisplayItem,
    controller: HighRateMistakeStyle,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .size(58.dp)
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.Center,
    ) {
        // Takes the first non-blank answer. If the list is empty or all answers are blank, the url
        // becomes an empty string.
        val imageUrl = item.answers.firstOrNull { it.isNotBlank() }.orEmpty()
        ShareUiRemoteImage(
            url = imageUrl,
            contentDescription = "正确偏旁部首",
            modifier = Modifier
                .size(40.dp),
            contentScale = ContentScale.Fit,
            placeholder = painterResource(Res.drawable.share_ui_img_place_holder_1_1),
        )
        HighRateMistakeCountBadge(
            style = controller,
            mistakeCount = item.mistakeCount,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}
