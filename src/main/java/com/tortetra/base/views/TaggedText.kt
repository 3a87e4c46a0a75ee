/*
 * Draws a one-line label that starts with a small rounded badge showing the tag, followed by the
 * content text on the same line. The badge is built with an annotated string that reserves an
 * inline placeholder. That placeholder is then filled by a padded, colored box containing the tag
 * text. Its size is estimated from the tag's character count rather than measured.
 */
package com.tortetra.base.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.defaultTextColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun TaggedText(
    tag: String,
    content: String,
    style: TextStyle = customTextStyle(defaultTextColor, fontSize = 12.sp),
    color: Color =Color(0xFFE2B85C),
   background: Color =Color(0xFFF9EDAE),
    modifier: Modifier =Modifier
){
    // The key must be the same in appendInlineContent and the inlineContent map, or the badge will
    // not render.
    val inlineTag = "inlineTag"
    val annotatedText = buildAnnotatedString {
        // "[tag]" is only the alternate text that stands in for the placeholder; the visible tag
        // comes from the map below.
        appendInlineContent(inlineTag, "[tag]")
        append(" ")
        append(content)
    }

    // The placeholder width grows with the tag length
    val inlineContent = mapOf(inlineTag to InlineTextContent(
        Placeholder(
            width = (tag.length*14+16).sp,
            height = (20).sp,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Bottom
        )
    ) {
        // The box is clipped to the placeholder, so tags wider than the estimate are cut off. For
        // example, a three-letter tag gets 3*14+16 = 58sp of width.
        Box(
            modifier = Modifier
                .background(background, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical =1.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                tag,
                style =  customTextStyle(color, fontSize = 12.sp)
            )
        }
    })

   // The 20sp line height equals the placeholder height, so the badge fills the line without
   // changing its spacing.
   Text(
        modifier= modifier.fillMaxWidth(),
        text = annotatedText,
        inlineContent = inlineContent,
        lineHeight = 20.sp,
       style = style
    )

}
