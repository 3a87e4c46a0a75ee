/*
 * Draws the grid cell at an index as a full-width, 32dp-high chip on color_bg with 4dp rounded
 * corners, showing the entry's content text centered.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_bg

private class HighRateWeakChipContent(
    private val items: List<HighRateWeakChipDisplayItem>,
    private val controller: HighRateMistakeStyle,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid's item count must equal items.size.
        val item = items[index]
        // clip comes before background, so the fill is cut to the rounded shape; with the order
        // reversed, the square background would still be painted.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .fillMaxWidth()
                .height(32.dp)
                .background(color_bg),
            contentAlignment = Alignment.Center
        ) {
            // The style comes from highRateTextStyle with the shared controller, set to black 12sp
            // text on a 17sp line height; the horizontal padding keeps text 8dp from each chip
            // edge, and textAlign centers every line when content wraps.
            Text(
                text = item.content,
                modifier = Modifier.padding(horizontal = 8.dp),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 12.sp,
                    color = Color.Black,
                    lineHeight = 17.sp
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}
