/*
 * Shows one group of English-word mistakes in an error notebook: a group label with a total count,
 * then a two-column grid of word cards. ErrNoteBookEngWordGroupView casts the list item's data to
 * a group, works out a fixed grid height from the number of mistakes, and passes each mistake's
 * word, translation and count to EngWordErrView. The grid is sized by calculation rather than by
 * measuring its content.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookGroupItemData
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItemType
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.ErrCardBackground
import com.tortetra.ui.theme.ErrTextColor
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.ListItemBackground
import com.tortetra.ui.theme.customTextStyle

/**
 * Both texts sit in the same CenterStart box, so only their top paddings (13dp and 36dp) place the
 * word above the translation inside the 68dp card. With maxLines = 1, long text is cut off instead
 * of making the card taller. The 68dp height is repeated in the grid height formula, so both must
 * change together.
 */
@Composable
fun EngWordErrView(word: String, translation: String, count: Int) {
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(68.dp)
            .background(ErrCardBackground),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            word,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 13.dp),
            maxLines = 1,
            style = customTextStyle(
                fontSize = 17.sp,
                color = ErrTextColor,
                fontWeight = FontWeight.Medium,
            )
        )
        Text(
            translation,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 36.dp),
            maxLines = 1,
            style = customTextStyle(
                fontSize = 12.sp,
                color = ErrTextColor
            )
        )

        // The badge appears only for counts above zero, so a count of 0 (including a null count
        // the caller turned into 0) shows nothing. Its top-end corner radius is 8dp, the same as
        // the card's corner.
        if (count > 0) {
            Text(
                count.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(0.dp, 8.dp, 0.dp, 4.dp))
                    .width(16.dp)
                    .background(color = Color(0xFFF8BDC0))
                    .wrapContentSize(Alignment.Center),
                maxLines = 1,
                style = customTextStyle(
                    color = ErrTextColor,
                    fontSize = 10.sp,
                    fontType = FontType.DEFAULT
                )
            )
        }
    }
}

@Composable
fun ErrNoteBookEngWordGroupView(item: ErrNoteBookListItem) {
    // The cast throws if item.data is any other type. Keying remember on item.data means the cast
    // runs again only when the data object changes.
    val data = remember(item.data) { item.data as ErrNoteBookGroupItemData }

    // Two words per row, so the grid needs ceil(size / 2) rows
    val rowCount = remember(data.group.mistakes?.size) {
        // Example: 5 mistakes give 5 / 2 + 5 % 2 = 2 + 1 = 3 rows, and a null list gives 0 rows.
        data.group.mistakes?.let { list-> list.size / 2 + list.size % 2 }?:0
    }

    // The top corners are never rounded. The bottom corners get a 16dp radius only when
    // item.isLast is true.
    Column(
        Modifier
            .clip(
                RoundedCornerShape(
                    0.dp,
                    0.dp,
                    if (item.isLast) 16.dp else 0.dp,
                    if (item.isLast) 16.dp else 0.dp
                )
            )
            .fillMaxWidth()
            .background(ListItemBackground)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // EN_DICTATION_GROUP items use R.string.z0 and every other type uses R.string.A0. A null
        // mistakeCount is shown as 0.
        ErrNoteBookGroupLabel(
            getString2(
                if (item.type == ErrNoteBookListItemType.EN_DICTATION_GROUP)
                    R.string.z0
                else R.string.A0
            ),
            data.group.mistakeCount ?: 0
        )

        // The height is each row's 68dp card, plus 10dp between rows, plus 4dp. For example, 3
        // rows give 3*68 + 2*10 + 4 = 228dp. With 0 rows, maxOf keeps the spacing term at 0, so
        // the height is 4dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .height((rowCount * 68 + maxOf(0, rowCount - 1) * 10 + 4).dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null list becomes empty, so the grid has no cells.
            val mistakes = data.group.mistakes ?: emptyList()
            items(mistakes) { mistake ->
                mistake.apply {
                    // Null fields become empty strings and 0, and a count of 0 hides the badge.
                    EngWordErrView(problemContent?:"",displayText ?:"",mistakeCount ?:0)
                }
            }
        }
    }
}
