/*
 * Shows a fill-in question: the question text from the QuestionBean state, the current answer
 * string under it, and a thin grey bar under that as an underline. Both states are only read here
 * and never written, so the text changes only when a caller assigns new values. Every padding,
 * height and font size is multiplied by scale, so one number resizes the whole layout.
 */
package com.drarevik.pratices.views.filltypequestion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

@Composable
fun FillTypeQuestionComponent(
    modifier:Modifier = Modifier,
    question : MutableState<QuestionBean>,
    answer: MutableState<String>,
    scale: Float = 1f
) {
    // The caller's modifier comes first and the padding is appended after it, so any size or
    // offset the caller sets applies outside the 25/65 dp padding.
    Column(
        modifier = modifier
            .then(other = Modifier.padding(horizontal = 25.dp * scale, vertical = 65.dp * scale)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Font size is 40 * scale, so at a scale of 0.5 it is 20.sp. The answer text below uses
        // the same size.
        Text(text = question.value.question, style = customTextStyle(
            color = Color(0xFF4C4C4C), fontSize = (40 * scale).sp, fontWeight = FontWeight.Bold
        ))

        Text(
            text = answer.value,
            modifier = Modifier.padding(top = 30.dp * scale),
            style = customTextStyle(
                color = getAppTheme().primaryText,
                fontSize = (40 * scale).sp,
                fontWeight = FontWeight.Bold
            )
        )

        // The top padding comes before the clip, height and background, so the 10 dp gap stays
        // empty. Only the inner 2 dp tall, full-width bar is clipped to rounded corners and filled
        // with colour.
        Spacer(
            modifier = Modifier
                .padding(top = 10.dp * scale)
                .clip(RoundedCornerShape(2.dp * scale))
                .fillMaxWidth()
                .height(2.dp * scale)
                .background(Color(0xFFE0E4ED))
        )
    }
}
