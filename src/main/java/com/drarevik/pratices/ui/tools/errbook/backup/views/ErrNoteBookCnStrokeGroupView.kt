/*
 * Renders one entry of an error notebook list as a card section with a labelled mistake count
 * above a wrapping grid of character tiles. ErrNoteBookCnStrokeGroupView casts the item's data to
 * a sub-group record, shows its count, then emits one CnStrokeItem tile per mistake. Only the
 * bottom corners can be rounded, and only when the item is last, so stacked entries read as one
 * card.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookSubGroupItemData
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.CardBackgroundColor
import com.tortetra.ui.theme.TileBackgroundColor

@Composable
fun ErrNoteBookCnStrokeGroupView(item: ErrNoteBookListItem) {
    // Keyed on item.data, so the cast reruns only when that object changes; data of any other type
    // throws ClassCastException here.
    val data = remember(item.data) { item.data as ErrNoteBookSubGroupItemData }
    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomEnd = if (item.isLast) 16.dp else 0.dp,
                    bottomStart = if (item.isLast) 16.dp else 0.dp
                )
            )
            .fillMaxWidth()
            .background(CardBackgroundColor)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null mistakeCount shows as 0, and the count comes from the record rather than from the
        // size of the mistakes list.
        ErrNoteBookGroupLabel(
            text = getString(R.string.cn_stroke_group_label),
            count = data.subGroup.mistakeCount ?: 0,
            subtitle = getString(R.string.mistake_count_unit)
        )
        FlowRow(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null mistakes list leaves the grid empty, and a null problemContent becomes an
            // empty-string tile.
            data.subGroup.mistakes?.forEach {
                CnStrokeItem(text = it.problemContent ?: "")
            }
        }
    }
}

@Composable
fun CnStrokeItem(text: String) {
    // The 40dp grid text centred in a 58dp tile leaves a 9dp margin on each side.
    Box(
        modifier = Modifier
            .clip(shape = RoundedCornerShape(8.dp))
            .size(58.dp)
            .background(TileBackgroundColor)
            .run {
               // Consumes taps without any action
               clickableNoRipple {

               }
            },
        contentAlignment = Alignment.Center,
    ) {
        ShareUiHanziGridText(
            character = text,
            modifier = Modifier.size(40.dp),
            borderColor = Color(0xFFC0B5F6),
            strokeWidth = 1.0f,
        )
    }
}
