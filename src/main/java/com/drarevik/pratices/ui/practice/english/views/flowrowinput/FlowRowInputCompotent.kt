/*
 * Renders a centered, wrapping row of small tile buttons from a caller-owned observable list, with
 * one wider action button underneath. Each tile follows its item's showState. When it is true, the
 * tile shows its text on a transparent slot. When it is false, the text turns transparent and a
 * pale slot keeps the tile's place. Tile taps reach onItemClick only while the item is shown, and
 * the lower button always calls onButtonClick. Because itemKey's value is part of every tile key,
 * changing it rebuilds all tiles together.
 */
package com.drarevik.pratices.ui.practice.english.views.flowrowinput

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.ButtonBackgroundColor
import com.tortetra.ui.theme.ButtonTextColor

/**
 * The caller owns itemKey and optionsList, so adding, removing or hiding items recomposes this
 * view. Nothing here mutates either one.
 */
@Composable
fun FlowRowInputView(
    modifier: Modifier = Modifier,
    itemKey: MutableState<String>,
    optionsList: SnapshotStateList<FlowRowListItem>,
    onButtonClick: () -> Unit = { },
    onItemClick: (FlowRowListItem) -> Unit = { }
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FlowRow(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            optionsList.forEachIndexed { index, it ->
                // items are recreated whenever the key changes
                key("${itemKey.value}_${it.id}"){
                    // This slot stays 35 by 42 dp whatever the state, so hiding a tile never
                    // shifts its neighbours. Only its background changes, to the pale colour when
                    // hidden.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 5.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .width(35.dp)
                            .height(42.dp)
                            .background(if (it.showState.value) Color.Transparent else Color(0xFFEDEDFF)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The button receives the MutableState itself as isEnable, not a snapshot
                        // of its value. Both text styles go transparent when hidden. The onClick
                        // check repeats the showState test, so a hidden item is never forwarded.
                        CustomButton(
                            modifier = Modifier
                                .width(35.dp),
                            height = 42,
                            cornerRadius = 8,
                            textStyle = TextStyle(
                                color = if (it.showState.value) ButtonTextColor else Color.Transparent,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            disabledTextStyle = TextStyle(
                                color = Color.Transparent,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            backgroundColor = ButtonBackgroundColor,
                            backgroundColorDisabled = Color.White,
                            shadowColor = ButtonBackgroundColor,
                            isEnable = it.showState,
                            text = it.name,
                            onClick = { if (it.showState.value) onItemClick(it) }
                        )
                    }
                }

            }
        }
        // The label comes from a string resource, and taps are forwarded with no state check.
        CustomButton(
            modifier = Modifier
                .padding(top = 10.dp)
                .align(Alignment.CenterHorizontally)
                .width(126.dp),
            height = 42,
            cornerRadius = 8,
            textStyle = TextStyle(
                color = ButtonTextColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            ),
            backgroundColor = ButtonBackgroundColor,
            backgroundColorDisabled = Color.White,
            shadowColor = ButtonBackgroundColor,
            text = R.string.flow_row_input_button.getString2(),
            onClick = { onButtonClick() }
        )
    }
}
