/*
 * Draws a section label: a small rounded purple bar beside bold 16sp text, both centred vertically
 * in a row that takes the caller's modifier.
 */
package com.tortetra.base.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.customTextStyle

@Composable
fun LabelItemView(label: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Background comes after clip, so the 4 by 16 dp bar is painted with 2 dp rounded corners.
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(2.dp))
                .width(4.dp)
                .height(16.dp)
                .background(color = Color(0xFF9991F2))
        )

        // The 8 dp start padding sets the gap between bar and text; the caller's modifier only
        // applies to the outer row.
        Text(
            text = label,
            style = customTextStyle(
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp
            ),
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
