/*
 * Draws one day cell of a month calendar inside a lazy grid item, taking the day from the `days`
 * list by the grid index. The cell is a 37dp-high box that stacks up to three layers in order: a
 * purple 31dp circle when the day is today, the day number, and a 5dp dot for shown-month days up
 * to today. The dot is green when `isSign()` is true and grey otherwise.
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

/**
 * `days` is indexed directly, so the grid's item count must not exceed its size.
 */
class PracticeRecordDayCellItem(val days: List<CalendarDay>) {

    @Composable
    fun LazyGridItemScope.renderDayCell(index: Int) {
        // An index outside `days` throws here rather than drawing an empty cell.
        val day = days[index]
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(37.dp)
            , contentAlignment = Alignment.Center) {
            // Box draws children in order, so this circle comes first and the number is painted
            // over it.
            if (day.isToday) {
                Spacer(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 1.dp)
                        .clip(CircleShape)
                        .size(31.dp)
                        .background(Color(0xFF9991F2))
                )
            }
            val dayText = day.day.toString()
            // Today in the shown month gets near-white text on the circle, other shown-month days
            // dark text, and days from neighbouring months text faded to alpha 0x4C.
            val color = if (day.isCurrentMonth){
                if (day.isToday) Color(0xE5FFFFFF) else Color(0xE5333333)
            }else Color(0x4C333333)
            Text(
                text = dayText,
                modifier = Modifier.align(Alignment.Center),
                style = customTextStyle(color, 12.sp),
            )
            // Sign-in marker for past and current days of the shown month
            if (day.isCurrentMonth && !day.isAfterToday) {
                // Sits 4dp above the cell bottom, inside the circle, which has 1dp bottom padding
                // and a 31dp size, so on today the dot overlaps the circle.
                Spacer(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 4.dp)
                        .clip(CircleShape)
                        .size(5.dp)
                        .background(if (day.isSign().value) Color(0xFF46D830) else Color(0xFFDFDFDF))
                )
            }
        }
    }

}
