/*
 * Renders the extra configuration blocks of the English daily plan edit screen: mode, extraction
 * scope, special items and extraction count. Each composable keeps no selection of its own and
 * reads and writes state passed in by the caller: a MutableState<Int> for mode and scope, a
 * SnapshotStateList<Int> for special items, and a MutableState<TextFieldValue> with a
 * MutableIntState for the count. A tap writes the tapped item's id into that state, and
 * recomposition redraws each radio or checkbox icon by comparing ids. Special-item taps go through
 * toggleSpecialItem, and count edits go through onScopeCountChanged before a LaunchedEffect clamps
 * the text to maxCount.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.common.R
import com.tortetra.base.views.LabelItemView
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.textColorPrimary
import com.tortetra.ui.theme.textColorSecondary

/**
 * 作用：英语日报编辑页附加配置视图集合。
 * 功能介绍：提供模式单选、抽取范围单选、特殊项多选和抽取数量输入四个配置块。
 */

/**
 * 作用：显示模式选择块。
 * 功能介绍：封装两种模式的单选展示与交互。
 */
@Composable
fun EngFlashcardModeView(
    modifier: Modifier,
    selectedMode: MutableState<Int>
) {
    // Built once and reused across recompositions; the ids 1 and 2 are the values stored in
    // selectedMode, while the names are display text only.
    val items = remember {
        listOf(
            EngScopeSelectItem(1, getString(com.drarevik.common.R.string.eng_flashcard_mode_option_1)),
            EngScopeSelectItem(2, getString(com.drarevik.common.R.string.eng_flashcard_mode_option_2))
        )
    }
    Column(
        modifier = modifier.padding(20.dp),
    ) {
        LabelItemView(label = getString(com.drarevik.common.R.string.eng_flashcard_mode_title))
        Spacer(modifier = Modifier.height(6.dp))
        items.forEach { item ->
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clickableNoRippleNoDelay {
                        // Tapping the already selected row writes the same id again, so this block
                        // cannot clear a selection, only move it.
                        selectedMode.value = item.id
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Reading selectedMode.value here makes each row recompose on change; if the state
                // holds an id other than 1 or 2, no row shows as checked.
                Image(
                    modifier = Modifier.size(16.dp),
                    painter = painterResource(if (selectedMode.value == item.id) R.mipmap.ic_radio_checked else R.mipmap.ic_radio_unchecked),
                    contentDescription = null
                )
                Text(
                    modifier = Modifier.padding(start = 8.dp),
                    text = item.name,
                    style = customTextStyle(
                        color = textColorPrimary,
                        fontSize = 14.sp
                    )
                )
            }
        }
    }
}

/**
 * 作用：显示抽取范围块。
 * 功能介绍：封装三种抽取范围的单选展示与交互，并在下方显示说明文字。
 */
@Composable
fun EngDailyScopeView(
    modifier: Modifier,
    selectedScopeId: MutableState<Int>
) {
    // Rows are shown in the order 2, 1, 0; only the ids are stored, so reordering this list
    // changes layout but not the saved value.
    val items = remember {
        listOf(
            EngScopeSelectItem(2, getString(com.drarevik.common.R.string.eng_daily_scope_option_2)),
            EngScopeSelectItem(1, getString(com.drarevik.common.R.string.eng_daily_scope_option_1)),
            EngScopeSelectItem(0, getString(com.drarevik.common.R.string.eng_daily_scope_option_0))
        )
    }
    Column(
        modifier = modifier.padding(20.dp),
    ) {
        LabelItemView(label = getString(com.drarevik.common.R.string.eng_daily_scope_title))
        Spacer(modifier = Modifier.height(6.dp))
        items.forEach { item ->
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clickableNoRippleNoDelay {
                        // Same single-choice rule as the mode block: the row's id replaces
                        // whatever scope was stored.
                        selectedScopeId.value = item.id
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    modifier = Modifier.size(16.dp),
                    painter = painterResource(if (selectedScopeId.value == item.id) R.mipmap.ic_radio_checked else R.mipmap.ic_radio_unchecked),
                    contentDescription = null
                )
                Text(
                    modifier = Modifier.padding(start = 8.dp),
                    text = item.name,
                    style = customTextStyle(
                        color = textColorPrimary,
                        fontSize = 14.sp
                    )
                )
                // id 为 2 的选项后附加一个标记图
                if (item.id == 2) {
                    // The fixed 41×16 dp badge appears only in the row whose id is 2, whatever is
                    // selected.
                    Image(
                        modifier = Modifier
                            .width(41.dp)
                            .height(16.dp),
                        painter = painterResource(R.mipmap.ic_scope_badge),
                        contentDescription = null
                    )
                }
            }
        }
        // The tip is placed after all rows and does not depend on the selection.
        Text(
            modifier = Modifier
                .padding(top = 10.dp),
            text = getString(com.drarevik.common.R.string.eng_daily_scope_tip),
            style = customTextStyle(
                color = textColorSecondary,
                fontSize = 12.sp
            )
        )
    }
}

/**
 * 作用：显示特殊项多选块。
 * 功能介绍：封装四个特殊项的多选展示，id 为 2 和 4 的项不可切换。
 */
