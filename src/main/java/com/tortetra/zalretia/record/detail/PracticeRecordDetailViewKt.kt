/*
 * Renders the English grammar and spelling parts of a practice record detail screen with Compose.
 * PracticeRecordDetailEnglishGrammarSection walks the section models and keeps an expanded flag
 * per section. When a section is expanded, it draws each question through
 * PracticeRecordDetailEnglishGrammarItem. That item picks its answers, label and colours from its
 * status and hands them to PracticeRecordDetailEnglishGrammarAnswerRow, which splits the question
 * text at its blank marker and puts the answers into the gaps. The controller passes through every
 * level because each text style is built from it by practiceRecordDetailTextStyle.
 */
package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_status_pending
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong
import androidx.compose.foundation.Image
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.painterResource
import com.tortetra.zalretia.base.ext.clickableNoRipple
import zalretia.shareui.generated.resources.share_ui_ic_arrow_down
import zalretia.shareui.generated.resources.share_ui_ic_arrow_up

/**
 * Draws one grammar question card on the section's tinted band: a status row, an optional
 * reference row, then the translation and explanation when they are not blank.
 */
@Composable
private fun PracticeRecordDetailEnglishGrammarItem(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailEnglishGrammarItemUi,
) {
    // Chooses what fills the blanks in the first row. Kid answers always win when there are any.
    // With none, status 1 falls back to ui.answers, and any other status gets an empty list. For
    // example, no kid answers and status 2 gives an empty list, so every blank shows the no-answer
    // text while the second row shows ui.answers.
    val displayAnswers = when {
        ui.kidAnswers.isNotEmpty() -> ui.kidAnswers
        ui.status == 1 -> ui.answers
        else -> emptyList()
    }
    // The outer box has no bottom padding, so cards placed one after another form one unbroken
    // tinted band. The section's closing Spacer supplies the band's bottom edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color(0xFFF0EFFF))
            .padding(start = 10.dp, top = 10.dp, end = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .background(color = Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .padding(vertical = 15.dp, horizontal = 10.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only 1 and 2 map to the right and wrong labels; 0 or any other code falls
                // through to the pending label.
                val statusText = when (ui.status) {
                    1 -> stringResource(Res_2.string.share_ui_right)
                    2 -> stringResource(Res_2.string.share_ui_wrong)
                    else -> stringResource(Res_2.string.share_ui_practice_record_detail_status_pending)
                }
                // The background follows the same three-way split by status, but the text colour
                // only tests for status 2. A pending answer is therefore drawn in the same text
                // colour as a right one.
                PracticeRecordDetailEnglishGrammarAnswerRow(
                    controller = controller,
                    label = statusText,
                    content = ui.content,
                    answers = displayAnswers,
                    backgroundColor = when (ui.status) {
                        1 -> Color(0x4D46D830)
                        2 -> Color(0x4DFF3838)
                        else -> Color(0x4DA2AEBD)
                    },
                    textColor = if (ui.status == 2) Color(0xFFE9695A) else Color(0xFF4EBB3C),
                )

                // For any status other than 1, a second row fills the same content with ui.answers
                // under the right label, so the given answers and the expected ones appear
                // together. Status 1 skips it because the first row already carries the expected
                // answers or the kid's own.
                if (ui.status != 1) {
                    PracticeRecordDetailEnglishGrammarAnswerRow(
                        controller = controller,
                        label = stringResource(Res_2.string.share_ui_right),
                        content = ui.content,
                        answers = ui.answers,
                        backgroundColor = Color(0x4D46D830),
                        textColor = Color(0xFF4EBB3C),
                        topPadding = 10.dp,
                    )
                }

                // A translation made only of whitespace is treated as absent and draws nothing.
                if (ui.translation.isNotBlank()) {
                    Text(
                        text = ui.translation,
                        modifier = Modifier.padding(top = 10.dp),
                        style = practiceRecordDetailTextStyle(
                            controller = controller,
                            fontSize = 14.sp,
                            color = color_111,
                        ),
                    )
                }

                // The divider and the explanation appear or vanish together. The explanation is
                // shown after a fixed literal prefix.
                if (ui.explanation.isNotBlank()) {
                    Spacer(
                        modifier = Modifier
                            .padding(top = 15.dp)
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(color = Color(0xFFEEEEEE)),
                    )
                    Text(
                        text = "解析：${ui.explanation}",
                        modifier = Modifier.padding(top = 10.dp),
                        style = practiceRecordDetailTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = color_666,
                            lineHeight = 18.sp,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Draws a small label chip beside one sentence whose blanks are filled from answers. topPadding
 * lets the second row sit below the first.
 */
@Composable
private fun PracticeRecordDetailEnglishGrammarAnswerRow(
    controller: ShareUiPracticeRecordDetailController,
    label: String,
    content: String,
    answers: List<String>,
    backgroundColor: Color,
    textColor: Color,
    topPadding: Dp = 0.dp,
) {
    // Resolved here rather than inside buildAnnotatedString because stringResource is composable
    // and the builder lambda is not.
    val noAnswerText = stringResource(Res.string.share_ui_err_book_state_no_answer)
    // Each "|____|" marks a blank; the answers fill the blanks in order.
    val blanks = remember(content) { content.split("|____|") }
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 2.dp top padding comes before clip and background, so it shifts the chip down
        // outside its tint. The later padding is the chip's inner spacing.
        Text(
            text = label,
            modifier = Modifier
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color = backgroundColor)
                .padding(horizontal = 5.dp, vertical = 2.dp),
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 10.sp,
                color = color_111,
                lineHeight = 12.sp,
                weight = FontWeight.Medium,
            ),
        )
        // Example: content "I |____| a |____|." splits into "I ", " a " and ".". Index 0 appends
        // "I ", index 1 appends answers[0] and then " a ", and index 2 appends answers[1] and then
        // ".". Content without the marker splits into one piece, so no answers are shown.
        val annotatedText: AnnotatedString = buildAnnotatedString {
            blanks.forEachIndexed { index, text ->
                if (index > 0) {
                    withStyle(
                        style = SpanStyle(
                            color = textColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.Default,
                        ),
                    ) {
                        // getOrNull and takeIf make a missing, short or blank answer list show the
                        // no-answer text. Answers beyond the number of blanks are never appended.
                        append(answers.getOrNull(index - 1)?.takeIf { it.isNotBlank() } ?: noAnswerText)
                    }
                }
                append(text)
            }
        }
        Text(
            text = annotatedText,
            modifier = Modifier.padding(start = 8.dp),
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 14.sp,
                color = color_111,
                lineHeight = 20.sp,
            ),
        )
    }
}

// English grammar section: each group has a header that expands or collapses its items.
@Composable
internal fun PracticeRecordDetailEnglishGrammarSection(
    controller: ShareUiPracticeRecordDetailController,
    sections: List<PracticeRecordDetailGrammarSectionUi>,
) {
    // An empty list returns before any layout, so not even the wrapping column is emitted.
    if (sections.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each section's flag is saved with rememberSaveable keyed on sectionUi.key, starts as
        // expanded, and survives configuration changes.
        sections.forEach { sectionUi ->
            val isExpanded = androidx.compose.runtime.saveable.rememberSaveable(sectionUi.key) { mutableStateOf(true) }
            Column(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
            ) {
                // Only the top corners are rounded here; the bottom Spacer rounds the card's lower
                // edge. Padding follows clickableNoRipple, so the whole padded header area toggles
                // the flag.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                        .fillMaxWidth()
                        .background(Color(0xFFF0EFFF))
                        .clickableNoRipple { isExpanded.value = !isExpanded.value }
                        .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The header receives correctCount as index, so it shows the number of
                        // right answers against the total.
                        PracticeRecordDetailSectionHeader(
                            controller = controller,
                            title = sectionUi.title,
                            index = sectionUi.correctCount,
                            total = sectionUi.totalCount,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The toggle text and the arrow below both read the same flag, so they
                        // flip together on each tap.
                        Text(
                            text = if (isExpanded.value) "收起" else "展开",
                            style = practiceRecordDetailTextStyle(
                                controller = controller,
                                fontSize = 12.sp,
                                color = Color(0xE6979797)
                            ),
                        )
                        Image(
                            painter = painterResource(if (isExpanded.value) Res.drawable.share_ui_ic_arrow_up else Res.drawable.share_ui_ic_arrow_down),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
                // When the section is collapsed, both the items and the bottom cap are dropped,
                // leaving only the header with its rounded top.
                if (isExpanded.value) {
                    sectionUi.items.forEach { item ->
                        PracticeRecordDetailEnglishGrammarItem(
                            controller = controller,
                            ui = item,
                        )
                    }
                    // This 10.dp tinted cap rounds the bottom corners of the band under the last
                    // item. It is also drawn when items is empty.
                    Spacer(
                        modifier = Modifier
                            .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                            .fillMaxWidth()
                            .height(10.dp)
                            .background(Color(0xFFF0EFFF)),
                    )
                }
            }
        }
    }
}

/**
 * Draws one spelled word in a fixed 38.dp pill. The caller's modifier is applied before the clip,
 * so size or padding from outside surrounds the rounded shape.
 */
@Composable
internal fun PracticeRecordDetailEnglishSpellingRightItem(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailEnglishWordItemUi,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .height(38.dp)
            .background(Color(0xFFF6F7FB))
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) with a single ellipsized line gives the word all width left over, so a long
        // word is cut short instead of pushing the status badge off the row.
        Text(
            text = ui.word,
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 17.sp,
                color = color_111,
                weight = FontWeight.Medium,
            ),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The badge shows ui.status after a 4.dp gap at the row's end.
        PracticeRecordDetailStatusBadge(
            controller = controller,
            status = ui.status,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}
