/*
 * Shows one grammar mistake group as a card section: a header with the mistake count, then each
 * sub-group as a dotted label followed by one card per mistake. The item's data is cast to
 * ErrNoteBookGroupItemData, and its subGroups and their mistakes are walked in list order down to
 * EngGrammarErrItem. Null counts, names, contents and answer lists fall back to 0, empty strings
 * or empty lists, so missing fields render as empty rather than failing. Each mistake card splits
 * the sentence once and splices in the child's answers and then the correct answers, giving two
 * versions of the same sentence.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookGroupItemData
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookSubGroup
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.colorCardBackground
import com.tortetra.ui.theme.colorItemBackground
import com.tortetra.ui.theme.colorTextPrimary
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getRoundedFontFamily

/**
 * item.data must be an ErrNoteBookGroupItemData, because the "as" cast throws ClassCastException
 * for any other type; the cast is remembered on item.data, so it is redone only when that
 * reference changes.
 */
@Composable
fun ErrNoteBookEngGrammarGroupView(item: ErrNoteBookListItem) {
    val data = remember(item.data) {
        item.data as ErrNoteBookGroupItemData
    }
    // Only the bottom corners can be rounded, and only when item.isLast, so consecutive group
    // items stack flush and the rounding appears once, below the final item.
    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomStart = if (item.isLast) 16.dp else 0.dp,
                    bottomEnd = if (item.isLast) 16.dp else 0.dp
                )
            )
            .fillMaxWidth()
            .background(colorCardBackground())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null mistakeCount is passed as 0.
        ErrNoteBookGroupLabel(getString2(R.string.y0), data.group.mistakeCount ?: 0)
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null subGroups list renders no sub-groups, leaving only the header.
            EngGrammarSubGroupView(data.group.subGroups ?: emptyList())
        }
    }
}

@Composable
fun EngGrammarSubGroupView(list: List<ErrNoteBookSubGroup>) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each sub-group emits its label first and then its mistakes in order; a null mistakes
        // list shows the label with no cards under it. The inner "it" shadows the outer one, so
        // inside that loop it refers to a mistake.
        list.forEach {
            val subTypeName = it.subTypeName ?: ""
            EngGrammarLabel(text = subTypeName)
            it.mistakes?.forEach {
                val content = it.content ?: ""
                val answers = it.answers ?: listOf()
                val kidAnswer = it.kidAnswer ?: listOf()
                EngGrammarErrItem(content, answers, kidAnswer)
            }
        }
    }
}

/**
 * Draws an 8dp circular dot beside bold 12sp text, with 10dp of top padding separating one
 * sub-group from the content above it.
 */
@Composable
fun EngGrammarLabel(text: String) {
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(
            modifier = Modifier
                .clip(CircleShape)
                .size(8.dp)
                .background(Color(0xFF9991F2))
        )
        Text(
            text = text,
            modifier = Modifier
                .padding(start = 4.dp),
            style = customTextStyle(
                fontSize = 12.sp,
                color = colorTextPrimary(),
                fontWeight = FontWeight.Bold
            )
        )
    }
}

@Composable
fun EngGrammarErrItem(content: String, answers: List<String>, kidAnswers: List<String>) {
    // Blanks in the sentence are marked by "|____|"; answers are inserted between the parts.
    val parts = remember(content) {
        // Split is remembered on content, so it is redone whenever content changes for this place
        // in the composition. For example, "I |____| a boy" gives ["I ", " a
        // boy"]; content with no marker gives one part and shows no answers.
        content.split("|____|")
    }
    Logger.e("pi1111", "-------::::${parts.size}")
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(colorItemBackground())
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Tag over the first sentence, which is filled from kidAnswers.
            Text(
                text = getString2(R.string.ch),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x4DFF3838))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                style = customTextStyle(
                    fontSize = 10.sp,
                    color = colorTextPrimary(),
                    fontWeight = FontWeight.SemiBold,
                    fontType = FontType.DEFAULT
                )
            )
        }
        // Answer i-1 is placed before part i, which puts it in the blank between parts i-1 and i.
        // For example, parts ["I ", " a boy"] with kidAnswers ["is"] give "I ", then bold "is",
        // then " a boy". Answers beyond the number of blanks are ignored. A blank with no matching
        // answer gets nothing, so "I " and " a boy" are joined directly.
        Text(
            buildAnnotatedString {
                parts.forEachIndexed { index, part ->
                    if (index > 0 && index - 1 < kidAnswers.size) {
                        withStyle(
                            style = SpanStyle(
                                color = colorTextPrimary(),
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                fontFamily = getRoundedFontFamily()
                            )
                        ) {
                            append(
                                if (kidAnswers[index - 1].isNullOrBlankText())
                                    getString2(R.string.P0)
                                else
                                    kidAnswers[index - 1]
                            )
                        }
                    }
                    append(part)
                }
            },
            modifier = Modifier
                .padding(start = 8.dp),
            style = customTextStyle(
                fontSize = 14.sp,
                color = colorTextPrimary(),
            )
        )

        // The second section repeats the same layout for the correct answers, with its own tag on
        // a differently tinted background.
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = getString2(R.string.qb),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x4D46D830))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                style = customTextStyle(
                    fontSize = 10.sp,
                    color = colorTextPrimary(),
                    fontWeight = FontWeight.SemiBold,
                    fontType = FontType.DEFAULT
                )
            )
        }

        // This uses the same index mapping as the first sentence, so the two texts line up blank
        // for blank, and a mismatch between answers.size and the blank count behaves the same way
        // here.
        Text(
            buildAnnotatedString {
                parts.forEachIndexed { index, part ->
                    if (index > 0 && index - 1 < answers.size) {
                        val answer = answers[index - 1]
                        withStyle(
                            style = SpanStyle(
                                color = colorTextPrimary(),
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                fontFamily = getRoundedFontFamily()
                            )
                        ) {
                            // A blank correct answer is replaced by the same P0 placeholder used
                            // for the child's answers.
                            append(if (answer.isNullOrBlankText()) getString2(R.string.P0) else answer)
                        }
                    }
                    append(part)
                }
            },
            modifier = Modifier
                .padding(start = 8.dp),
            style = customTextStyle(
                fontSize = 14.sp,
                color = colorTextPrimary()
            )
        )

    }
}
