/*
 * Draws one textbook chip in a lazy list: its label sits on a rounded background that is filled
 * with white text when its index matches the controller's selectedTextbookIndex, and pale with
 * dark text otherwise. Tapping the chip runs a TextbookSelectAction, which reports the index to
 * controller.onTextbookSelected.
 */
package com.tortetra.zalretia.errpractice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_333

private class ErrPracticeTextbookItem(
    private val items: List<Any>,
    private val controller: ShareUiErrPracticeController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item reached here must be an ErrPracticeTextbook, or the cast throws.
        val textbook = items[index] as ErrPracticeTextbook
        // Selection is matched by position, so reordering items changes which chip shows as
        // selected.
        val selected = index == controller.selectedTextbookIndex
        // Clip comes before background so the fill is rounded, and the click handler comes before
        // padding so the padded area also takes taps.
        Text(
            text = textbook.label,
            style = errPracticeTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = if (selected) Color.White else color_333,
                lineHeight = 17.sp
            ),
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) Color(0xFF9991F2) else Color(0x339991F2))
                .clickableNoRipple(onClick = TextbookSelectAction(controller, index))
                .padding(horizontal = 10.dp, vertical = 8.dp)
        )
    }
}