@Composable
fun EngScopeSpecialItemView(
    modifier: Modifier,
    selectedItems: SnapshotStateList<Int>
) {
    // Displayed in the order 1, 3, 2, 4; ids 2 and 4 cannot be toggled, so whether they appear
    // checked depends only on what the caller put into selectedItems.
    val items = remember {
        listOf(
            EngScopeSelectItem(1, getString(com.drarevik.common.R.string.eng_scope_special_option_1)),
            EngScopeSelectItem(3, getString(com.drarevik.common.R.string.eng_scope_special_option_3)),
            EngScopeSelectItem(2, getString(com.drarevik.common.R.string.eng_scope_special_option_2)),
            EngScopeSelectItem(4, getString(com.drarevik.common.R.string.eng_scope_special_option_4))
        )
    }
    Column(
        modifier = modifier.padding(20.dp),
    ) {
        LabelItemView(label = getString(com.drarevik.common.R.string.eng_scope_special_title))
        Spacer(modifier = Modifier.height(20.dp))
        // The index is used only for spacing: with four items, rows 0 to 2 get 14 dp bottom
        // padding and the last row gets 0.
        items.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .padding(bottom = if (index == items.lastIndex) 0.dp else 14.dp)
                    .fillMaxWidth()
                    .clickableNoRippleNoDelay {
                        toggleSpecialItem(item, selectedItems)
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A row is checked when its id appears anywhere in the list, so a duplicated id
                // still shows one checked box.
                Image(
                    modifier = Modifier.size(16.dp),
                    painter = painterResource(
                        if (selectedItems.contains(item.id)) R.mipmap.ic_checkbox_checked else R.mipmap.ic_checkbox_unchecked
                    ),
                    contentDescription = null
                )
                Text(
                    modifier = Modifier.padding(start = 8.dp),
                    text = item.name,
                    style = customTextStyle(
                        color = textColorPrimary,
                        fontSize = 14.sp,
                        lineHeight = 14.sp
                    )
                )
            }
        }
    }
}

/**
 * 作用：处理特殊项勾选切换。
 * 功能介绍：id 为 2 或 4 的项不响应，其他项在选中与未选中之间切换。
 */
fun toggleSpecialItem(item: EngScopeSelectItem, selectedItems: SnapshotStateList<Int>) {
    // Ids 2 and 4 return before any change, so their membership stays exactly as the caller set
    // it.
    if (item.id == 2 || item.id == 4) {
        return
    }
    // remove takes out one occurrence of the id, and add appends at the end, so the list keeps tap
    // order, not display order; for example tapping 3 and then 1 gives [3, 1] when the list starts
    // empty.
    if (selectedItems.contains(item.id)) {
        selectedItems.remove(item.id)
    } else {
        selectedItems.add(item.id)
    }
}

/**
 * 作用：显示抽取数量输入块。
 * 功能介绍：支持输入最多 3 位的数字，超过上限时改为上限值。
 */
@Composable
fun EngScopeCountView(
    modifier: Modifier,
    text: MutableState<TextFieldValue>,
    maxCount: MutableIntState
) {
    // Keyed on both the text and maxCount, so lowering maxCount also clamps text that is already
    // there; empty text counts as 1 and is left empty unless maxCount is below 1. For example with
    // maxCount 50, typing "120" is replaced by "50". This runs after composition, so the
    // over-limit text is shown for a frame first.
    LaunchedEffect(text.value.text, maxCount.value) {
        if ((text.value.text.toIntOrNull() ?: 1) > maxCount.value) {
            text.value = text.value.copy(
                text = maxCount.value.toString(),
            )
        }
    }
    // Prefix text, input field and suffix text sit in one vertically centered row.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = getString(com.drarevik.common.R.string.eng_scope_count_prefix),
            style = customTextStyle(
                color = textColorPrimary,
                fontSize = 14.sp,
                lineHeight = 18.sp
            ),
            modifier = Modifier.padding(end = 6.dp)
        )
        // The fixed 32 dp square holds up to three digits centered, and the decorationBox draws
        // only the bare input with no border or placeholder.
        BasicTextField(
            value = text.value,
            onValueChange = { newValue -> onScopeCountChanged(text, newValue) },
            modifier = Modifier.size(32.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = customTextStyle(
                color = appTheme.primaryColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(appTheme.primaryColor),
            decorationBox = { innerTextField -> innerTextField() }
        )
        Text(
            text = getString(com.drarevik.common.R.string.eng_scope_count_suffix),
            style = customTextStyle(
                color = textColorPrimary,
                fontSize = 14.sp,
                lineHeight = 18.sp
            ),
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}

/**
 * 作用：处理抽取数量输入变化。
 * 功能介绍：仅保留数字，最长 3 位，全为 0 时改为 1，光标移到末尾。
 */
fun onScopeCountChanged(text: MutableState<TextFieldValue>, newValue: TextFieldValue) {
    // Drops every non-digit before cutting to three characters, so pasting "a1b2c3d4" yields
    // "123".
    val filtered = newValue.text.filter { it.isDigit() }
        .take(3)
    // Empty input stays empty so the user can clear the field; any all-zero input such as "000"
    // becomes "1"; other leading zeros stay, so "007" is kept and later compared as 7.
    val normalized = when {
        filtered.isEmpty() -> ""
        filtered.toInt() == 0 -> "1"
        else -> filtered
    }
    // The cursor is placed at the end because filtering can shift character positions and leave
    // the typed selection pointing at the wrong place; the rest of newValue, such as composition,
    // is carried over.
    text.value = newValue.copy(
        text = normalized,
        selection = TextRange(normalized.length)
    )
}
