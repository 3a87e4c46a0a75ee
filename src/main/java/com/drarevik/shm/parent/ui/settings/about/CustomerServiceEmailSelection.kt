/*
 * Closes an active ActionMode and clears the TextView's focus when a position, converted to window
 * coordinates, lies outside the TextView.
 */
package com.drarevik.shm.parent.ui.settings.about

import android.view.ActionMode
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class CustomerServiceEmailSelection {
    // 封装状态
    var layoutCoordinates : LayoutCoordinates? = null
    var textView: TextView? = null
    var actionMode: ActionMode? = null

    fun dismissIfOutside(position: Offset) {
        val mode = actionMode ?: return
        val tv = textView ?: return
        // Does nothing unless all three fields are set and the coordinates are attached.
        val coord = layoutCoordinates?.takeIf { it.isAttached } ?: return

        val offset = coord.localToWindow(position)
        val loc = IntArray(2).also { tv.getLocationInWindow(it) }

        val x = offset.x
        val y = offset.y

        // Right and bottom edges are exclusive: with loc[0]=100 and width 50, x=150 counts as
        // outside.
        val inside = x >= loc[0] && x < loc[0] + tv.width &&
                y >= loc[1] && y < loc[1] + tv.height

        if (!inside) {
            mode.finish()
            tv.clearFocus()
        }
    }
}
