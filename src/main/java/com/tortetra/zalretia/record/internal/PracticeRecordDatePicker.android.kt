/*
 * Returns a remembered launcher that opens a date picker dialog preset to a year-month-day string
 * and bounded by optional min and max strings, then reports the pick in the same dash-separated
 * form; parseDate reads the preset and both bounds, and formatDate writes the result.
 */
package com.tortetra.zalretia.record.internal

import android.app.DatePickerDialog
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.tortetra.zalretia.R
import java.util.Calendar
import java.util.Locale

@Composable
internal fun rememberPracticeRecordDatePickerLauncher(
    onDateSelected: (String) -> Unit,
    minDate: String = "",
    maxDate: String = "",
): (String) -> Unit {
    val context = LocalContext.current
    return remember(context, onDateSelected, minDate, maxDate) {
        { selectedDate: String ->
            val calendar = Calendar.getInstance()
            // Empty or malformed input keeps the current date; the 1-based month is shifted to
            // Calendar's 0-based month, so a month part of 3 becomes 2.
            parseDate(selectedDate)?.let { (year, month, day) ->
                calendar.set(year, month - 1, day)
            }
            val dialog = DatePickerDialog(
                context,
                R.style.ShareUi_DatePickerDialog,
                { _, year, month, day ->
                    onDateSelected(formatDate(year, month + 1, day))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
            )
            // A bound that fails to parse, including the empty default, leaves that side
            // unbounded.
            dateInMillis(minDate)?.let { dialog.datePicker.minDate = it }
            dateInMillis(maxDate)?.let { dialog.datePicker.maxDate = it }
            // Stretches the picker's first child view to the full width; reassigning layoutParams
            // makes the change take effect.
            dialog.datePicker.getChildAt(0)?.let { child ->
                val layoutParams = child.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                child.layoutParams = layoutParams
            }
            dialog.show()
        }
    }
}

private fun parseDate(date: String): Triple<Int, Int, Int>? {
    val parts = date.split("-")
    if (parts.size != 3) return null
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull()?.takeIf { it in 1..12 } ?: return null
    val day = parts[2].toIntOrNull()?.takeIf { it in 1..31 } ?: return null
    return Triple(year, month, day)
}

private fun formatDate(year: Int, month: Int, day: Int): String {
    // Locale.US keeps ASCII digits on any device; year 5, month 3, day 7 gives 0005-03-07.
    return String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
}

private fun dateInMillis(date: String): Long? {
    val parsed = parseDate(date) ?: return null
    return Calendar.getInstance().apply {
        clear()
        set(parsed.first, parsed.second - 1, parsed.third)
    }.timeInMillis
}
