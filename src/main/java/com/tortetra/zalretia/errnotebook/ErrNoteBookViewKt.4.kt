package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.Image
import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_err_book_up_arrow

@Composable
private fun ShareUiDropdown(
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
    selectedKey: Int,
    options: List<ShareUiErrNotebookDropdownOption>,
    background: Color,
    onOptionSelected: (ShareUiErrNotebookDropdownOption) -> Unit,
) {
    // Open state is local to this dropdown. The anchor click toggles it, and choosing an option or
    // dismissing closes it.
    var expanded by remember { mutableStateOf(false) }
    val popupLayout = rememberDropdownPopupLayout(
        itemCount = options.size,
    )

    Box(modifier = modifier.then(popupLayout.anchorModifier)) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(background)
                .clickableNoRippleNoDelay { expanded = !expanded },
        ) {
            // Falls back to an empty label when no option has selectedKey, including when options
            // is empty.
            val selectedLabel = options.firstOrNull { it.key == selectedKey }?.label.orEmpty()
            Row(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = selectedLabel,
                    modifier = Modifier.weight(1f),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = color_333,
                        lineHeight = 17.sp,
                    ),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The arrow tracks expanded and points up while the list is open.
                Image(
                    painter = painterResource(
                        if (expanded) {
                            Res.drawable.share_ui_ic_err_book_up_arrow
                        } else {
                            Res.drawable.share_ui_ic_err_book_down_arrow
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .width(7.dp)
                        .height(4.5.dp),
                )
            }
        }

        if (expanded) {
            // The popup takes focus, so outside taps and back presses arrive as onDismissRequest
            // and reset expanded.
            Popup(
                alignment = Alignment.TopStart,
                offset = popupLayout.offset,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(
                    focusable = true,
                ),
            ) {
                // The height is capped before verticalScroll, so options beyond
                // popupLayout.maxHeight scroll instead of growing the popup. Its width and offset
                // come from the same popupLayout as the anchor.
                Column(
                    modifier = Modifier
                        .width(popupLayout.width)
                        .shadow(8.dp, RoundedCornerShape(12.dp), clip = false)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .heightIn(max = popupLayout.maxHeight)
                        .verticalScroll(rememberScrollState()),
                ) {
                    options.forEachIndexed { index, option ->
                        val isSelected = option.key == selectedKey
                        // Only the outer corners of the list are rounded
                        val itemShape = when {
                            // The single-item case must be checked first, since index 0 is also
                            // lastIndex there and would otherwise get only its top corners
                            // rounded.
                            options.size == 1 -> RoundedCornerShape(12.dp)
                            index == 0 -> RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                            index == options.lastIndex -> RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)
                            else -> RoundedCornerShape(0.dp)
                        }
                        // The item is clipped before it is tinted, so the selected highlight
                        // follows the rounded outer corners of the list.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(itemShape)
                                .background(if (isSelected) Color(0x33B2AEF2) else Color.White)
                                .clickableNoRippleNoDelay {
                                    // The choice is reported before the popup closes. Picking the
                                    // already selected option still calls onOptionSelected.
                                    onOptionSelected(option)
                                    expanded = false
                                }
                                .height(49.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                text = option.label,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp),
                                style = errNotebookTextStyle(
                                    controller = controller,
                                    fontSize = 12.sp,
                                    color = color_111,
                                    lineHeight = 15.sp,
                                ),
                                softWrap = false,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun dictationAnswerCellShape(index: Int, lastIndex: Int): RoundedCornerShape {
    // A lastIndex of 0 or less means one cell (or none), so all corners are rounded. This is
    // checked before the when, because index 0 would otherwise match the first branch and round
    // only the start side.
    if (lastIndex <= 0) return RoundedCornerShape(6.dp)
    return when (index) {
        // Cells sit side by side, so the first cell rounds its start corners and the last its end
        // corners, mirroring the vertical rule of the dropdown list.
        0 -> RoundedCornerShape(topStart = 6.dp, bottomStart = 6.dp)
        lastIndex -> RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp)
        else -> RoundedCornerShape(0.dp)
    }
}

@Composable
private fun errNotebookTextStyle(
    controller: ShareUiErrNotebookController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    forceDefaultFamily: Boolean = false,
): TextStyle {
    // forceDefaultFamily ignores the controller's resolved font family.
    val fontFamilyValue = if (forceDefaultFamily) {
        FontFamily.Default
    } else {
        controller.resolvedFontFamily
    }
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamilyValue = fontFamilyValue,
        lineHeight = lineHeight,
    )
}

private fun ChineseDictationDisplayItem.shouldShowWrongMark(index: Int): Boolean {
    // getOrNull yields null for an index beyond charStatuses, so a missing status never shows the
    // mark.
    return charStatuses.getOrNull(index) == 2
}
