/*
 * Draws one group of a mistake notebook as a card: a label with the group's mistake count, then
 * one rounded box per mistake. ErrNoteBookCnPinYinGroupView unwraps the list item's data and
 * passes each mistake's fields to CnPinYinErrView. CnPinYinErrView shows the problem text, the
 * formatted correct answer and the formatted first child answer.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookGroupItemData
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.cnPinYinErrBoxBackground
import com.tortetra.ui.theme.cnPinYinErrHintColor
import com.tortetra.ui.theme.cnPinYinErrTextColor
import com.tortetra.ui.theme.errGroupBackground
import com.tortetra.ui.theme.textStyle

@Composable
fun CnPinYinErrView(problemContent: String, correctAnswer: String, kidAnswer: List<String>){
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cnPinYinErrBoxBackground)
    , contentAlignment = Alignment.TopStart){
        Column(
            modifier = Modifier
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
                .fillMaxWidth()
            , verticalArrangement = Arrangement.Top
            , horizontalAlignment = Alignment.Start
        ) {
            Text(text = problemContent, style = textStyle(cnPinYinErrTextColor, 14.sp))
            Row(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                ,horizontalArrangement = Arrangement.Start
                ,verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = getString2(R.string.N0, correctAnswer)
                    , style = textStyle(cnPinYinErrHintColor, 12.sp)
                )
                // the part after the full-width colon is highlighted
                val errTextStart = getString2(R.string.E0, kidAnswer.firstOrNull() ?: "")
                Text(
                    text = buildAnnotatedString {
                        append(errTextStart)
                        // The span starts at the colon itself, so the colon is colored too; for
                        // "X：ab" (length 4) the colon is at index 1 and indices 1 to 4 are
                        // colored, giving "：ab".
                        addStyle(
                            SpanStyle(color = Color(0xFFE9695A)),
                            start = errTextStart.indexOf("："),
                            end = errTextStart.length
                        )
                    },
                    style = textStyle(cnPinYinErrHintColor, 12.sp)
                )
            }
        }
    }
}

@Composable
fun ErrNoteBookCnPinYinGroupView(item: ErrNoteBookListItem){
    // Keyed on item.data, so the cast runs again only when a different data instance arrives, not
    // on every recomposition.
    val GroupInfo = remember(item.data) {
        item.data as ErrNoteBookGroupItemData
    }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(
                topStart = 0.dp,
                topEnd = 0.dp,
                bottomEnd = if (item.isLast) 16.dp else 0.dp,
                bottomStart = if (item.isLast) 16.dp else 0.dp
            ))
            .fillMaxWidth()
            .background(errGroupBackground)
            .padding(horizontal = 20.dp, vertical = 16.dp)
        , verticalArrangement = Arrangement.Top
        , horizontalAlignment = Alignment.Start
    ) {
        // A null mistakeCount is shown as 0 rather than hiding the label.
        ErrNoteBookGroupLabel(getString2(R.string.p0), GroupInfo.group.mistakeCount ?: 0)
        Column(
            modifier = Modifier
                .fillMaxWidth()
            ,verticalArrangement = Arrangement.Top
            ,horizontalAlignment = Alignment.Start
        ) {
            // A null mistakes list draws no boxes, and null fields on a mistake become empty text
            // or an empty answer list.
            GroupInfo.group.mistakes?.forEach {
                val problemContent = it.problemContent ?: ""
                val correctAnswer = it.displayText ?: ""
                val kidAnswer = it.kidAnswer ?: listOf()
                CnPinYinErrView(problemContent, correctAnswer, kidAnswer)
            }
        }
    }
}
