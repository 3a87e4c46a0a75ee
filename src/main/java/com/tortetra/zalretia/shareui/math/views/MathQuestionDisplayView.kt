/*
 * Renders a math question as Compose UI, with answers filled in where the question has answer
 * areas. The question text is parsed into tokens first. If no token is a fraction, plain text and
 * inline answers are merged into one annotated string and shown in a single Text. Otherwise, plain
 * text is split by splitMathQuestionPlainText, grouped by buildMathQuestionFlowItems and laid out
 * in a FlowRow inside a SubcomposeLayout. In both paths centering is optional, and text is
 * measured so that centering happens only when the whole question fits on one line.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.style.ShareUiFontFamily

/**
 * Shown in place of an editable fraction numerator or denominator whose answer is empty.
 * Non-editable hints are shown exactly as given, even when empty.
 */
private const val MissingFractionComponentText = "空"

internal val DisplayTokenHorizontalPadding = 4.dp

/**
 * 正式题目展示组件。
 *
 * 固定文本裸排，作答区通过普通文字填入答案，分数保留 `/` 结构并按上下分组展示。
 * 含分数的题目使用 FlowRow 自动换行；纯文本题目优先单段 [androidx.compose.material3.Text] 裸排。
 * [MathQuestionDisplayViewConfig.centerSingleLine] 开启时，含分数题目通过测量判断是否仅一行后居中渲染。
 */
