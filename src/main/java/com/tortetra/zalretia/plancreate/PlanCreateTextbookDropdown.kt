/*
 * Shows a textbook picker whose anchor displays the label of the option matching the controller's
 * selected key, next to an arrow. Tapping the anchor toggles a local expanded flag, and while it
 * is set a focusable popup lists every option. Choosing a row reports its key to the controller
 * and collapses the list. The controller holds the options and the selection, the composable holds
 * only the open or closed state, and the shared dropdown layout supplies the sizes and offset that
 * line the popup up with the anchor.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout

import org.jetbrains.compose.resources.painterResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_err_book_up_arrow

@Composable
fun PlanCreateTextbookDropdown(
    controller: ShareUiPlanCreateController,
    modifier: Modifier = Modifier,
) {
    // Remembered locally, so the list starts collapsed whenever this composable enters
    // composition; the anchor tap, the popup's dismiss callback and a row tap all write it.
    var isExpanded by remember { mutableStateOf(false) }
    // Built from the option count; its anchorModifier, offset, width and maxHeight are applied
    // below to the anchor box and the popup, so both read from one source.
    val dropdownLayout = rememberDropdownPopupLayout(
        controller.textbookOptions.size,
    )

    // The caller's modifier is applied before the layout's anchor modifier.
    Box(
        modifier = modifier.then(dropdownLayout.anchorModifier),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(color_bg)
                .clickableNoRippleNoDelay {
                    // Toggling rather than setting true means a second tap on the anchor closes
                    // the list again.
                    isExpanded = !isExpanded
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp)
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Looked up by key on every recomposition; with no match or an empty list the
                // label falls back to an empty string, and with duplicate keys the first matching
                // option wins.
                val selectedTextbookOption = controller.textbookOptions.firstOrNull {
                    it.key == controller.selectedTextbookKeyValue()
                }
                Text(
                    text = selectedTextbookOption?.label.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = color_333,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The arrow image follows isExpanded, pointing up while the list is open.
                Image(
                    painter = painterResource(
                        if (isExpanded) {
                            Res.drawable.share_ui_ic_err_book_up_arrow
                        } else {
                            Res.drawable.share_ui_ic_err_book_down_arrow
                        }
                    ),
                    contentDescription = null,
                )
            }
        }
        // The popup is composed only while expanded, so collapsing removes it entirely.
        if (isExpanded) {
            // Being focusable, the popup receives back presses and outside taps, which reach
            // onDismissRequest and clear the flag.
            Popup(
                alignment = Alignment.TopStart,
                offset = dropdownLayout.offset,
                onDismissRequest = { isExpanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The shadow comes before the clip so it is drawn outside the rounded edge;
                // heightIn caps the list at the layout's maxHeight and verticalScroll lets longer
                // lists scroll inside it.
                Column(
                    modifier = Modifier
                        .width(dropdownLayout.width)
                        .shadow(
                            elevation = 8.dp,
                            shape = RoundedCornerShape(12.dp),
                            clip = false,
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .heightIn(max = dropdownLayout.maxHeight)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each row compares its own key with the selected key, so any row whose key
                    // matches is highlighted.
                    controller.textbookOptions.forEachIndexed { index, option ->
                        val isSelected = controller.selectedTextbookKeyValue() == option.key
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(
                                    when {
                                        // The single-option case must be checked first because
                                        // index 0 is then also lastIndex; with three options,
                                        // index 0 gets top corners, index 2 bottom corners and
                                        // index 1 stays square.
                                        controller.textbookOptions.size == 1 -> RoundedCornerShape(12.dp)
                                        index == 0 -> RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                                        index == controller.textbookOptions.lastIndex -> RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
                                        else -> RoundedCornerShape(0.dp)
                                    }
                                )
                                .background(
                                    if (isSelected) Color(0x33B2AEF2) else Color.White,
                                )
                                .clickableNoRippleNoDelay {
                                    // The key is reported before the flag is cleared, and the
                                    // popup disappears on the next recomposition.
                                    controller.onTextbookSelected(option.key)
                                    isExpanded = false
                                }
                                .height(49.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // Long labels are cut to one line with an ellipsis, matching the
                            // anchor text.
                            Text(
                                text = option.label,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp),
                                color = color_111,
                                fontSize = 12.sp,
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
