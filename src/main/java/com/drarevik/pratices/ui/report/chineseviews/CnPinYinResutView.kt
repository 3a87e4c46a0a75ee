/*
 * Renders a report list of pinyin questions as stacked cards. CnPinYinResultView places one
 * CnReportPinYinQuesItem per QuestionBean in a full-width column, with 10dp between cards. Each
 * card shows the title, the first expected answer and the first user answer. A badge in the card's
 * top-end corner changes its text and tint depending on whether the question's answer state is
 * RIGHT. Nothing is stored here; every value is read from the beans while composing.
 */
package com.drarevik.pratices.ui.report.chineseviews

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.answerRight
import com.tortetra.ui.theme.answerWrong
import com.tortetra.ui.theme.cardBackground
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textSecondary

/**
 * The caller's modifier comes before fillMaxWidth, so it can add padding, but the width is always
 * full. An empty list gives an empty column.
 */
@Composable
fun CnPinYinResultView(
    modifier: Modifier,
    questions: List<QuestionBean>
) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Cards follow list order and are not keyed, so items are matched to their positions in
        // the list.
        questions.forEach {
            CnReportPinYinQuesItem(it)
        }
    }
}


@Composable
fun CnReportPinYinQuesItem(
    bean: QuestionBean
) {
    // Clipping before the background keeps the card colour inside the 10dp rounded corners.
    Box(modifier = Modifier.clip(
        RoundedCornerShape(10.dp)
    ).fillMaxWidth().background(
        cardBackground
    ),
        contentAlignment = Alignment.TopStart){
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 15.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 25dp end padding keeps long titles from running under the top-end badge. A null
            // title shows as empty text.
            Text(text = bean.title ?: "",
                modifier = Modifier.padding(end = 25.dp),
                style = customTextStyle(color = textPrimary, textSize = 14.sp)
            )
            Row(
                modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the first element of each answer list is shown. A null or empty list passes
                // an empty string into the R.string.N0 or R.string.jb format.
                Text(text = getString2(R.string.N0,bean.answers?.firstOrNull() ?: ""),
                    style = customTextStyle(color = textSecondary, textSize = 12.sp))
                Text(text = getString2(R.string.jb,bean.userAnswers?.firstOrNull() ?: ""),
                    style = customTextStyle(color = textSecondary, textSize = 12.sp),
                    modifier = Modifier.padding(start = 20.dp))
            }
        }
        // Any state other than RIGHT shows R.string.ch with the answerWrong colour at 0.3 alpha.
        // The padding before clip offsets the badge from the corner, and the padding after
        // background makes space inside the tinted area.
        Text(text = if (bean.answerState().value == AnswerState.RIGHT) getString2(R.string.qb) else getString2(R.string.ch),
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp)
                .clip(RoundedCornerShape(3.dp)).background(color = if (bean.answerState().value == AnswerState.RIGHT) answerRight.copy(0.3F) else answerWrong.copy(0.3F)) .padding(horizontal = 5.dp, vertical = 1.dp),
            style = customTextStyle(color = textPrimary, textSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp, fontType = FontType.DEFAULT))
    }
}
