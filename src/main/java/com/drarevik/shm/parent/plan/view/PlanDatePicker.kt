/*
 * Shows a rounded row with the current date text and a calendar icon, and opens a date picker
 * dialog when either is tapped. A remembered boolean is the only state: the open, dismiss and
 * confirm helpers all flip it, and the dialog is composed only while it is true. Dates come in as
 * "yyyy-MM-dd" strings and are turned into UTC-midnight epoch millis. Those millis seed the
 * picker's selection and bound which days can be chosen. On confirm the chosen millis are read
 * back in UTC and handed to onDateSelected as a date string, while dismiss only closes the dialog.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.shm.parent.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.borderColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.surfaceColor
import com.tortetra.ui.theme.textColor
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

/***
 * <pre>
 *     desc    : 家长端学习计划-日期选择器
 * </pre>
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanDatePicker(
    minDate: String,
    date: String,
    title: String,
    maxDate: String? = null,
    modifier: Modifier = Modifier,
    onDateSelected: (String) -> Unit
) {
    // Remembered so the open flag survives recomposition; the row tap, the icon tap and both
    // dialog callbacks all read or write this one state object.
    val isDialogOpen = remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = modifier
            .padding(top = 20.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()          // 宽度占满
            .height(54.dp)
            .background(color = surfaceColor())
            .border(
                width = 1.dp,
                color = borderColor(),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(start = 20.dp, end = 16.dp)
            .clickableNoRipple { openDialog(isDialogOpen) }
    ) {
        // 中间区域：自动填满剩余空间，确保右侧按钮贴右
        Text(
            text = date,
            style = customTextStyle(
                color = textColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp,
            ),
            modifier = Modifier.weight(1f)
        )
        // 右侧按钮
        Image(
            painter = painterResource(R.mipmap.ic_calendar),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .clickableNoRipple { openCalendar(isDialogOpen) }
                .padding(start = 10.dp)
        )
    }

    // 日期选择弹窗
    if (isDialogOpen.value) {
        //最小日期 和 选中日期
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // An unparseable minDate falls back to today, so the lower bound is never missing.
        val minLocalDate = runCatching {
            LocalDate.parse(minDate, formatter)
        }.getOrElse { LocalDate.now() }
        // An unparseable date falls back to the minimum date, so the picker opens on the lower
        // bound instead of failing.
        val selectedLocalDate = runCatching {
            LocalDate.parse(date, formatter)
        }.getOrElse { minLocalDate }
        // Midnight in UTC because the Material3 picker counts days in UTC millis: a day N days
        // after the epoch becomes N × 86,400,000. Both bounds use the same conversion, so
        // comparisons line up exactly on day starts.
        val selectedMills = selectedLocalDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        //最小日期毫秒时间戳
        val minMills = minLocalDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        //最大日期毫秒时间戳
        val maxMills = maxDate
            ?.let { raw -> runCatching { LocalDate.parse(raw, formatter) }.getOrNull() }
            ?.atStartOfDay(ZoneOffset.UTC)
            ?.toInstant()
            ?.toEpochMilli()

        //日历选择器状态
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedMills,
            selectableDates = object : SelectableDates {
                // Both bounds are inclusive, because the checks are strict: a day equal to
                // minMills or maxMills stays selectable. A maxDate that is null or fails to parse
                // gives null maxMills, which leaves no upper limit.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // 最小日期限制：不能早于 minDate
                    if (utcTimeMillis < minMills) return false
                    // 最大日期限制：不能晚于 maxDate（存在时）
                    if (maxMills != null && utcTimeMillis > maxMills) return false
                    return true
                }
            }
        )
        // The picker state is remembered inside this branch, so it leaves composition when the
        // dialog closes. Each reopening therefore starts from the current date value rather than
        // from a stale selection.
        PlanDatePickerDialog(
            state = datePickerState,
            title = title,
            onDismissRequest = { dismissDialog(isDialogOpen) },
            onConfirm = {
                onDateConfirmed(isDialogOpen, datePickerState, onDateSelected)
            }
        )
    }
}

/**
 * Triggered by a tap anywhere on the row.
 */
private fun openDialog(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Sets the same flag as openDialog; the icon has its own click handler, so taps on it land here
 * instead.
 */
private fun openCalendar(state: MutableState<Boolean>) {
    state.value = true
}

private fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Closes the dialog before reading the selection, so it closes even when nothing is picked. In
 * that case the early return skips the callback and the caller's date is left unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun onDateConfirmed(
    state: MutableState<Boolean>,
    datePickerState: DatePickerState,
    onDateSelected: (String) -> Unit
) {
    state.value = false
    val millis = datePickerState.selectedDateMillis ?: return
    // The millis are read back in UTC to mirror the encoding, so the day does not shift.
    // LocalDate.toString gives ISO "yyyy-MM-dd", the same pattern the composable parses.
    val newDate = Instant.ofEpochMilli(millis)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .toString()
    onDateSelected(newDate)
}
