/*
 * Draws one calendar day cell in a lazy grid, taking the day from days by index. The 37dp box
 * stacks up to three layers: a filled circle behind today, the day number, and a small status dot
 * below it. The text colour and whether the dot appears come from the day's isCurrentMonth,
 * isToday and isAfterToday flags, and the dot's colour from isSign().
 */
package com.drarevik.pratices.ui.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.customTextStyle

class PracticeRecordSignCalendarDayCellLambda(
    val days: List<CalendarDay>
) {
    @Composable
    fun LazyGridItemScope.drawDayCell(index : Int) {
        // Throws if index is outside days, so the grid's item count must match this list.
        val day = days[index]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(37.dp),
            contentAlignment = Alignment.Center
        ) {
            // Today Circle
            if (day.isToday) {
                // Drawn before the Text, so the circle sits behind the number; at 31dp with 1dp
                // bottom padding it fits inside the 37dp cell.
                Spacer(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 1.dp)
                        .clip(CircleShape)
                        .size(31.dp)
                        .background(Color(0xFF9991F2))
                )
            }

            // Day Number
            Text(
                text = "${day.day}",
                modifier = Modifier
                    .align(Alignment.Center),
                style = customTextStyle(
                    color = when {
                        // Checked first, so a day outside the current month stays faded even when
                        // it is today.
                        !day.isCurrentMonth -> Color(0x4C333333)
                        // Near-white text stands out against today's filled circle.
                        day.isToday -> Color(0xE5FFFFFF)
                        else -> Color(0xE5333333)
                    },
                    fontSize = 12.sp
                )
            )

            // chấm ở bottom
            if (day.isCurrentMonth && !day.isAfterToday) {
                // Only current-month days that are not after today get a dot, green when
                // isSign().value is true and grey otherwise.
                Spacer(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 4.dp)
                        .clip(CircleShape)
                        .size(5.dp)
                        .background(if(day.isSign().value) Color(0xFF46D830) else Color(0xFFDFDFDF))
                )
            }
        }
    }
}
