/*
 * Draws the error-notebook card for a Chinese poetry mistake group. ErrNoteBookCnPoetryGroupView
 * reads the group from the list item and shows a label with the mistake count. It then stacks one
 * CnPoetryErrView per mistake, and each of those shows the problem text plus a small tag picked
 * from the question type. Only the bottom corners can be rounded, and only on the last item, so
 * adjacent group items join into one continuous block.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookGroupItemData
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.cardBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.groupBackgroundColor
import com.tortetra.ui.theme.primaryTextColor

@Composable
fun CnPoetryErrView(content: String, questionType: Int) {
    // The top padding is applied before clip and background, so the 12dp gap between cards stays
    // outside the card's colored, rounded area.
    Box(
        modifier = Modifier.padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackgroundColor())
    ) {
        Column(
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
                .fillMaxWidth()
        ) {
            Text(
                text = content,
                style = customTextStyle(primaryTextColor(), fontSize = 14.sp)
            )
            // Only the two poetry question types get tag text, and any other questionType value
            // yields an empty string.
            val classifyStr =
                if (questionType == QuestionType.CN_POETRY_AUTHOR_121.value) getString2(R.string.Ja)
                else if (questionType == QuestionType.CN_POETRY_WRITE_122.value) getString2(R.string.Ka)
                else ""
            // The first padding spaces the tag from the content above it. Clip then background
            // give the tag its rounded fill, and the final padding sets the text inset inside that
            // fill.
            Text(
                text = classifyStr,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFE5E7F1))
                    .padding(horizontal = 5.dp, vertical = 3.dp),
                style = customTextStyle(Color(0xFF727794), 10.sp)
            )
        }
    }
}
@Composable
fun ErrNoteBookCnPoetryGroupView(item: ErrNoteBookListItem) {
    // This is keyed on item.data, so the cast reruns only when the data object changes. It throws
    // ClassCastException if the item does not hold ErrNoteBookGroupItemData.
    val data = remember(item.data) { item.data as ErrNoteBookGroupItemData }
    val group = data.group
    // For example, if isLast is true, both bottom corners become 16dp. Otherwise every corner is
    // 0dp, so consecutive items render as a seamless strip.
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
        // A null mistakeCount is shown as 0.
        ErrNoteBookGroupLabel(getString2(R.string.q0), group.mistakeCount ?: 0, getString2(R.string.r0))
        Column(
            Modifier.fillMaxWidth()
        ) {
            // A null mistakes list renders no cards. A null problemContent becomes "" and a null
            // ptype is passed as 0.
            group.mistakes?.forEach { mistake ->
                CnPoetryErrView(mistake.problemContent ?: "", mistake.ptype ?: 0)
            }
        }
    }
}
