package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.Color_111
import com.tortetra.zalretia.base.ui.Color_999
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer

@Composable
private fun HighRateMathQuestionCardContent(
    style: HighRateMistakeStyle,
    item: HighRateMathQuestionRowDisplayItem,
    isPlain: Boolean,
) {
    val noAnswerText = stringResource(Res.string.share_ui_err_book_state_no_answer)
    val normalizedContent = item.content
    // An empty answer list becomes a single no-answer entry, and blank entries are replaced one by
    // one. For example, [] becomes [noAnswer] and ["3", " "] becomes ["3", noAnswer].
    val normalizedAnswers = item.answers.ifEmpty { listOf(noAnswerText) }.map {
        if (it.isBlank()) noAnswerText else it
    }
    // The plain-text blank markers are set only in plain mode; outside it they stay null.
    val mathQuestionDisplayViewConfig = MathQuestionDisplayViewConfig(
        content = normalizedContent,
        blankText = "|____|",
        answers = normalizedAnswers,
        contentFontSize = 14.sp,
        contentLineHeight = 18.sp,
        contentColor = Color_111,
        answerColor = if (isPlain) Color_111 else Color(0xFF4DBB3B),
        blankFontWeight = FontWeight.Bold,
        fontFamily = style.resolvedFontFamily,
        wrapContent = false,
        displayMinHeight = 20.dp,
        displayVerticalPadding = 4.dp,
        lineSpacing = 1.dp,
        blankVerticalPadding = 3.dp,
        blankPlainText = if (isPlain) "（ ）" else null,
        emptyBlankPlainText = if (isPlain) "( )" else null,
    )
    val resolvedSpacing = 4.dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(resolvedSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Outside plain mode the kid's own answers are shown first, above the reference answers.
        if (!isPlain) {
            // The kid's answers get the same normalization as the reference answers, so an empty
            // or blank answer still shows the no-answer text.
            val kidAnswers = item.kidAnswers.ifEmpty { listOf(noAnswerText) }.map {
                if (it.isBlank()) noAnswerText else it
            }
            // This copies the shared config and changes only the answers and their colour, so the
            // kid's row keeps the reference row's layout and font settings.
            MathQuestionDisplayView(
                modifier = Modifier.fillMaxWidth(),
                config = mathQuestionDisplayViewConfig.copy(
                    answers = kidAnswers,
                    answerColor = Color(0xFFE9695A),
                ),
            )
        }
        MathQuestionDisplayView(
            modifier = Modifier.fillMaxWidth(),
            config = mathQuestionDisplayViewConfig,
        )
    }
}

@Composable
fun HighRateMathSubSectionHeaderRow(
    controller: HighRateMistakeStyle,
    title: String,
    count: Int,
    continuePractice: Boolean = false,
) {
    // Only the top corners round, and only when continuing practice. Otherwise the header joins
    // square-edged to the content below it.
    val topCornerRadius = if (continuePractice) 16.dp else 0.dp
    Row(
        modifier = Modifier.clip(
            RoundedCornerShape(
                topStart = topCornerRadius,
                topEnd = topCornerRadius
            )
        ).fillMaxWidth().background(Color.White) .padding(
            start = 20.dp,
            top = 10.dp,
            end = 20.dp
        )
        ,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
            Spacer(
                modifier = Modifier
                    .clip(CircleShape)
                    .size(8.dp)
                    .background(Color(0xFF9991F2))
            )
        Text(
            text = title,
            modifier = Modifier
                .padding(
                    start = 4.dp
                ),
            style = highRateTextStyle(
                controller,
                12.sp,
                Color_111,
                17.sp,
                FontWeight.Medium,
            ),
        )
        // The count is wrapped in full-width parentheses, styled in the secondary grey without an
        // explicit weight.
        Text(
            text = "（$count）",
            modifier = Modifier
                .padding(
                    start = 2.dp
                ),
            style = highRateTextStyle(
                controller,
                12.sp,
                Color_999,
                17.sp,
            ),
        )

    }
}

@Composable
private fun HighRateMathTopKnowledgeCard(
    controller: ShareUiHighRateErrAndWeakController,
    continuePractice: Boolean,
) {
    val knowledgeItems = controller.mathTopKnowledgeItems
    val verticalTableBorderColor = Color(0xFFEAEAEA)
    val topCornerRadius = if (continuePractice) 16.dp else 0.dp

    // These corners round only at the bottom. The bottom padding equals the radius, so it is 16dp
    // when continuing practice and 0dp otherwise, keeping the table clear of the curve.
    Column(
        modifier = Modifier.clip(
            RoundedCornerShape(
                bottomStart = topCornerRadius,
                bottomEnd = topCornerRadius
            )
        )
            .fillMaxWidth()
            .background(Color.White).padding(
            start = 20.dp,
            end = 20.dp,
            top = 0.dp,
            bottom = topCornerRadius
        )
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Branch order sets the priority. Loading wins over failed, and failed wins over empty.
        // Only the failed state gets a working retry callback; the others pass a no-op.
        when {
            controller.isTopKnowledgePointsLoading -> {
                HighRateMathTopKnowledgePlaceholder(
                    controller = controller,
                    mode = HighRateMathTopKnowledgePlaceholderMode.Loading,
                    verticalBorderColor = verticalTableBorderColor,
                    onRetry = {},
                )
            }

            controller.isTopKnowledgePointsFailed -> {
                HighRateMathTopKnowledgePlaceholder(
                    controller = controller,
                    mode = HighRateMathTopKnowledgePlaceholderMode.Failed,
                    verticalBorderColor = verticalTableBorderColor,
                    onRetry = controller::retryTopKnowledgePoints,
                )
            }

            knowledgeItems.isEmpty() -> {
                HighRateMathTopKnowledgePlaceholder(
                    controller = controller,
                    mode = HighRateMathTopKnowledgePlaceholderMode.Empty,
                    verticalBorderColor = verticalTableBorderColor,
                    onRetry = {},
                )
            }

            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = verticalTableBorderColor,
                        ).clip(
                            RoundedCornerShape(
                                bottomStart = topCornerRadius,
                                bottomEnd = topCornerRadius
                            )
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    HighRateMathKnowledgeTableRow(
                        controller = controller,
                        backgroundColor = Color(0xFFECEDF8),
                        verticalBorderColor = verticalTableBorderColor,
                        header = true,
                        firstText = "知识点",
                        secondText = "练习次数",
                        thirdText = "正确率",
                    )
                    // A divider goes before every data row. It separates the header from the first
                    // item and each item from the next, so n items get n dividers and none after
                    // the last row.
                    knowledgeItems.forEach { item ->
                        Divider(
                            thickness = 1.dp,
                            color = verticalTableBorderColor,
                        )
                        HighRateMathKnowledgeTableRow(
                            controller = controller,
                            backgroundColor = Color.White,
                            verticalBorderColor = verticalTableBorderColor,
                            header = false,
                            firstText = item.title,
                            secondText = item.practiceCount,
                            thirdText = item.correctRate,
                        )
                    }
                }
            }
        }
    }
}
