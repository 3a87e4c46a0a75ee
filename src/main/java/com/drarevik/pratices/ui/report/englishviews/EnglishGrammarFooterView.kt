/*
 * Draws the bottom cap of a grammar group card: a 10 dp strip in the same fill color as the header
 * and item rows, with only its bottom corners rounded so it closes off the squared rows stacked
 * above it.
 */
package com.drarevik.pratices.ui.report.englishviews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun drawFooterSpacer() {
    // The 16 dp horizontal padding comes before clip and background, so the rounded fill is inset
    // from the parent on both sides rather than drawn under the padding.
    Spacer(
        modifier =
            Modifier
                .padding(horizontal = 16.dp)
                .clip(
                    RoundedCornerShape(
                        bottomStart = 10.dp,
                        bottomEnd = 10.dp,
                        topStart = 0.dp,
                        topEnd = 0.dp,
                    ),
                )
                .fillMaxWidth()
                .height(10.dp)
                .background(Color(0xFFF0EFFF)),
    )
}