@Composable
fun MathQuestionDisplayView(
    modifier: Modifier = Modifier,
    config: MathQuestionDisplayViewConfig,
) {
    // Parsing re-runs only when one of these five inputs changes. Colour, size or spacing changes
    // in config reuse the same token list.
    val tokens = remember(
        config.question,
        config.placeholder,
        config.answers,
        config.answerPlaceholder,
        config.fractionAnswerPlaceholder,
    ) {
        parseMathQuestionDisplay(
            question = config.question,
            placeholder = config.placeholder,
            answers = config.answers,
            answerPlaceholder = config.answerPlaceholder,
            fractionAnswerPlaceholder = config.fractionAnswerPlaceholder,
        )
    }
    val resolvedFontFamily = remember(config.fontFamily, config.shareUiFontFamily) {
        resolveMathQuestionFontFamily(config.fontFamily, config.shareUiFontFamily)
    }
    val textStyle = commonTextStyle(
        color = config.color,
        fontSize = config.fontSize,
        fontWeight = config.fontWeight,
        fontFamily = resolvedFontFamily,
        lineHeight = config.lineHeight,
    )

    // Picks the rendering path: a single StaticFraction or FractionInput token sends the whole
    // question through the flow layout.
    val hasFraction = remember(tokens) {
        tokens.any { it is MathQuestionToken.StaticFraction || it is MathQuestionToken.FractionInput }
    }
    // The plain path never reads flow items, so an empty list is enough there. On the fraction
    // path each group becomes one Row, which the FlowRow moves as a unit, so tokens in one group
    // never wrap apart.
    val flowItems = remember(tokens, hasFraction) {
        if (!hasFraction) {
            emptyList()
        } else {
            val splitTokens = tokens.flatMap { token ->
                when (token) {
                    is MathQuestionToken.PlainText -> splitMathQuestionPlainText(token.text)
                    else -> listOf(token)
                }
            }
            buildMathQuestionFlowItems(splitTokens)
        }
    }

    // Fraction-free questions return here, so everything below runs only when hasFraction is true.
    if (!hasFraction) {
        PlainMathQuestionDisplayView(
            modifier = modifier,
            tokens = tokens,
            textStyle = textStyle,
            answerColor = config.answerColor,
            centerSingleLine = config.centerSingleLine,
        )
        return
    }

    // Subcomposition lets the flow be measured first and then, in the same layout pass, recomposed
    // as a centered variant if it proves to be a single line.
    SubcomposeLayout(modifier = modifier.fillMaxWidth()) { constraints ->
        val flowMeasurables = subcompose("measure") {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(0.dp, Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(config.tokenSpacing),
            ) {
                flowItems.forEach { items ->
                    MathQuestionDisplayFlowItem(
                        modifier = Modifier.align(Alignment.CenterVertically),
                        tokens = items,
                        textStyle = textStyle,
                        config = config,
                        resolvedFontFamily = resolvedFontFamily,
                    )
                }
            }
        }
        // The start-aligned flow is measured with the incoming constraints, and its height is kept
        // for the one-line test below.
        val flowPlaceables = flowMeasurables.map { it.measure(constraints) }
        val flowHeight = flowPlaceables.maxOf { it.height }

        // 测量单个元素的高度，用于判断整段是否只有一行
        val singleLineMeasurables = subcompose("single_item") {
            FlowRow {
                Box(modifier = Modifier.align(Alignment.CenterVertically)) {
                    if (hasFraction) {
                        // A reference "0/0" fraction gives the height of one flow line that holds
                        // a fraction. Questions on this path always contain a fraction, so this is
                        // the tallest usual line.
                        MathFractionView(
                            text = "0/0",
                            fontSize = config.fontSize,
                            color = config.color,
                            fontWeight = config.fontWeight,
                            fontFamily = resolvedFontFamily,
                            lineColor = config.color,
                            minWidth = config.fractionMinWidth,
                        )
                    } else {
                        Text(text = "0", style = textStyle, softWrap = false, maxLines = 1)
                    }
                }
            }
        }
        val singleLinePlaceables = singleLineMeasurables.map { it.measure(constraints) }
        val singleLineHeight = singleLinePlaceables.maxOf { it.height }

        // The factor 1.3 leaves room for padding or items slightly taller than the reference. For
        // example, with a 60px reference the limit is 78px: a 60px single line passes, while two
        // lines (at least 120px plus tokenSpacing) fail and stay start-aligned.
        if (config.centerSingleLine && flowHeight <= singleLineHeight * 1.3f) {
            // A wrapContentWidth FlowRow shrinks to its content and the full-width Box centers it.
            // CenterHorizontally also centers each row if the content wraps after all.
            val centerMeasurables = subcompose("center") {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    FlowRow(
                        modifier = Modifier.wrapContentWidth(),
                        horizontalArrangement = Arrangement.spacedBy(0.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(config.tokenSpacing),
                    ) {
                        flowItems.forEach { items ->
                            MathQuestionDisplayFlowItem(
                                modifier = Modifier.align(Alignment.CenterVertically),
                                tokens = items,
                                textStyle = textStyle,
                                config = config,
                                resolvedFontFamily = resolvedFontFamily,
                            )
                        }
                    }
                }
            }
            val centerPlaceables = centerMeasurables.map { it.measure(constraints) }
            // The layout always takes the full available width, matching fillMaxWidth on the root
            // modifier. The height is taken from the centered content.
            val w = constraints.maxWidth
            val h = centerPlaceables.maxOf { it.height }
            layout(w, h) {
                centerPlaceables.forEach { it.place(0, 0) }
            }
        } else {
            // Multi-line or non-centered case: only the start-aligned measurement is placed. The
            // reference and centered subcompositions are not used.
            layout(constraints.maxWidth, flowHeight) {
                flowPlaceables.forEach { it.place(0, 0) }
            }
        }
    }
}

/**
 * Fraction-free path. Plain text and inline answers are joined into one annotated string, so
 * ordinary text wrapping can break lines anywhere.
 */
