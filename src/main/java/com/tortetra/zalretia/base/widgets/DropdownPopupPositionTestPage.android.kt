/*
 * Shows dropdown anchors at the top, middle and bottom of a full-size column, each of which opens
 * a Popup list whose placement and size come from rememberDropdownPopupLayout.
 * DropdownPopupPositionTestPage stacks three DropdownPopupTestGroup sections, and each section
 * puts a two-item anchor and a 24-item anchor side by side. Every DropdownPopupTestAnchor keeps
 * its own expanded flag and selected index, so no state is shared between anchors. The layout
 * helper's anchorModifier is attached to the anchor box, and its offset, width and maxHeight shape
 * the popup. Tapping the anchor row toggles the popup; picking an item stores its index and then
 * closes the popup.
 */
package com.tortetra.zalretia.base.widgets

import androidx.annotation.RestrictTo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@Composable
fun DropdownPopupPositionTestPage(modifier: Modifier = Modifier) {
    // The column fills the screen, so the weighted spacers below can push the groups apart.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6F7FB))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DropdownPopupTestGroup(title = "顶部", shortCount = 2, longCount = 24)
        // The two spacers share the leftover height equally. The first group stays at the top, the
        // last sits at the bottom edge, and the middle group lands halfway between them.
        Spacer(modifier = Modifier.weight(1f))
        DropdownPopupTestGroup(title = "中部", shortCount = 2, longCount = 24)
        Spacer(modifier = Modifier.weight(1f))
        DropdownPopupTestGroup(title = "底部", shortCount = 2, longCount = 24)
    }
}

@Composable
private fun DropdownPopupTestGroup(
    title: String,
    shortCount: Int,
    longCount: Int
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color(0xFF666666),
            fontSize = 13.sp
        )
        Row(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights give both anchors half the row width, less the 10.dp gap between them.
            DropdownPopupTestAnchor("短列表", shortCount, Modifier.weight(1f))
            DropdownPopupTestAnchor("长列表", longCount, Modifier.weight(1f))
        }
    }
}

@Composable
private fun DropdownPopupTestAnchor(
    label: String,
    itemCount: Int,
    modifier: Modifier = Modifier
) {
    // The state lives per anchor instance, so each of the six anchors opens and selects on its
    // own.
    val expanded = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    // The same layout object supplies the anchor modifier and the popup's offset, width and max
    // height. The Popup is therefore placed from values tied to this anchor and this item count.
    val popupLayout = com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout(itemCount)

    Box(
        modifier = modifier.then(popupLayout.anchorModifier),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickableNoRippleNoDelay { expanded.value = !expanded.value }
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The stored index is zero-based and shown one-based. For example, index 0 in the long
            // list reads "长列表 1/24".
            Text(
                text = "$label ${selectedIndex.intValue + 1}/$itemCount",
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = if (expanded.value) "▲" else "▼",
                color = Color(0xFF666666),
                fontSize = 10.sp
            )
        }
        if (expanded.value) {
            // With focusable = true, a back press or a touch outside the popup reaches
            // onDismissRequest, which only clears the expanded flag and keeps the current
            // selection.
            Popup(
                alignment = Alignment.TopStart,
                offset = popupLayout.offset,
                onDismissRequest = { expanded.value = false },
                properties = PopupProperties(focusable = true)
            ) {
                // The shadow is drawn before the clip and with clip = false, so it stays visible
                // outside the rounded corners. heightIn is applied before verticalScroll, so the
                // visible height is capped while the content can scroll. For example, 24 rows of
                // 49.dp give 1176.dp of content inside the capped height.
                Column(
                    modifier = Modifier
                        .width(popupLayout.width)
                        .shadow(8.dp, RoundedCornerShape(12.dp), clip = false)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .heightIn(max = popupLayout.maxHeight)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only the outer rows get rounded corners so the row highlights match the
                    // container's 12.dp corners. With two items, index 0 takes the top shape and
                    // index 1 takes the bottom shape.
                    repeat(itemCount) { index ->
                        val shape = when {
                            // A single row is both first and last, so it needs all four corners
                            // rounded. This case is checked before the index tests.
                            itemCount == 1 -> RoundedCornerShape(12.dp)
                            index == 0 -> RoundedCornerShape(
                                topStart = 12.dp,
                                topEnd = 12.dp,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp
                            )
                            index == itemCount - 1 -> RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = 12.dp,
                                bottomEnd = 12.dp
                            )
                            else -> RoundedCornerShape(0.dp)
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(49.dp)
                                .clip(shape)
                                .background(if (index == selectedIndex.intValue) Color(0x33B2AEF2) else Color.White)
                                .clickable {
                                    selectedIndex.intValue = index
                                    expanded.value = false
                                }
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = "$label 选项 ${index + 1}",
                                color = Color(0xFF111111),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
