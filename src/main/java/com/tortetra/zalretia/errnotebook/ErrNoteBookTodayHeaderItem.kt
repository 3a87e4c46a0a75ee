/*
 * Adds one lazy-list item per dropdown option, drawn as a rounded chip whose fill and text colour
 * show whether its key matches the controller's selected textbook key; tapping a chip hands its
 * key to the controller.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_333

internal fun LazyListScope.ErrNoteBookTodayHeaderItem(
    items: List<ShareUiErrNotebookDropdownOption>,
    controller: ShareUiErrNotebookController,
) {
    items(items) { option ->
        val selected = controller.selectedTextbookKey() == option.key
        // Clipping comes before the background so the fill takes the rounded shape, and padding
        // comes last so the whole padded chip responds to taps.
        Text(
            text = option.label,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (selected) {
                        // The selected chip gets the opaque colour, and other chips get the same
                        // hue at 0x33 alpha, about 20% opacity.
                        Color(0xFF9991F2)
                    } else {
                        Color(0x339991F2)
                    },
                )
                .clickableNoRipple(
                    remember(controller, option) {
                        { controller.onTextbookSelected(option.key) }
                    },
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            style = errNotebookTextStyle(
                controller,
                fontSize = 12.sp,
                color = if (selected) {
                    Color.White
                } else {
                    color_333
                },
                lineHeight = 17.sp,
            ),
            maxLines = 1,
        )
    }
}
