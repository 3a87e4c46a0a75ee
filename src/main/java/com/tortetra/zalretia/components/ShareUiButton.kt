/*
 * Renders a Material 3 button whose look comes entirely from a ShareUiViewStyle, plus an overload
 * that reads its enabled flag from a ShareUiBoolState and forwards to the first. Style fields
 * become a modifier chain (size, padding, background drawing, clipping, alpha), button colors,
 * elevation, an optional border, content padding and the label's text style. A gradient wins over
 * a solid background color, and any style color left null falls back to the MaterialTheme color
 * scheme.
 */
package com.tortetra.zalretia.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.state.ShareUiBoolState
import com.tortetra.zalretia.style.ShareUiViewStyle
import com.tortetra.zalretia.style.createLinearGradientBrush
import com.tortetra.zalretia.style.resolveShareUiFontFamily

@Composable
fun ShareUiPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: ShareUiViewStyle = ShareUiViewStyle(),
) {
    // Keyed on the font family value, so the family is resolved again only when that value
    // changes, not on every recomposition.
    val family = remember(style.textStyle.fontFamily) { resolveShareUiFontFamily(style.textStyle.fontFamily) }
    val shape = RoundedCornerShape(style.cornerRadiusDp.dp)
    // Padding comes after the size modifiers, so it eats into the fixed size: widthDp 100 with
    // paddingDp 8 leaves a button 84 dp wide.
    val sizedModifier =
        Modifier
            .then(if (style.fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .then(if (style.widthDp != null) Modifier.width(style.widthDp.dp) else Modifier)
            .then(if (style.heightDp != null) Modifier.height(style.heightDp.dp) else Modifier)
            .padding(style.paddingDp.dp)
    // The background is drawn behind the button as a rounded rect matching the corner radius
    val backgroundModifier =
        if (style.backgroundGradient != null) {
            // The brush is built once per measured size and rebuilt only when the size changes, so
            // the gradient always spans the whole drawn area.
            Modifier.drawWithCache {
                val brush = createLinearGradientBrush(style.backgroundGradient, size.width, size.height)
                // The dp radius is converted in the draw scope's density so the painted rect lines
                // up with the button's rounded shape.
                val radius = style.cornerRadiusDp.dp.toPx()
                onDrawBehind {
                    drawRoundRect(brush = brush, cornerRadius = CornerRadius(radius, radius))
                }
            }
        } else if (style.backgroundColor != null) {
            Modifier.drawWithCache {
                val color = style.backgroundColor.toColor()
                val radius = style.cornerRadiusDp.dp.toPx()
                onDrawBehind {
                    drawRoundRect(color = color, cornerRadius = CornerRadius(radius, radius))
                }
            }
        } else {
            Modifier
        }
    // The clip follows the background modifier, and alpha is clamped before use, so 1.5 becomes 1
    // and -0.2 becomes 0.
    val styledModifier =
        sizedModifier
            .then(backgroundModifier)
            .then(if (style.clipToBounds) Modifier.clip(shape) else Modifier)
            .alpha(style.alpha.coerceIn(0f, 1f))

    val colors =
        ButtonDefaults.buttonColors(
            // A gradient background is drawn by the modifier, so the container stays transparent
            containerColor =
                if (style.backgroundGradient != null) {
                    Color.Transparent
                } else {
                    // Without a gradient the container takes the style color, or the theme's
                    // primary color when that is null.
                    style.backgroundColor?.toColor() ?: MaterialTheme.colorScheme.primary
                },
            contentColor = style.contentColor?.toColor() ?: MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = style.disabledBackgroundColor?.toColor() ?: MaterialTheme.colorScheme.surfaceVariant,
            disabledContentColor = style.disabledContentColor?.toColor() ?: MaterialTheme.colorScheme.onSurfaceVariant,
        )

    // The caller's modifier is appended after the styled chain, so it acts inside the style's size
    // and padding; default and pressed elevation share one value, so pressing does not change the
    // shadow.
    Button(
        onClick = onClick,
        modifier = styledModifier.then(modifier),
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = ButtonDefaults.buttonElevation(defaultElevation = style.elevationDp.dp, pressedElevation = style.elevationDp.dp),
        border =
            if (style.borderWidthDp > 0 && style.borderColor != null) {
                // A border needs both a positive width and a color; a color with width 0 draws
                // nothing.
                BorderStroke(style.borderWidthDp.dp, style.borderColor.toColor())
            } else {
                null
            },
        contentPadding =
            PaddingValues(
                horizontal = style.contentPaddingHorizontalDp.dp,
                vertical = style.contentPaddingVerticalDp.dp,
            ),
    ) {
        // The label keeps labelLarge and overrides only family, weight, size and letter spacing;
        // text past maxLines is ellipsized or clipped.
        Text(
            text = text,
            style =
                MaterialTheme.typography.labelLarge.copy(
                    fontFamily = family,
                    fontWeight = FontWeight(style.textStyle.fontWeight),
                    fontSize = style.textStyle.fontSizeSp.sp,
                    letterSpacing = style.textStyle.letterSpacingSp.sp,
                ),
            maxLines = style.textStyle.maxLines,
            overflow = if (style.textStyle.overflowEllipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        )
    }
}

@Composable
fun ShareUiPrimaryButton(
    text: String,
    state: ShareUiBoolState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ShareUiViewStyle = ShareUiViewStyle(),
) {
    // state.value is read when this composes and passed on as the enabled flag.
    ShareUiPrimaryButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = state.value,
        style = style,
    )
}
