/*
 * Draws one full-width header row for a group: a bold title, its count in full-width parentheses,
 * an optional subtitle, and, when enabled, an on/off hint and icon at the right edge. The caller
 * owns the toggle state; this row only reads and flips it, so the label and icon follow whatever
 * the caller stores.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.HintTextColor
import com.tortetra.ui.theme.SecondaryTextColor
import com.tortetra.ui.theme.customTextStyle

/**
 * showToggle alone has no effect: the hint, the icon and the click flip all also require a
 * non-null toggleState.
 */
@Composable
fun ErrNoteBookGroupLabel(text: String, count: Int, subtitle: String? = "", showToggle: Boolean = false, toggleState: MutableState<Boolean>? = null) {
    Row(
        // Clicking the label flips the toggle state when a toggle is shown
        modifier = Modifier.fillMaxWidth().clickableNoRipple {
            if (showToggle && toggleState != null) {
                toggleState.value = toggleState.value.not()
            }
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            style = customTextStyle(color = Color(0xFFA69FF3), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        )
        Text(
            text = "（${count}）",
            style = customTextStyle(color = SecondaryTextColor, fontSize = 14.sp)
        )
        // An empty subtitle, the default, adds no Text, so no 10dp gap follows the count.
        if(subtitle!!.isNotEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(start = 10.dp),
                style = customTextStyle(color = SecondaryTextColor, fontSize = 14.sp)
            )
        }

        // The weighted spacer takes all leftover width, which pushes the toggle hint and icon to
        // the row's end.
        Spacer(modifier = Modifier.weight(1f))
        if(showToggle && toggleState != null) {
            // Reading toggleState.value here means a flip from the click recomposes the hint and
            // icon together.
            Text(
                text = "(${if(toggleState.value) getString2(R.string.toggle_on) else getString2(R.string.toggle_off)})",
                style = customTextStyle(color = HintTextColor, fontSize = 12.sp)
            )

            Image(
                painter = painterResource(if(toggleState.value) R.mipmap.ic_toggle_on else R.mipmap.ic_toggle_off),
                contentDescription = "",
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}
