/*
 * Draws a pinyin syllable centred over four evenly spaced dashed guide lines, like a writing
 * ruler. The box is a fixed square twice the font size, the guides are painted behind it from its
 * measured height, and the text fills the box on one line.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ShareUiPinyinView(
    pinyin: String,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily? = null,
    color: Color = Color(0xff111111),
    fontWeight: FontWeight? = FontWeight.Normal,
    fontSize: TextUnit = 9.6.sp
) {
    // The sp number is reused as dp, so 9.6.sp gives a 19.2.dp square, and font scaling does not
    // enlarge the box.
    Box(
        modifier = modifier
            .size((fontSize * 2).value.dp)
            .wrapContentSize(Alignment.CenterStart)
            // Four horizontal guide lines behind the pinyin text
            .drawBehind {
                val w = size.width
                val h = size.height
                // With extra at half the height, the guides sit at -0.2h, 0.3h, 0.8h and 1.3h:
                // equal 0.5h gaps, with the outer two drawn above and below the box's own bounds.
                val extra = h / 2f
                val lineColor = Color(0xffC0B5F6)
                val topLine = h * 0.3f - extra
                val midLine = h * 0.3f
                val addLine = h * 0.8f
                val baseLine = h * 0.8f + extra
                // Dashes of 10 px alternate with 10 px gaps, starting with a dash at the left
                // edge.
                val path = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                drawLine(lineColor, Offset(0f, topLine), Offset(w, topLine), strokeWidth = 1.5f, pathEffect = path)
                drawLine(lineColor, Offset(0f, midLine), Offset(w, midLine), strokeWidth = 1.5f, pathEffect = path)
                drawLine(lineColor, Offset(0f, addLine), Offset(w, addLine), strokeWidth = 1.5f, pathEffect = path)
                drawLine(lineColor, Offset(0f, baseLine), Offset(w, baseLine), strokeWidth = 1.5f, pathEffect = path)
            },
        Alignment.Center

    ) {
        // fillMaxSize with centred alignment keeps the text centred across the square, and a long
        // syllable stays on one line.
        Text(
            text = pinyin,
            modifier = Modifier.fillMaxSize(),
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                fontFamily = fontFamily
            )
        )
    }
}
