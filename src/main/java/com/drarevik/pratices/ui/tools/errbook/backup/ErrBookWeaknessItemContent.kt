/*
 * Draws one lazy grid cell: the text at the given index in a 40dp-tall box, a bottom divider on
 * every cell and an end-edge divider on some. The Box stacks its children, so both dividers sit
 * over the text at the box edges.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.ui.theme.TextColor
import com.tortetra.ui.theme.customTextStyle

class ErrBookWeaknessItemContent(
    private val items: List<String>
) {
    @Composable
    fun LazyGridItemScope.itemContent(index: Int) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // maxLines 1 keeps each label to a single line so it stays within the fixed 40dp cell
            // height.
            Text(
                text = items[index],
                maxLines = 1,
                style = customTextStyle(
                    color = TextColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
            // Indices that are multiples of 3 skip the end divider; for example 0, 3 and 6 draw
            // none, while 1, 2, 4 and 5 draw one.
            if (index % 3 != 0) {
                // fillMaxHeight stretches the line over the box's full 40dp, and CenterEnd pins it
                // to the end edge.
                VerticalDivider(
                    modifier = Modifier
                        .width(1.1.dp)
                        .fillMaxHeight()
                        .align(Alignment.CenterEnd),
                    thickness = 1.1.dp, color = Color(0xFFEAEAEA)
                )
            }
            // Drawn for every index regardless of the check above, so each cell always has a
            // bottom separator.
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.1.dp)
                    .align(Alignment.BottomCenter),
                thickness = 1.1.dp, color = Color(0xFFEAEAEA)
            )
        }
    }
}
