/*
 * Draws a province picker and a city picker side by side, or a single status or retry line when
 * there are no areas to pick from. ProvinceCitySelectors reads AreaSelectionState and, when it has
 * areas, feeds province options from themeAreas and city options from visibleCities into two
 * AreaSelector instances. Each selection is passed back as an area code through selectProvince or
 * selectCity. Each AreaSelector keeps its own open/closed flag and shows its options in a
 * CustomDropdownMenu as wide as the selector row.
 */
package com.tortetra.base.views.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.R
import com.tortetra.base.model.AreaBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.ColorTextHint
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * Shows the selected area's name, or defaultText when selected is null, and opens a menu of areas.
 * Picking an item hands only its code to onSelect. The caller is expected to pass the new
 * selection back in through selected, since this function keeps no selection of its own.
 */
@Composable
fun AreaSelector(
    defaultText: String,
    selected: AreaBean?,
    areas: List<AreaBean>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The menu collapses again whenever the options or the enabled flag change
    val expanded = remember(areas, enabled) { mutableStateOf(false) }
    // Taken here so that a tap on the row can clear focus and hide the soft keyboard before the
    // menu toggles.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // BoxWithConstraints provides maxWidth, which the menu below uses so it matches the row's
    // width.
    BoxWithConstraints(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF5F7F9))
                .clickableNoRipple(enabled = enabled && areas.isNotEmpty()) {
                    // The click is disabled when areas is empty, so an empty menu can never open.
                    // Because it toggles, a second tap on the row closes an open menu.
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    expanded.value = !expanded.value
                }
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no selection, the placeholder is drawn in a light grey instead of the primary
            // text colour. Long names are cut to one line with an ellipsis, and the 8dp end
            // padding keeps the text clear of the arrow.
            Text(
                text = selected?.name ?: defaultText,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                style = customTextStyle(
                    color = if (selected != null) ColorTextPrimary else Color(0xFFC8C9CF),
                    fontSize = 16.sp,
                    lineHeight = 22.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The arrow points up while the menu is open and down while it is closed.
            Image(
                painter = painterResource(if (expanded.value) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down),
                contentDescription = null,
                modifier = Modifier
                    .width(12.dp)
                    .height(6.dp)
            )
        }

        // The menu sits 4dp below the row. Tapping outside it closes the menu through
        // onDismissRequest.
        CustomDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(maxWidth),
            offset = DpOffset(0.dp, 4.dp)
        ) {
            // An item is tinted when its code equals the selected area's code. If selected is
            // null, selected?.code is null, so no item is tinted. Clicking an item reports its
            // code and then closes the menu.
            areas.forEach { area ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = area.name,
                            style = customTextStyle(
                                color = ColorTextPrimary,
                                fontSize = 16.sp,
                                lineHeight = 22.sp
                            )
                        )
                    },
                    onClick = {
                        onSelect(area.code)
                        expanded.value = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected?.code == area.code) Color(0x33B2AEF2)
                            else Color.Transparent
                        ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                )
            }
        }
    }
}

/**
 * Chooses between the two selectors and a status line, based on state.hasAreas. enabled is passed
 * on to both selectors and also gates the retry click.
 */
@Composable
fun ProvinceCitySelectors(
    state: AreaSelectionState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    if (state.hasAreas) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Both selectors have weight 1f, so they split the row's width equally after the 18dp
            // gap between them.
            AreaSelector(
                defaultText = getString2(R.string.select_province),
                selected = state.selectedProvince,
                areas = state.themeAreas,
                onSelect = state::selectProvince,
                modifier = Modifier.weight(1f),
                enabled = enabled
            )

            // City options come from state.visibleCities, a separate list from the province options.
            AreaSelector(
                defaultText = getString2(R.string.select_city),
                selected = state.selectedCity,
                areas = state.visibleCities,
                onSelect = state::selectCity,
                modifier = Modifier.weight(1f),
                enabled = enabled
            )
        }
    } else {
        // Only the retry message is clickable; otherwise a plain status text is shown
        val showRetry = state.isCityPanelOpen && !state.isProvincePanelOpen
        // The line is a clickable retry prompt in the theme's primary colour only when
        // isCityPanelOpen is true and isProvincePanelOpen is false. In every other combination it
        // shows area_status in the hint colour, and clicking does nothing.
        Text(
            text = getString2(if (showRetry) R.string.area_retry else R.string.area_status),
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF5F7F9))
                .clickableNoRipple(enabled = enabled && showRetry) { onRetry() }
                .padding(horizontal = 18.dp, vertical = 16.dp),
            style = customTextStyle(
                color = if (showRetry) getAppTheme().primaryColor else ColorTextHint,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        )
    }
}
