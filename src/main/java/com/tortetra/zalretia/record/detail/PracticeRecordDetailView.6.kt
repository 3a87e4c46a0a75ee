package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.Color_111
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_kid_answer
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer

/**
 * Renders one section of a practice record, picking the layout from ui.type.
 */
@Composable
private fun PracticeRecordDetailSection(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailSectionUi,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Math sections get no header because each math item draws its own number and status
        // badge.
        if (ui.type != PracticeRecordDetailSectionType.Math) {
            PracticeRecordDetailSectionHeader(
                controller = controller,
                title = ui.title,
                correctCount = ui.correctCount,
                totalCount = ui.totalCount,
            )
        }
        // Each branch keeps only the items of its own item type, so an item whose type doesn't
        // match the section is dropped without error. EnglishGrammar reads grammarSections and
        // ignores items.
        when (ui.type) {
            PracticeRecordDetailSectionType.Math -> {
                PracticeRecordDetailMathSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailMathItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.EnglishTranslate -> {
                PracticeRecordDetailEnglishTranslateSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailEnglishWordItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.EnglishSpelling -> {
                PracticeRecordDetailEnglishSpellingSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailEnglishWordItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.EnglishGrammar -> {
                PracticeRecordDetailEnglishGrammarSection(
                    controller = controller,
                    list = ui.grammarSections,
                )
            }

            PracticeRecordDetailSectionType.ChineseBase -> {
                PracticeRecordDetailChineseBaseSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailChineseBaseItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.ChinesePinYin -> {
                PracticeRecordDetailChinesePinYinSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailChinesePinYinItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.ChinesePoetry -> {
                PracticeRecordDetailChinesePoetrySection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailChinesePoetryItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.ChineseDictation -> {
                PracticeRecordDetailChineseDictationSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailChineseDictationItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.Generic -> {
                PracticeRecordDetailGenericSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailGenericItemUi>(),
                )
            }
        }
    }
}

/**
 * Lists math items 10.dp apart, each numbered by its position in the list.
 */
@Composable
private fun PracticeRecordDetailMathSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailMathItemUi>,
) {
    // An empty list draws nothing, not even an empty Column, so no spacing is left behind.
    if (list.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        list.forEachIndexed { index, item ->
            PracticeRecordDetailMathItem(
                controller = controller,
                index = index,
                ui = item,
            )
        }
    }
}

/**
 * One math card: the number and status badge, then the question with the correct answers filled
 * in, then the kid's answer line.
 */
@Composable
private fun PracticeRecordDetailMathItem(
    controller: ShareUiPracticeRecordDetailController,
    index: Int,
    ui: PracticeRecordDetailMathItemUi,
) {
    // Read here because stringResource must be called in composable scope. It is used below as the
    // fallback answer text.
    val noAnswer = stringResource(Res.string.share_ui_err_book_state_no_answer)
    // Falls back to the "no answer" text when the kid gave no answer or a blank one
    val kidAnswer = ui.kidAnswers.firstOrNull().orEmpty().ifBlank { noAnswer }

    // Clip comes before background so the fill takes the rounded corners. Padding comes after
    // background so the padded margin is filled too.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF6F7FB))
            .fillMaxWidth()
            .padding(start = 7.dp, top = 7.dp, end = 7.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Numbering is one-based, so index 0 shows "1".
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.weight(1f),
                style = controller.practiceRecordDetailTextStyle(
                    fontSize = 14.sp,
                    color = Color_111,
                    fontWeight = FontWeight.Bold,
                    isLineThrough = true,
                )
            )
            PracticeRecordDetailStatusBadge(
                controller = controller,
                status = ui.status,
            )
        }
        // Uses "|____|" as the placeholder for ui.answers. It must match the token passed into the
        // kid-answer string below, or that line loses its highlighted answer.
        MathQuestionDisplayView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            config = MathQuestionDisplayViewConfig(
                text = ui.question,
                textSize = 17.sp,
                textColor = Color_111,
                highLightColor = Color(0xFF9087F2),
                fontWeight = FontWeight.Medium,
                fontFamily = controller.resolvedFontFamily,
                replaceStr = "|____|",
                values = ui.answers,
                wrapContentHeight = false,
                strictLineHeight = 20.dp,
                addPaddingHorizontal = 2.dp,
                lineSpacing = 2.dp
            )
        )
        // The kid-answer string is formatted with the placeholder itself, so this view swaps that
        // placeholder for kidAnswer. Only the first kid answer is ever shown.
        MathQuestionDisplayView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 4.dp),
            config = MathQuestionDisplayViewConfig(
                text = stringResource(Res.string.share_ui_err_book_kid_answer, "|____|"),
                textSize = 12.sp,
                textColor = Color_111,
                highLightColor = Color_111,
                fontWeight = FontWeight.Normal,
                fontFamily = controller.resolvedFontFamily,
                replaceStr = "|____|",
                values = listOf(kidAnswer),
                wrapContentHeight = false,
                strictLineHeight = 20.dp,
                addPaddingHorizontal = 2.dp,
                lineSpacing = 4.dp
            )
        )
    }
}
