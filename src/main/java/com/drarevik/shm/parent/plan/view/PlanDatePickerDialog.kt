/*
 * Shows a Material 3 date picker dialog in which one shared accent color tints the header, the
 * selected day, the today marker and the year highlights. The public composable overrides the
 * theme's primary and onPrimary colors and passes its arguments to a private content composable.
 * That composable builds the color set and draws a custom header above a plain DatePicker, and
 * both read the caller's DatePickerState. The dialog writes only the state's display mode, so
 * onConfirm must read the chosen date from that state. Neither button hides the dialog on its own,
 * so the callbacks must close it.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.shm.parent.R
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle


/**
 * This is public and top-level, and it serves as the header background, the theme primary and the
 * selected-day, year and today colors below.
 */
val backgroundColor =  Color(0xFF9B98EE)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanDatePickerDialog(
    state: DatePickerState,
    title: String,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit
) {
    // With primary and onPrimary overridden in a nested MaterialTheme, the confirm and dismiss
    // Buttons take the accent fill and white text from their default colors, with no per-button
    // color setup.
    val colorScheme = MaterialTheme.colorScheme.copy(primary = backgroundColor, onPrimary = Color.White)
    MaterialTheme(colorScheme = colorScheme) {
        PlanDatePickerDialogContent(onDismissRequest, onConfirm, state, title)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlanDatePickerDialogContent(
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    state: DatePickerState,
    title: String
) {

    // Slots set to Color.Unspecified keep the library's default color. Only the current, selected
    // and today day and year slots get the accent or white, and the same object colors both the
    // dialog and the inner DatePicker.
    val colors = DatePickerDefaults.colors(
        containerColor = Color.Unspecified,
        titleContentColor = Color.Unspecified,
        headlineContentColor = Color.Unspecified,
        weekdayContentColor = Color.Unspecified,
        subheadContentColor = Color.Unspecified,
        navigationContentColor = Color.Unspecified,
        yearContentColor = Color.Unspecified,
        disabledYearContentColor = Color.Unspecified,
        currentYearContentColor = backgroundColor,
        selectedYearContentColor = Color.White,
        disabledSelectedYearContentColor = Color.Unspecified,
        selectedYearContainerColor = backgroundColor,
        disabledSelectedYearContainerColor = Color.Unspecified,
        dayContentColor = Color.Unspecified,
        disabledDayContentColor = Color.Unspecified,
        selectedDayContentColor = Color.White,
        disabledSelectedDayContentColor = Color.Unspecified,
        selectedDayContainerColor = backgroundColor,
        disabledSelectedDayContainerColor = Color.Unspecified,
        todayContentColor = backgroundColor,
        todayDateBorderColor = backgroundColor,
        dayInSelectionRangeContainerColor = Color.Unspecified,
        dayInSelectionRangeContentColor = Color.Unspecified,
        dividerColor = Color.Unspecified
    )
    // The formatter is remembered so that one instance survives recomposition and is shared by the
    // header and the picker, which keeps their date text consistent.
    val dateFormatter = remember { DatePickerDefaults.dateFormatter() }

    DatePickerDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = onConfirm,
                content = ComposableSingletonsPlanDatePickerDialogKt.confirmButtonContent
            )
        },
        dismissButton = {
            Button(
                onClick = onDismissRequest,
                content = ComposableSingletonsPlanDatePickerDialogKt.dismissButtonContent
            )
        },
        colors = colors,
        content = {
            Column {
                // Reading state.displayMode subscribes this block to it. When the toggle writes a
                // new mode, the block recomposes and the icon, its description and the headline
                // switch together. For example, a tap in Picker mode sets Input, and the next pass
                // shows the switch-to-picker icon and label.
                val displayMode = state.displayMode
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundColor)
                        .padding(start = 24.dp, top = 16.dp, end = 12.dp, bottom = 12.dp)
                ) {
                    // The caller's title is drawn in white at 16sp on the accent background.
                    Text(
                        modifier = Modifier,
                        text = title,
                        style = customTextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 22.sp
                        ),

                        )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This makes labelLarge the ambient style for the headline's date text, so
                        // it is smaller than the usual dialog headline.
                        ProvideTextStyle(MaterialTheme.typography.labelLarge) {
                            // weight(1f) gives the headline all the width left beside the toggle
                            // button and pushes the button to the end of the row. When no date is
                            // selected, the headline shows the library's placeholder for the
                            // current mode.
                            DatePickerDefaults.DatePickerHeadline(
                                selectedDateMillis = state.selectedDateMillis,
                                displayMode = state.displayMode,
                                dateFormatter = dateFormatter,
                                modifier = Modifier
                                    .weight(weight = 1f),
                                Color.White
                            )
                        }
                        // The button switches between the calendar grid and text entry. The
                        // picker's built-in toggle is turned off below, so this button is the only
                        // way to change modes.
                        IconButton(
                            onClick = {
                                state.displayMode = if (displayMode == DisplayMode.Picker)
                                    DisplayMode.Input
                                else DisplayMode.Picker
                            },
                            content = {
                                Icon(
                                    painter = painterResource(if (displayMode == DisplayMode.Picker)
                                        R.drawable.ic_switch_to_input_mode
                                    else R.mipmap.ic_switch_to_picker_mode),
                                    contentDescription = (if (displayMode == DisplayMode.Picker)
                                        Res.R.string.switch_to_input_mode
                                    else Res.R.string.switch_to_picker_mode).getString2(),
                                    Modifier.size(24.dp),
                                    Color.White
                                )
                            }
                        )
                    }
                }
                // The title and headline are null and the mode toggle is hidden because the custom
                // header above already provides them. The picker shares its state and formatter
                // with that header, so picking a day in the grid updates the headline at once.
                DatePicker(
                    state = state,
                    dateFormatter = dateFormatter,
                    colors = colors,
                    title = null,
                    headline = null,
                    showModeToggle = false
                )
            }
        },
    )
}
