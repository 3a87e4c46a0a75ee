package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111

/**
 * Renders one card per item whose trimmed title is non-empty, each with its mistake count. Emits
 * nothing when no such item exists.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun HighRateChinesePinyinGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val displayItems = group.items
    // Items with a blank title are skipped
    val sectionTitles = displayItems.mapNotNull { displayItem ->
        val title = if (displayItem is HighRateChinesePinyinSectionDisplayItem) {
            // Whitespace-only titles are dropped, and the card shows the trimmed text.
            displayItem.sectionTitle.trim()
                .takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
        } else if (displayItem is HighRateChineseSimpleDisplayItem) {
            displayItem.title.trim()
                .takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
        } else {
            return@mapNotNull null
        }
        // The count comes from the same item the title came from, so each pair stays matched.
        title to when (displayItem) {
            is HighRateChinesePinyinSectionDisplayItem -> {
                displayItem.mistakeCount
            }

            is HighRateChineseSimpleDisplayItem -> {
                displayItem.mistakeCount
            }

            else -> 0
        }
    }
    // Returning before the Column means an empty group takes no layout space.
    if (sectionTitles.isEmpty()) {
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The first card gets 12.dp top padding and later ones get 10.dp, so three cards get 12,
        // 10 and 10.
        sectionTitles.forEachIndexed { index, (sectionTitle, count) ->
            HighRateChinesePinyinItemCard(
                title = sectionTitle,
                count = count,
                controller = style,
                modifier = Modifier.padding(
                    top = if (index == 0) 12.dp else 10.dp
                ),
            )
        }
    }
}

/**
 * Rounded card showing a single pinyin item with its mistake count badge.
 */
@Composable
fun HighRateChinesePinyinItemCard(
    title: String,
    count: Int,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color = Color(0xFFF6F7FB)),
        contentAlignment = Alignment.Center
    ) {
        // Box draws children in order, so the title text is drawn above the corner badge.
        HighRateMistakeCountBadge(
            style = controller,
            count = count,
            modifier = Modifier.align(Alignment.TopStart)
        )
        // Long titles are cut to one line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .fillMaxWidth(),
            style = highRateTextStyle(
                style = controller,
                fontSize = 14.sp,
                color = color_111,
                lineHeight = 20.sp,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun HighRateChinesePoetryGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
    shouldShowCopySyntax: Boolean,
    onClickCopySyntaxItem: (HighRateChineseSimpleDisplayItem) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only simple items are shown here, kept in group order. Items of any other type in the
        // group are ignored.
        val chineseSimpleDisplayItems =
            group.items.filterIsInstance<HighRateChineseSimpleDisplayItem>()

        // Every item gets 12.dp top padding, the first one included.
        chineseSimpleDisplayItems.forEach { item ->
            HighRateChinesePoetryItem(
                item = item,
                style = style,
                shouldShowCopySyntax = shouldShowCopySyntax,
                onClickCopySyntaxItem = onClickCopySyntaxItem,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}