@Composable
private fun PlainMathQuestionDisplayView(
    modifier: Modifier,
    tokens: List<MathQuestionToken>,
    textStyle: TextStyle,
    answerColor: Color,
    centerSingleLine: Boolean,
) {
    // The string is rebuilt only when tokens or either colour changes. Other style fields reach
    // the Text through style instead.
    val annotatedText = remember(tokens, textStyle.color, answerColor) {
        buildPlainQuestionAnnotatedString(
            tokens = tokens,
            textColor = textStyle.color,
            answerColor = answerColor,
        )
    }

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val maxWidthPx = with(density) { maxWidth.roundToPx() }
        // Measures the text offline at the box width. More than one line gives Start, so wrapped
        // lines stay left-aligned; exactly one line gives Center. The result is recomputed
        // whenever the width changes, for example on rotation.
        val textAlign = remember(annotatedText, textStyle, maxWidthPx, centerSingleLine) {
            if (!centerSingleLine) {
                TextAlign.Start
            } else {
                // BoxWithConstraints 透传的是含 loose 约束的 maxWidth，这里换成纯宽度约束用于测量真实行数。
                val measuredText = textMeasurer.measure(
                    text = annotatedText,
                    style = textStyle,
                    constraints = Constraints(maxWidth = maxWidthPx),
                )
                if (measuredText.lineCount > 1) TextAlign.Start else TextAlign.Center
            }
        }

        Text(
            modifier = Modifier.fillMaxWidth(),
            text = annotatedText,
            style = textStyle,
            textAlign = textAlign,
        )
    }
}

/**
 * Lays out one flow group as a vertically centered Row. Each token gets tokenHorizontalPadding on
 * both sides, except PlainText pieces that satisfy isCjkBreakableTextUnit, which get none and sit
 * flush against their neighbours.
 */
@Composable
private fun MathQuestionDisplayFlowItem(
    modifier: Modifier,
    tokens: List<MathQuestionToken>,
    textStyle: TextStyle,
    config: MathQuestionDisplayViewConfig,
    resolvedFontFamily: FontFamily?,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        tokens.forEach { token ->
            val padding = if (token is MathQuestionToken.PlainText && token.text.isCjkBreakableTextUnit()) {
                0.dp
            } else {
                config.tokenHorizontalPadding
            }
            Box(modifier = Modifier.padding(horizontal = padding)) {
                DisplayTokenRenderer(
                    token = token,
                    textStyle = textStyle,
                    fontSize = config.fontSize,
                    answerColor = config.answerColor,
                    resolvedFontFamily = resolvedFontFamily,
                    fractionMinWidth = config.fractionMinWidth,
                    tokenHorizontalPadding = config.tokenHorizontalPadding,
                    fractionTextHorizontalPadding = config.fractionTextHorizontalPadding,
                )
            }
        }
    }
}

@Composable
private fun DisplayTokenRenderer(
    token: MathQuestionToken,
    textStyle: TextStyle,
    fontSize: TextUnit,
    answerColor: Color,
    resolvedFontFamily: FontFamily?,
    fractionMinWidth: Dp,
    tokenHorizontalPadding: Dp,
    fractionTextHorizontalPadding: Dp,
) {
    when (token) {
        is MathQuestionToken.PlainText -> {
            // softWrap false and maxLines 1 keep each piece on one line, so wrapping happens only
            // between flow items.
            Text(
                text = token.text,
                style = textStyle,
                softWrap = false,
                maxLines = 1,
            )
        }

        is MathQuestionToken.StaticFraction -> {
            // Horizontal padding is 0 because the surrounding Box in MathQuestionDisplayFlowItem
            // already supplies it. FontWeight falls back to Normal when the style has no weight.
            MathFractionView(
                text = "${token.numerator}/${token.denominator}",
                fontSize = fontSize,
                color = textStyle.color,
                fontWeight = textStyle.fontWeight ?: FontWeight.Normal,
                fontFamily = resolvedFontFamily,
                lineColor = textStyle.color,
                minWidth = fractionMinWidth,
                horizontalPadding = 0.dp,
                textPadding = fractionTextHorizontalPadding,
            )
        }

        is MathQuestionToken.InlineInput -> {
            Text(
                text = token.answer,
                style = textStyle.copy(color = answerColor),
                softWrap = false,
                maxLines = 1,
            )
        }

        is MathQuestionToken.FractionInput -> {
            // An editable part shows the answer, or the fallback text when the answer is empty. A
            // fixed part shows its hint unchanged.
            val numeratorText = if (token.editableNumerator) {
                formatDisplayFractionComponent(token.answerNumerator, true)
            } else {
                formatDisplayFractionComponent(token.numeratorHint, false)
            }
            val denominatorText = if (token.editableDenominator) {
                formatDisplayFractionComponent(token.answerDenominator, true)
            } else {
                formatDisplayFractionComponent(token.denominatorHint, false)
            }

            MathFractionView(
                text = "$numeratorText/$denominatorText",
                fontSize = fontSize,
                color = textStyle.color,
                fontWeight = textStyle.fontWeight ?: FontWeight.Normal,
                fontFamily = resolvedFontFamily,
                numeratorColor = if (token.editableNumerator) answerColor else textStyle.color,
                denominatorColor = if (token.editableDenominator) answerColor else textStyle.color,
                lineColor = if (token.editableNumerator && token.editableDenominator) answerColor else textStyle.color,
                minWidth = fractionMinWidth,
                horizontalPadding = 0.dp,
                textPadding = fractionTextHorizontalPadding,
            )
        }
    }
}

