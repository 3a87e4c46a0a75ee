/*
 * Formats a millisecond duration as "mm:ss", or as "hh:mm:ss" once it reaches an hour, and draws
 * it as small white text on a translucent black rounded pill.
 */
package com.tortetra.photo_emo.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.TimeUnit
import kotlin.math.max

@Composable
fun VideoTime(time: Long, modifier: Modifier) {
    // The text is keyed on time, so it is rebuilt only when the duration changes and not on every
    // recomposition.
    val text = remember(time) {
        // Seconds are raised to at least 1 while the total minute count is 0, so 400 ms shows "00:01"
        // instead of "00:00".
        val seconds = (TimeUnit.MILLISECONDS.toSeconds(time) % 60).let {
            // 分钟数为 0 时秒数至少显示 01
            if (TimeUnit.MILLISECONDS.toMinutes(time) == 0L) max(1L, it) else it
        }
        val minutes = TimeUnit.MILLISECONDS.toMinutes(time) % 60
        // Hours are not wrapped, so 100 hours gives three digits, e.g. "100:00:00".
        val hours = TimeUnit.MILLISECONDS.toHours(time)

        // The hour field appears only from one full hour up. For example, 3,725,000 ms gives 1 h,
        // 2 min and 5 s, shown as "01:02:05", while 125,000 ms gives "02:05".
        if (hours > 0L) {
            "${hours.towDigits()}:${minutes.towDigits()}:${seconds.towDigits()}"
        } else {
            "${minutes.towDigits()}:${seconds.towDigits()}"
        }
    }
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
    ) {
        Text(text, color = Color(0xFFFFFFFF), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The %02d pattern pads integer values to at least two digits, so 5 becomes "05" and 123 stays
 * "123".
 */
fun Number.towDigits(): String = String.format("%02d", this)
