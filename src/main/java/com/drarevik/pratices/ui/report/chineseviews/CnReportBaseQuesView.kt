/*
 * Renders practice-report question cards in a two-column grid whose height is fixed from the
 * question count. CnReportBaseQuesView lays out the grid and hands each QuestionBean, by index, to
 * CnReportBaseQuesItem. Each card shows the target character in a hanzi grid, the lesson's unit
 * name, a label picked by question type and a badge whose text and tint come from the bean's
 * answer state.
 */
package com.drarevik.pratices.ui.report.chineseviews

import androidx.compose.ui.text.font.FontFamily
import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.ItemBackground
import com.tortetra.ui.theme.RightColor
import com.tortetra.ui.theme.WrongColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.TextColor

@Composable
fun CnReportBaseQuesView(modifier: Modifier, questions: MutableList<QuestionBean>){
    // Row count rounds up for odd sizes: 5 questions give 5/2 + 5%2 = 2 + 1 = 3 rows, so 3 * 68 =
    // 204dp. The 68 lines up with the 58dp card height plus the 10dp vertical spacing.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        // two items per row, each row 68dp high
        modifier = modifier.fillMaxWidth()
            .height(((questions.size / 2 + questions.size %2) * 68 ).dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ){
        // Items are built by index, so cards appear in the list's order: left to right, then top
        // to bottom.
        items(questions.size){
            CnReportBaseQuesItem(questions[it])
        }
    }
}

@Composable
fun CnReportBaseQuesItem(bean: QuestionBean){
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).fillMaxWidth().height(58.dp).background(ItemBackground).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ){
        // A null target becomes an empty string, so the grid still draws for questions without a
        // character.
        ShareUiHanziGridText(bean.target?:"", Modifier.width(40.dp), borderColor = Color(0xFFC0B5F6))
        Column(
            modifier = Modifier.padding(start = 8.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null lessonRef or unitName shows as empty text. Long names stay on one line and
            // end with an ellipsis, which keeps the card at its fixed 58dp height.
            Text(bean.lessonRef?.unitName?: "",
                style = customTextStyle(TextColor,12.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Row (
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ){
               Text(
                   when(bean.ptype){
                       QuestionType.CN_PICK_PINYIN_103.value -> R.string.y8.getString2()
                       QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value -> R.string.x8.getString2()
                       QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value -> R.string.z8.getString2()
                       else -> R.string.y8.getString2()
                   },
                   modifier = Modifier.clip(RoundedCornerShape(3.dp)).background(Color(0xFFE5E7F1)).padding(horizontal = 5.dp, vertical = 1.dp),
                   style = customTextStyle(Color(0xFF727794),10.sp))
                // Only AnswerState.RIGHT gets the right text and RightColor tint. Every other
                // state gets the wrong text and a WrongColor tint, both at 30% alpha.
                Text(if (bean.answerState().value == AnswerState.RIGHT) R.string.qb.getString2() else R.string.ch.getString2(),
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp).clip(RoundedCornerShape(3.dp)).background(
                        if (bean.answerState().value == AnswerState.RIGHT) RightColor.copy(alpha = 0.3f) else WrongColor.copy(alpha = 0.3f)).padding(horizontal = 5.dp, vertical = 1.dp),
                    style = customTextStyle(TextColor,10.sp,
                        lineHeight = 14.sp,
                        fontFamily = FontFamily.Default,
                        fontWeight = FontWeight.Bold))
            }
        }
    }
}
