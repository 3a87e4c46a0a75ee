/*
 * Draws the text editor's tool row and keeps no state of its own. The reverse mode and selected
 * colour come from the caller, and each tap only reports the wanted value, so the row changes only
 * when the caller passes new values back in.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The text editor's tool row: a reverse toggle ("A", filled while [reverse]) and one dot of [itemSize] per colour,
 * the [selectedColor] ringed; taps hand the new reverse mode or colour on.
 */
@Composable
internal fun EditTextFieldOutlineBox(
    colors: List<Color>,
    itemSize: Dp,
    selectedColor: Color,
    reverse: Boolean,
    modifier: Modifier,
    onReverseChange: (Boolean) -> Unit,
    onColorChange: (Color) -> Unit,
) {
    // SpaceBetween spreads the reverse toggle, placed first, and the colour dots across the row's
    // width.
    Row(modifier.padding(16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Box(
            Modifier.size(itemSize).background(if (reverse) Color.White else Color.Transparent, RoundedCornerShape(4.dp))
                .border(1.dp, Color.White, RoundedCornerShape(4.dp)).clickable { onReverseChange(!reverse) },
            contentAlignment = Alignment.Center
        ) {
            // The letter's colour flips with the box's fill so it stays visible: black on white
            // while reverse, white on transparent otherwise.
            Text("A", color = if (reverse) Color.Black else Color.White, fontSize = 14.sp)
        }
        // The ring is chosen by equality, so a selectedColor missing from colors rings no dot, and
        // each duplicate of it is ringed. Padding before the background leaves a 3 dp gap between
        // the ring and the fill.
        colors.forEach { color ->
            Box(
                Modifier.size(itemSize).border(if (color == selectedColor) 3.dp else 1.dp, Color.White, CircleShape)
                    .padding(3.dp).background(color, CircleShape).clickable { onColorChange(color) }
            )
        }
    }
}
