/*
 * Shows text with a Lottie animation placed inline right after the last word, so the animation
 * wraps together with the text. The size argument packs width and height in dp as the raw bits of
 * two floats, width in the high 32 bits and height in the low 32. These are unpacked once as sp
 * for the placeholder and again as dp for the animation itself. Playback follows the isPlaying
 * state, and a tap on the animation runs onClick.
 */
package com.tortetra.base.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieConstants

@Composable
fun TextWithLottieAtEnd(
    modifier: Modifier = Modifier,
    text:String,
    composition: LottieComposition?,
    size: Long,
    style: TextStyle = LocalTextStyle.current,
    isEnabled: Boolean = false,
    isPlaying: MutableState<Boolean>,
    verticalAlign: PlaceholderVerticalAlign = PlaceholderVerticalAlign.Center,
    onClick:()->Unit={}
) {
    // Placeholder takes sp, so the dp width is converted with the current density. The conversion
    // divides by fontScale: at 1.5, a 24dp width becomes 16sp, which keeps the slot at 24dp
    // whatever the font scale.
    val widthSp = with(LocalDensity.current) {
        // Convert the size to Dp and then to Sp and return
        Dp(
            Float.fromBits(size.shr(32).toInt())
        ).toSp()
    }

    // Masking keeps only the low 32 bits, which hold the height's float bits.
    val heightSp = with(LocalDensity.current) {
        // Convert the size to Dp and then to Sp and return
        Dp(
            Float.fromBits(size.and(0xFFFFFFFF).toInt())
        ).toSp()
    }




    // The animation is appended after the text and a space, so it trails the final word; "[L]" is
    // its alternate text.
    val annotatedText = buildAnnotatedString {
        append(text)
        append(" ") // Add space between text and icon
        appendInlineContent("lottieAnimation", "[L]")
    }

    Text(
        text = annotatedText,
        modifier = modifier,
        style = style,
        inlineContent = mapOf(
            "lottieAnimation" to InlineTextContent(
                Placeholder(
                    width = widthSp,
                    height = heightSp,
                    placeholderVerticalAlign = verticalAlign
                )
            ) {
                // Reading the state inside the inline content makes this block recompose when
                // isPlaying changes, which starts or stops the animation.
                val isPlaying = isPlaying.value

                // size packs the width and height as two float bit patterns
                val sizeModifier = Modifier
                    .width(
                        Dp(Float.fromBits(size.shr(32).toInt()))
                    ) // Extract width
                    .height(
                        Dp(Float.fromBits(size.and(0xFFFFFFFF).toInt()))
                    ) // Extract height


                // Remembered so the same interaction source survives recomposition; with
                // indication set to null, taps show no ripple.
                val interactionSource = remember { MutableInteractionSource() }
                // Loops without end for as long as isPlaying is true.
                LottieAnimation(
                    composition,
                    modifier = sizeModifier
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            onClick()
                        },
                    isPlaying =isPlaying,
                    iterations = LottieConstants.IterateForever
                )
            }
        )
    )
}
