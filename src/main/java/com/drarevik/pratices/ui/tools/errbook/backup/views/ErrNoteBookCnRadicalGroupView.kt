/*
 * Draws one Chinese radical sub-group item in the error notebook. It reads the sub-group from the
 * list item and shows a label with its mistake count. Below the label is a fixed 80dp-high box
 * that centers the literal text "H5". The container uses the same corner rule as the other group
 * views, with bottom corners rounded only on the last item.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookSubGroupItemData
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.groupBackgroundColor

@Composable
fun ErrNoteBookCnRadicalGroupView(item: ErrNoteBookListItem) {
    // This is remembered per item.data, so the cast happens again only when the data changes. It
    // throws if the data is not ErrNoteBookSubGroupItemData.
    val data = remember(item.data) { item.data as ErrNoteBookSubGroupItemData }
    val subGroup = data.subGroup
    // The bottom corners are 16dp only when isLast is true, so the last item closes the rounded
    // block.
    Column(
        modifier = Modifier.clip(
            RoundedCornerShape(
                topStart = 0.dp,
                topEnd = 0.dp,
                bottomEnd = if (item.isLast) 16.dp else 0.dp,
                bottomStart = if (item.isLast) 16.dp else 0.dp
            )
        ).fillMaxWidth()
            .background(groupBackgroundColor())
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // Unlike the poetry group, only one string resource is passed here, and a null count is
        // shown as 0.
        ErrNoteBookGroupLabel(getString2(R.string.s0), subGroup.mistakeCount ?: 0)
        // The height is fixed at 80dp whatever the content size, with the text centered both ways.
        Box(
            modifier = Modifier.fillMaxWidth().height(80.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "H5")
        }
    }
}
