package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer

/**
 * 数学题卡片：圆角背景容器，内部渲染 [MathQuestionCardContent]。
 */
@Composable
private fun MathQuestionCard(
    item: MathQuestionRowDisplayItem,
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the fill takes the rounded corners. Padding comes after
    // background, so the fill also covers the padded area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color_bg)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        MathQuestionCardContent(item = item, controller = controller)
    }
}

/**
 * 数学题卡片内容：先展示孩子的作答，再展示标准答案；
 * 答案为空或空白时以"未作答"提示代替。
 */
@Composable
private fun MathQuestionCardContent(
    item: MathQuestionRowDisplayItem,
    controller: ShareUiErrNotebookController,
) {
    // The hint is resolved once and shared by both views, so both rows show the same text.
    val noAnswerHint = stringResource(Res.string.share_ui_err_book_state_no_answer)

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // Kid's answers are drawn in red over the question text. An empty list still yields one
        // hint slot, and each blank entry becomes the hint, so [] gives [hint] and ["", "5"] gives
        // [hint, "5"].
        MathQuestionDisplayView(
            modifier = Modifier.fillMaxWidth(),
            config = MathQuestionDisplayViewConfig(
                questionText = item.content,
                inputHolderText = "|____|",
                inputPlaceholders = item.kidAnswers.ifEmpty { listOf(noAnswerHint) }.map { answer ->
                    answer.takeIf { it.isNotBlank() } ?: noAnswerHint
                },
                inputTextFontSize = 14.sp,
                questionTextFontSize = 18.sp,
                questionTextColor = color_111,
                placeholderTextColor = Color(0xFFE9695A),
                textFontWeight = FontWeight.Medium,
                fontFamily = controller.resolvedFontFamily,
                editable = false,
                bracketWidth = 20.dp,
                bracketTopPadding = 4.dp,
                bracketVerticalPadding = 1.dp,
                bracketRowSpacing = 3.dp
            )
        )
        // Standard answers are drawn in green over the same question text, with the same empty and
        // blank handling, so both rows line up.
        MathQuestionDisplayView(
            modifier = Modifier.fillMaxWidth(),
            config = MathQuestionDisplayViewConfig(
                questionText = item.content,
                inputHolderText = "|____|",
                inputPlaceholders = item.answers.ifEmpty { listOf(noAnswerHint) }.map { answer ->
                    answer.takeIf { it.isNotBlank() } ?: noAnswerHint
                },
                inputTextFontSize = 14.sp,
                questionTextFontSize = 18.sp,
                questionTextColor = color_111,
                placeholderTextColor = Color(0xFF4DBB3B),
                textFontWeight = FontWeight.Medium,
                fontFamily = controller.resolvedFontFamily,
                editable = false,
                bracketWidth = 20.dp,
                bracketTopPadding = 4.dp,
                bracketVerticalPadding = 1.dp,
                bracketRowSpacing = 3.dp
            )
        )
    }
}

/**
 * 数学分区标题行：左侧圆点加标题文字。
 */
@Composable
private fun MathSectionHeaderRow(
    bookName: String,
    controller: ShareUiErrNotebookController,
) {
    // There is no bottom padding, so the header sits directly on whatever row follows it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Clipping to RoundedCornerShape(50) on an 8.dp square turns the spacer into a round dot.
        // The clip must come before background, or the dot is drawn square.
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .size(8.dp)
                .background(Color(0xFF9991F2))
        )
        Text(
            text     = bookName,
            style    = errNotebookTextStyle(
                controller = controller,
                textSize   = 12.sp,
                color      = color_111,
                lineHeight = 17.sp,
                weight     = FontWeight.Bold,
            ),
            modifier = Modifier.padding(start = 4.dp)
        )
    }
}
