package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.Color_111
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong

private val HighRateSectionPurple = Color(0xFF9991F2)
private val HighRateCardGray = Color(0xFFF6F7FB)
private val HighRateKidWrongRed = Color(0xFFE9695A)
private val HighRateRightGreen = Color(0xFF4EBB3C)
/**
 * This must match the blank marker inside row content exactly, or the sentence is not split and
 * shows unfilled.
 */
private const val HighRateBlank = "|____|"

@Composable
internal fun HighRateEnglishGrammarHeader(
    title: String,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(
            modifier = Modifier
                .clip(CircleShape)
                .size(8.dp)
                .background(HighRateSectionPurple)
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            style = highRateTextStyle(
                controller,
                12.sp,
                Color_111,
                17.sp,
                FontWeight.Bold
            )
        )
    }
}

@Composable
internal fun HighRateEnglishGrammarItem(
    row: HighRateEnglishGrammarRowDisplayItem,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
    practiceResultMode: Boolean = false
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(HighRateCardGray),
        contentAlignment = Alignment.TopStart
    ) {
        HighRateMistakeCountBadge(
            controller,
            row.mistakeCount,
            Modifier.align(Alignment.TopEnd)
        )
        // Practice results show a single sentence filled with the correct answers. Otherwise the
        // kid's answers and the correct answers each get their own row.
        if (practiceResultMode) {
            HighRateEnglishGrammarSentence(
                style = controller,
                content = row.content,
                userAnswers = row.answers,
                modifier = Modifier.padding(
                    start = 12.dp,
                    top = 12.dp,
                    end = if (row.mistakeCount > 0) 28.dp else 12.dp,
                    bottom = 12.dp
                )
            )
        } else {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                HighRateEnglishGrammarAnswerRow(
                    controller,
                    stringResource(Res.string.share_ui_wrong),
                    row.content,
                    row.kidAnswers,
                    Color(0x4DFF3838),
                    HighRateKidWrongRed
                )
                HighRateEnglishGrammarAnswerRow(
                    controller,
                    stringResource(Res.string.share_ui_right),
                    row.content,
                    row.answers,
                    Color(0x4D46D830),
                    HighRateRightGreen,
                    10.dp
                )
            }
        }
    }
}

@Composable
private fun HighRateEnglishGrammarSentence(
    style: HighRateMistakeStyle,
    content: String,
    userAnswers: List<String>,
    rightTextColor: Color = HighRateRightGreen,
    modifier: Modifier = Modifier
) {
    // Splitting on the marker gives one more part than there are blanks, e.g. "I |____| to school
    // |____| day" gives ["I ", " to school ", " day"]. The result is cached per content, so
    // changing only the answers does not split again.
    val parts = remember(content) { content.split(HighRateBlank) }
    // Each blank between two parts is filled with the matching answer, or a placeholder when it is blank
    val annotatedString = buildAnnotatedString {
        // Part i (for i > 0) follows blank i - 1, so each answer is appended before the part that
        // comes after its blank.
        parts.forEachIndexed { index, part ->
            if (index > 0) {
                val blankIndex = index - 1
                // If there are fewer answers than blanks, the extra blanks are left out and their
                // neighbouring parts join directly, with no marker shown.
                if (blankIndex < userAnswers.size) {
                    withStyle(
                        SpanStyle(
                            color = rightTextColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Default
                        )
                    ) {
                        append(userAnswers[blankIndex].ifBlank { stringResource(Res.string.share_ui_err_book_state_no_answer) })
                    }
                }
            }
            append(part)
        }
    }
    Text(
        text = annotatedString,
        modifier = modifier.fillMaxWidth(),
        style = highRateTextStyle(
            style,
            14.sp,
            Color_111,
            20.sp
        )
    )
}
