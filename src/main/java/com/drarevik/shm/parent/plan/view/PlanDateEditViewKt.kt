/*
 * Lays out a labeled date field for a plan form: a label, a date picker limited by a minimum and
 * optional maximum date, and an optional hint line underneath. The view keeps no state; the caller
 * holds the chosen date string, receives picks through onDateSelected and passes the value back in
 * as date.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.SecondaryTextColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun PlanDateEditView(
    label: String,
    minDate: String,
    date: String,
    maxDate: String? = null,
    pickerLabel: String = label,
    supportingText: AnnotatedString? = null,
    modifier: Modifier = Modifier,
    onDateSelected: (String) -> Unit,
) {
    Column(
        modifier = modifier
            .padding(top = 30.dp)
            .fillMaxWidth(),
    ) {
        PlanFormLabel(label)
        // pickerLabel defaults to label, so the picker title matches the field label unless a
        // caller overrides it.
        PlanDatePicker(
            minDate = minDate,
            date = date,
            title = pickerLabel,
            maxDate = maxDate,
            onDateSelected = onDateSelected,
        )
        if (supportingText != null) {
            Text(
                text = supportingText,
                modifier = Modifier.padding(top = 6.dp),
                style = SecondaryTextColor.customTextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
            )
        }
    }
}