/**
 * Only PlainText and InlineInput add text; any other token is skipped. This function is called
 * only on the fraction-free path.
 */
private fun buildPlainQuestionAnnotatedString(
    tokens: List<MathQuestionToken>,
    textColor: Color,
    answerColor: Color,
): AnnotatedString {
    return buildAnnotatedString {
        tokens.forEach { token ->
            when (token) {
                is MathQuestionToken.PlainText -> withStyle(SpanStyle(color = textColor)) {
                    append(token.text)
                }

                is MathQuestionToken.InlineInput -> withStyle(SpanStyle(color = answerColor)) {
                    append(token.answer)
                }

                else -> Unit
            }
        }
    }
}

/**
 * For example, ("", true) gives the fallback text, ("", false) gives "", and ("3", true) gives
 * "3".
 */
private fun formatDisplayFractionComponent(value: String, editable: Boolean): String {
    return if (editable) {
        value.ifEmpty { MissingFractionComponentText }
    } else {
        value
    }
}

/**
 * 解析题目，并在提供 [answerPlaceholder] 时用占位文本替换作答区的答案。
 * 分数作答区优先使用 [fractionAnswerPlaceholder]，未提供时沿用 [answerPlaceholder]。
 */
fun parseMathQuestionDisplay(
    question: String,
    placeholder: String,
    answers: List<String>,
    answerPlaceholder: String? = null,
    fractionAnswerPlaceholder: String? = null,
): List<MathQuestionToken> {
    // parseStructuredMathQuestion produces the tokens, with answers filled into the answer areas
    // marked by placeholder.
    val tokens = parseStructuredMathQuestion(question, placeholder, answers)
    // Without answerPlaceholder the real answers are kept, and fractionAnswerPlaceholder is
    // ignored even when set.
    if (answerPlaceholder == null) {
        return tokens
    }
    // For example, with answerPlaceholder "?" and no fraction placeholder, inline answers and
    // editable fraction parts all become "?". With a fraction placeholder "□", only the fraction
    // parts use "□". Non-editable fraction parts keep their answer fields in every case.
    val resolvedFractionPlaceholder = fractionAnswerPlaceholder ?: answerPlaceholder
    return tokens.map { token ->
        when (token) {
            is MathQuestionToken.InlineInput -> token.copy(answer = answerPlaceholder)
            is MathQuestionToken.FractionInput -> token.copy(
                answerNumerator = if (token.editableNumerator) resolvedFractionPlaceholder else token.answerNumerator,
                answerDenominator = if (token.editableDenominator) resolvedFractionPlaceholder else token.answerDenominator,
            )
            else -> token
        }
    }
}
