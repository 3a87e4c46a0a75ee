package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.ui.Color_333
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_err_book_up_arrow

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HighRateChineseStrokeGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
    onItemClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?
) {
    FlowRow(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Items of any other type in the group are silently skipped, so a group holding only other
        // item types renders an empty row.
        group.items.filterIsInstance<HighRateChineseSimpleDisplayItem>().forEach { item ->
            HighRateChineseStrokeItem(item, style, onItemClick)
        }
    }
}

@Composable
fun HighRateChineseStrokeItem(
    item: HighRateChineseSimpleDisplayItem,
    controller: HighRateMistakeStyle,
    onClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?
) {
    // Clip comes before background so the fill follows the 8.dp rounded corners.
    var modifier = Modifier
        .clip(RoundedCornerShape(8.dp))
        .size(58.dp)
        .background(Color(0xFFF6F7FB))
    // With no callback the tile gets no click modifier at all, rather than one that does nothing.
    if (onClick != null) {
        modifier = modifier.clickableNoRipple { onClick(item) }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Falls back to the general font family when no dedicated Hanzi font has been resolved.
        ShareUiHanziGridText(
            item.title,
            Modifier.size(40.dp),
            controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
            Color(0xFFC0B5F6),
            fontWeight = FontWeight.Normal,
            textScale = 1f
        )
        // Declared after the character so the badge draws on top of it in the corner.
        HighRateMistakeCountBadge(
            controller,
            item.mistakeCount,
            Modifier.align(Alignment.TopEnd)
        )
    }
}

@Composable
private fun HighRateDropdown(
    controller: ShareUiHighRateErrAndWeakController,
    modifier: Modifier = Modifier,
    selectedKey: Int,
    options: List<ShareUiHighRateErrAndWeakDropdownOption>,
    backgroundColor: Color,
    onOptionSelected: (ShareUiHighRateErrAndWeakDropdownOption) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // The popup layout is derived from the option count, so its offset follows the number of rows.
    val popupLayout = rememberDropdownPopupLayout(options.size)

    // The anchor modifier sits on the outer box so the popup is placed relative to the whole
    // dropdown.
    Box(modifier = modifier.then(popupLayout.anchorModifier)) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(backgroundColor)
                .clickableNoRippleNoDelay { expanded = !expanded }
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Label of the option whose key matches the current selection, empty if none matches
                val selectedLabel = options.firstOrNull { it.key == selectedKey }?.label ?: ""
                Text(
                    text = selectedLabel,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = highRateTextStyle(controller, 12.sp, Color_333, 17.sp)
                )
                // The arrow flips with the expanded state.
                Image(
                    painter = painterResource(
                        if (expanded) Res.drawable.share_ui_ic_err_book_up_arrow
                        else Res.drawable.share_ui_ic_err_book_down_arrow
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .width(7.dp)
                        .height(4.5.dp)
                )
            }
        }

        // The popup is only composed while expanded, so closing removes it entirely.
        if (expanded) {
            // Being focusable lets the popup receive back presses and outside taps, which arrive
            // through onDismissRequest.
            Popup(
                alignment = Alignment.TopStart,
                offset = popupLayout.offset,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true)
            ) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                ) {
                    // A null label still yields a row, shown blank but still selectable.
                    options.forEach { option ->
                        Text(
                            text = option.label ?: "",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 8.dp)
                                .clickableNoRippleNoDelay {
                                    // Every pick closes the popup, including picking the option
                                    // that is already selected.
                                    expanded = false
                                    onOptionSelected(option)
                                },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = highRateTextStyle(controller, 12.sp, Color_333, 17.sp)
                        )
                    }
                }
            }
        }
    }
}
