/*
 * Draws a form section heading: a full-width row holding a small lavender accent bar followed by
 * the given text in bold 16sp primary style.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.textPrimary

/**
 * The caller passes only the text, so bar colour, sizes and spacing are fixed and every heading
 * drawn here looks the same.
 */
@Composable
fun PlanFormLabel(label: String) {
    // The row is 24dp tall and centres its children vertically, so the 15dp bar sits with 4.5dp of
    // space above and below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Small rounded accent bar in front of the label text
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(1.5.dp))
                .width(3.dp)
                .height(15.dp)
                .background(Color(0xFF9D94F4))
        )
        // The 7dp start padding is the only gap between the 3dp bar and the text.
        Text(
            text = label,
            modifier = Modifier
                .padding(start = 7.dp),
            style = textPrimary.customTextStyle(
                fontSize = 16.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}
