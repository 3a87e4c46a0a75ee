/*
 * Shows the selected option's name in a rounded box; a tap opens a DropdownMenu of all options.
 * The open state is local to this composable and starts closed. A pick or a dismiss closes the
 * menu, and only a pick calls onItemSelected. The caller owns the selection and must pass the new
 * selectedId back for the label to change.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.modifier.customClickable
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.colorDropDown
import com.tortetra.ui.theme.colorTextPrimary

/**
 * Drop-down of the old notebook's textbook and lesson pickers: shows the option whose unitId is
 * [selectedId] and lists all [options]; a pick closes the list and hands the option on.
 */
@Composable
fun UnitDropDown(
    modifier: Modifier = Modifier,
    selectedId: Int,
    options: List<DropDownItem>,
    onDismiss: (() -> Unit)? = null,
    color: Color = colorDropDown,
    maxItemWidth: Int? = null,
    onItemSelected: (DropDownItem) -> Unit,
) {
    // Local open state; it resets to closed when this composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .background(color, RoundedCornerShape(16.dp))
            .customClickable { expanded = true },
        contentAlignment = Alignment.CenterStart
    ) {
        // The label is the name of the first option whose unitId equals selectedId; with no match
        // it is empty.
        Text(
            modifier = Modifier.padding(horizontal = 12.dp),
            text = options.firstOrNull { it.unitId == selectedId }?.unitName.orEmpty(),
            style = appTextStyle(color = colorTextPrimary, fontSize = 12.sp),
            maxLines = 1
        )
        // A dismiss closes the menu and calls onDismiss; choosing an item closes it without
        // calling onDismiss.
        DropdownMenu(
            expanded = expanded,
            modifier = if (maxItemWidth != null) Modifier.widthIn(max = maxItemWidth.dp) else Modifier,
            onDismissRequest = {
                expanded = false
                onDismiss?.invoke()
            }
        ) {
            // Items follow the order of options, with no mark on the selected one.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.unitName, style = appTextStyle(color = colorTextPrimary, fontSize = 12.sp)) },
                    onClick = {
                        expanded = false
                        onItemSelected(option)
                    }
                )
            }
        }
    }
}
