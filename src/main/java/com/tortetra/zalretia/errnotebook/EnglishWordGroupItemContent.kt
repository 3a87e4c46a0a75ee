/*
 * Draws one fixed-height, rounded card in a lazy grid for the English word at items[index]. The
 * card shows the word in bold with an optional small tag, then its translation, and, when
 * showKidAnswer is set, a line with the child's answer in which the answer part is drawn in red.
 * Every Text takes its style from errNotebookTextStyle, passing the controller along with its
 * size, color and line height, and each line is cut to one line with an ellipsis.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666

import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_kid_answer

@Composable
fun LazyGridItemScope.EnglishWordGroupItemContent(
    items: List<EnglishWordDisplayItem>,
    index: Int,
    cardHeight: Int,
    controller: ShareUiErrNotebookController,
    showKidAnswer: Boolean,
) {
    // Indexes the list directly, so the caller must pass an index inside items or this throws.
    val item = items[index]

    // The clip comes before the background so the fill gets the rounded corners. With a fixed
    // cardHeight, content taller than the card is cut off at its bottom edge.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(cardHeight.dp)
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted word is measured after the unweighted tag, so a long word
                // ellipsizes and the tag stays visible.
                Text(
                    text = item.word,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 17.sp,
                        color = color_111,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // A blank or whitespace-only tag is skipped, along with its 6dp gap.
                if (item.tag.isNotBlank()) {
                    // The tag takes at most 6dp of padding plus 64dp of text, so a long tag
                    // ellipsizes instead of pushing the word out.
                    Text(
                        text = item.tag,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .widthIn(max = 64.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 10.sp,
                            color = Color(0xFF727794),
                            lineHeight = 14.sp,
                        ),
                    )
                }
            }

            Spacer(modifier = Modifier.height(5.dp))

            Text(
                text = item.translation,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = color_111,
                    lineHeight = 17.sp,
                ),
            )

            // When this is false, both the 3dp spacer and the answer line are left out.
            if (showKidAnswer) {
                Spacer(modifier = Modifier.height(3.dp))

                Text(
                    text = buildAnnotatedString {
                        // Fills the resource's format argument with the child's answer.
                        val fullText = stringResource(
                            Res.string.share_ui_err_book_kid_answer,
                            item.kidAnswer
                        )
                        append(fullText)

                        // Highlight the answer part that follows the full-width colon
                        val colonIndex = fullText.indexOf('：').takeIf { it >= 0 }
                        // Without a full-width colon, the answer is taken to be the end of the
                        // text. For example, "Answer: cat" with answer "cat" gives 11 - 3 = 8, so
                        // "cat" is highlighted. With the colon at index 4, the highlight starts at
                        // 5, and any space after the colon is colored too. A colon in the last
                        // position gives an empty span.
                        val answerStartIndex = colonIndex?.plus(1)
                            ?: (fullText.length - item.kidAnswer.length)

                        // The span runs to the end of the text, so anything the resource places
                        // after the answer is also colored.
                        addStyle(
                            style = SpanStyle(color = Color(0xFFE9695A)),
                            start = answerStartIndex,
                            end = fullText.length,
                        )
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = color_666,
                        lineHeight = 17.sp,
                    ),
                )
            }
        }
    }
}
