/*
 * Renders a math question as a wrapping flow of tokens (plain text, fixed fractions, fraction
 * inputs and underlined inline inputs), centered when everything fits on one line and left-aligned
 * once it wraps. MathQuestionView resolves the font and text style and groups tokens with
 * buildMathQuestionFlowItems so punctuation stays with its neighbour. Each group is drawn by
 * MathQuestionFlowItem and TokenRenderer, which read input values, the active input and wrong
 * fields from the controller and send taps back through activateInput or clearActiveInput. The
 * non-composable helpers map answer indexes to tokens, pick the first focusable input, and
 * normalize "numerator/denominator" strings for submission and checking.
 * rememberMathQuestionViewController keeps one controller per question identity and rebinds the
 * current config on every recomposition.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily

private const val DefaultMathQuestionInputLength = 20

/**
 * Single-line text box, at least minWidth wide, with an underline of the given colour drawn along
 * its bottom edge; a tap calls onClick without a ripple.
 */
@Composable
private fun InlineUnderlineInput(
    text: String,
    focused: Boolean,
    style: TextStyle,
    onClick: () -> Unit,
    minWidth: Dp = 100.dp,
    thickness: Dp = 2.dp,
    color: Color = DefaultUnderlineColor,
    horizontalInset: Dp = 2.dp,
) {
    // drawBehind comes before padding in the chain, so the underline is drawn across the padded
    // outer bounds and sits below the 2.dp vertical padding rather than under the text itself.
    Box(
        modifier = Modifier
            .widthIn(min = minWidth)
            .clickableNoRipple { onClick() }
            .drawBehind {
                // 在底部绘制一条水平下划线，左右各留出 horizontalInset
                val strokeWidth = thickness.toPx()
                val inset = horizontalInset.toPx()
                // The line is centered on y, so offsetting by half the stroke keeps the whole
                // stroke inside the box: height 40px and stroke 6px give y = 37, painting rows 34
                // to 40.
                val y = size.height - strokeWidth / 2f
                drawLine(
                    color = color,
                    start = Offset(x = inset, y = y),
                    end = Offset(x = size.width - inset, y = y),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
            .padding(horizontal = 4.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An empty value is swapped for a non-breaking space so the Text still measures one line
        // tall and the box keeps its height while blank.
        Text(
            text = if (text.isEmpty()) "\u00a0" else text,
            softWrap = false,
            maxLines = 1,
            style = style,
        )
    }
}

/**
 * Lays the question out in up to three subcompositions: a full-width left-aligned flow, a one-line
 * reference row, and, only when no wrap is detected, a centered flow that replaces the first one.
 */
@Composable
fun MathQuestionView(
    modifier: Modifier = Modifier,
    config: MathQuestionViewConfig,
    controller: MathQuestionViewController = rememberMathQuestionViewController(config),
) {
    // An explicit config.fontFamily wins; shareUiFontFamily is only resolved when it is null. The
    // result is recomputed only when either input changes.
    val fontFamily = remember(config.fontFamily, config.shareUiFontFamily) {
        resolveMathQuestionFontFamily(
            fontFamily = config.fontFamily,
            shareUiFontFamily = config.shareUiFontFamily,
        )
    }
    val style = commonTextStyle(
        color = config.color,
        fontSize = config.fontSize,
        fontWeight = config.fontWeight,
        fontFamily = fontFamily,
    )
    // Regrouping happens only when getTokens() returns a list unequal to the previous key, so an
    // unchanged token list reuses the old groups.
    val flowItems = remember(controller.getTokens()) {

        buildMathQuestionFlowItems(controller.getTokens())
    }

    // 用 SubcomposeLayout：内容只占一行 → 居中；否则 → 左对齐
    SubcomposeLayout(
        modifier = modifier.fillMaxWidth(),
    ) { constraints ->
        // 先测量自然行高（左对齐版本）
        val leftAlignedMeasurables = subcompose("measure") {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    space = 0.dp,
                    alignment = Alignment.Start,
                ),
                verticalArrangement = Arrangement.spacedBy(config.tokenSpacing),
            ) {
                flowItems.forEach { item ->
                    MathQuestionFlowItem(
                        modifier = Modifier.align(Alignment.CenterVertically),
                        item = item,
                        style = style,
                        controller = controller,
                        fontSize = config.fontSize,
                        fractionColor = config.fractionColor,
                        fractionFontWeight = config.fractionFontWeight,
                        fontFamily = fontFamily,
                    )
                }
            }
        }
        // The left-aligned FlowRow fills the width, so this is normally a single placeable and
        // naturalHeight is the height of the whole wrapped flow.
        val measuredLeftAligned = leftAlignedMeasurables.map { it.measure(constraints) }
        val naturalHeight = measuredLeftAligned.maxOf { it.height }

        // Any fraction token switches the reference row to a fraction, because a stacked fraction
        // is taller than a line of text and would otherwise read as a wrap.
        val hasFraction = controller.getTokens().any {
            it is MathQuestionToken.StaticFraction || it is MathQuestionToken.FractionInput
        }

        // 测量单行参考内容的高度，用来判断是否发生了换行
        val singleItemMeasurables = subcompose("single_item") {
            FlowRow {
                // 创建一个最小的测量项来获取单个子项的高度
                Box(
                    modifier = Modifier.align(Alignment.CenterVertically),
                ) {
                    // The reference content is only measured, never placed; its height is the
                    // yardstick for one line.
                    if (hasFraction) {
                        // 如果有分数，使用分数的标准尺寸
                        MathFractionView(
                            text = "0/0",
                            fontSize = config.fontSize,
                        )
                    } else {
                        // 使用文本的标准尺寸
                        Text(
                            text = "0",
                            softWrap = false,
                            maxLines = 1,
                            style = style,
                        )
                    }
                }
                // Without fractions the reference row also holds an inline input, so its padding
                // and underline count toward the single-line height.
                if (!hasFraction) {
                    // 没有分数时，同时测量行内输入框的标准尺寸
                    Box(
                        modifier = Modifier.align(Alignment.CenterVertically),
                    ) {
                        InlineUnderlineInput(
                            text = "0",
                            focused = false,
                            style = style,
                            onClick = {},
                        )
                    }
                }
            }
        }
        // singleItemHeight is the tallest reference child. Example: 60px gives a threshold of
        // 78px, so one line containing a slightly taller token stays centered, while two lines (60
        // + spacing + 60) are left-aligned.
        val measuredSingleItem = singleItemMeasurables.map { it.measure(constraints) }
        val singleItemHeight = measuredSingleItem.maxOf { it.height }

        // 如果高度变化超过30%（说明发生了换行），则左对齐；否则居中
        val shouldLeftAlign = naturalHeight > singleItemHeight * 1.3f

        if (shouldLeftAlign) {
            // 左对齐（内容需要多行）
            layout(constraints.maxWidth, naturalHeight) {
                measuredLeftAligned.forEach { it.place(0, 0) }
            }
        } else {
            // 居中（内容只有一行）
            val centeredMeasurables = subcompose("center") {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // 居中版本：用 Box 包裹 FlowRow，让它按内容宽度布局但在 Box 内居中
                    FlowRow(
                        modifier = Modifier.wrapContentSize(), // 只占用内容所需的宽度
                        horizontalArrangement = Arrangement.spacedBy(
                            space = 0.dp,
                            alignment = Alignment.CenterHorizontally,
                        ),
                        verticalArrangement = Arrangement.spacedBy(config.tokenSpacing),
                    ) {
                        flowItems.forEach { item ->
                            MathQuestionFlowItem(
                                modifier = Modifier.align(Alignment.CenterVertically),
                                item = item,
                                style = style,
                                controller = controller,
                                fontSize = config.fontSize,
                                fractionColor = config.fractionColor,
                                fractionFontWeight = config.fractionFontWeight,
                                fontFamily = fontFamily,
                            )
                        }
                    }
                }
            }
            // The height is measured again from the centered copy rather than reusing
            // naturalHeight, because this is a separate composition.
            val measuredCentered = centeredMeasurables.map { it.measure(constraints) }
            val centerHeight = measuredCentered.maxOf { it.height }
            
            layout(constraints.maxWidth, centerHeight) {
                measuredCentered.forEach { it.place(0, 0) }
            }
        }
    }
}

/**
 * One group goes in a Row, so the surrounding FlowRow can only break between groups, never inside
 * one. Each token is padded horizontally according to horizontalPadding().
 */
@Composable
private fun MathQuestionFlowItem(
    modifier: Modifier,
    item: List<MathQuestionToken>,
    style: TextStyle,
    controller: MathQuestionViewController,
    fontSize: TextUnit,
    fractionColor: Color,
    fractionFontWeight: FontWeight,
    fontFamily: FontFamily?,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        item.forEach { token ->
            Box(
                modifier = Modifier.padding(horizontal = token.horizontalPadding()),
            ) {
                TokenRenderer(
                    token = token,
                    style = style,
                    controller = controller,
                    fontSize = fontSize,
                    fractionColor = fractionColor,
                    fractionFontWeight = fractionFontWeight,
                    fontFamily = fontFamily,
                )
            }
        }
    }
}

@Composable
private fun TokenRenderer(
    token: MathQuestionToken,
    style: TextStyle,
    controller: MathQuestionViewController,
    fontSize: TextUnit,
    fractionColor: Color,
    fractionFontWeight: FontWeight,
    fontFamily: FontFamily?,
) {
    // Chooses the composable for each token kind; both input kinds read their current value from
    // controller.getInputValues() by answerIndex.
    when (token) {
        is MathQuestionToken.PlainText -> {
            Text(
                text = token.text,
                softWrap = false,
                maxLines = 1,
                style = style,
            )
        }
        is MathQuestionToken.StaticFraction -> {
            MathFractionView(
                text = "${token.numerator}/${token.denominator}",
                fontSize = fontSize,
                color = fractionColor,
                fontWeight = fractionFontWeight,
                fontFamily = fontFamily,
            )
        }
        is MathQuestionToken.FractionInput -> {
            // A fraction answer is stored as one "numerator/denominator" string. Splitting with
            // limit 2 keeps any later slash in the denominator: "3/4" gives "3" and "4", "3" gives
            // "3" and "", and a missing value gives "" and "".
            val rawValue = controller.getInputValues()[token.answerIndex].orEmpty()
            val fractionParts = rawValue.split("/", limit = 2)
            var numeratorValue = fractionParts.getOrElse(0) { "" }
            var denominatorValue = fractionParts.getOrElse(1) { "" }
            // Non-null only when the controller's active input is a fraction for this same
            // answerIndex; its field tells the view which box is selected.
            val activeField = (controller.activeInput as? ActiveQuestionInput.Fraction)
                ?.takeIf { it.answerIndex == token.answerIndex }
                ?.field
            val wrongFields = controller.wrongFractionFields[token.answerIndex].orEmpty()
            val numeratorWrong = FractionField.NUMERATOR in wrongFields
            val denominatorWrong = FractionField.DENOMINATOR in wrongFields
            // 不可编辑的部分使用 token 中定义的值
            if (!token.editableNumerator) {
                numeratorValue = token.numeratorHint
            }
            if (!token.editableDenominator) {
                denominatorValue = token.denominatorHint
            }
            // 根据编辑状态确定颜色
            val numeratorColor = when {
                numeratorWrong -> WrongAnswerColor
                token.editableNumerator -> ActiveInputColor
                else -> fractionColor
            }
            val denominatorColor = when {
                denominatorWrong -> WrongAnswerColor
                token.editableDenominator -> ActiveInputColor
                else -> fractionColor
            }
            // showInputBox follows the numerator's editability and inputBoxDenominator the
            // denominator's. Taps are dropped while input is disabled; a null field clears the
            // active input, and any other field makes it active for this answerIndex.
            MathFractionInputView(
                fontSize = fontSize,
                numerator = numeratorValue,
                denominator = denominatorValue,
                showInputBox = token.editableNumerator,
                inputBoxDenominator = token.editableDenominator,
                onSelectedKeyboardChange = { field ->
                    if (!controller.isInputEnabled) return@MathFractionInputView
                    if (field == null) {
                        controller.clearActiveInput()
                    } else {
                        controller.activateInput(
                            ActiveQuestionInput.Fraction(
                                answerIndex = token.answerIndex,
                                field = field,
                            )
                        )
                    }
                },
                selectedKeyboard = activeField,
                textColor = fractionColor,
                fontWeight = fractionFontWeight,
                fontFamily = fontFamily,
                numeratorColor = numeratorColor,
                denominatorColor = denominatorColor,
                inputBoxBorderColor = DefaultUnderlineColor,
                inputBoxNumeratorSelectBorderColor = if (numeratorWrong) WrongAnswerColor else ActiveInputColor,
                inputBoxNumeratorBorderColor = if (numeratorWrong) WrongAnswerColor else DefaultUnderlineColor,
                inputBoxDenominatorSelectBorderColor = if (denominatorWrong) WrongAnswerColor else ActiveInputColor,
                inputBoxDenominatorBorderColor = if (denominatorWrong) WrongAnswerColor else DefaultUnderlineColor,
            )
        }
        is MathQuestionToken.InlineInput -> {
            val inputValue = controller.getInputValues()[token.answerIndex].orEmpty()
            // If the active input is a fraction or null, the safe cast yields null, which never
            // equals an Int index, so only the matching inline input counts as active.
            val isActive = (controller.activeInput as? ActiveQuestionInput.Inline)?.answerIndex == token.answerIndex
            val isWrong = token.answerIndex in controller.wrongInlineIndexes
            InlineUnderlineInput(
                text = inputValue,
                focused = isActive,
                color = when {
                    // The underline shows the wrong state first, then focus. The text colour below
                    // ignores focus, so it uses ActiveInputColor unless the answer is marked
                    // wrong.
                    isWrong -> WrongAnswerColor
                    isActive -> ActiveInputColor
                    else -> DefaultUnderlineColor
                },
                style =  if (isWrong) {
                    style.copy(color = WrongAnswerColor)
                } else {
                    style.copy(color = ActiveInputColor)
                },
                onClick = {
                    if (!controller.isInputEnabled) return@InlineUnderlineInput
                    controller.activateInput(
                        ActiveQuestionInput.Inline(
                            answerIndex = token.answerIndex,
                        )
                    )
                },
            )
        }
    }
}

/**
 * Plain text for which isCjkBreakableTextUnit() is true gets no padding, so neighbouring units of
 * such text sit flush; every other token gets TokenHorizontalPadding on each side.
 */
private fun MathQuestionToken.horizontalPadding(): Dp {
    val plainText = this as? MathQuestionToken.PlainText
    return if (plainText != null && plainText.text.isCjkBreakableTextUnit()) {
        0.dp
    } else {
        TokenHorizontalPadding
    }
}

/**
 * A new controller is built only when questionId, question, placeholder or answers change.
 * bind(config) still runs on every recomposition, so other config changes reach the existing
 * controller.
 */
@Composable
fun rememberMathQuestionViewController(
    config: MathQuestionViewConfig,
): MathQuestionViewController {
    return remember(config.questionId, config.question, config.placeholder, config.answers) {
        MathQuestionViewController(
            question = config.question,
            placeholder = config.placeholder,
            answers = config.answers,
        )
    }.apply {
        bind(config)
    }
}

/**
 * Groups tokens greedily in order. A plain text of closing punctuation only joins the previous
 * group, and any token after a group that ends in opening-only punctuation joins that group;
 * everything else starts a new group. Example: "(", "x", ")", "+" gives ["(", "x", ")"], ["+"].
 */
fun buildMathQuestionFlowItems(tokens: List<MathQuestionToken>): List<List<MathQuestionToken>> {
    val items = mutableListOf<MutableList<MathQuestionToken>>()
    tokens.forEach { token ->
        val previousItem = items.lastOrNull()
        val previousText = previousItem?.lastOrNull()
            ?.let { it as? MathQuestionToken.PlainText }
            ?.text
        val followsOpeningPunctuation = previousText?.isOpeningPunctuationOnly() == true
        val shouldAttachToPrevious =
            token is MathQuestionToken.PlainText && token.text.isClosingPunctuationOnly()
        // The isNotEmpty check covers closing punctuation as the very first token, which then
        // starts its own group.
        if (shouldAttachToPrevious && items.isNotEmpty()) {
            items.last().add(token)
        } else if (followsOpeningPunctuation) {
            items.last().add(token)
        } else {
            items += mutableListOf(token)
        }
    }
    return items
}

/**
 * Maps each input token to its answerIndex. If two inputs share an index, the later token replaces
 * the earlier one.
 */
internal fun buildInputTokenMap(tokens: List<MathQuestionToken>): Map<Int, MathQuestionToken> {
    return buildMap {
        tokens.forEach { token ->
            when (token) {
                is MathQuestionToken.FractionInput -> put(token.answerIndex, token)
                is MathQuestionToken.InlineInput -> put(token.answerIndex, token)
                else -> Unit
            }
        }
    }
}

/**
 * Produces one entry per input token, keyed by answerIndex and in token order. A missing inline
 * value becomes "", and fraction values pass through normalizeFractionValue.
 */
internal fun buildSubmittedAnswers(
    tokens: List<MathQuestionToken>,
    inputValues: Map<Int, String>,
) = buildMap {
    tokens.forEach { token ->
        when (token) {
            is MathQuestionToken.InlineInput -> {
                put(token.answerIndex, inputValues[token.answerIndex].orEmpty())
            }
            is MathQuestionToken.FractionInput -> {
                val rawValue = inputValues[token.answerIndex].orEmpty()
                put(token.answerIndex, normalizeFractionValue(token, rawValue))
            }
            else -> Unit
        }
    }
}

/**
 * Whether the given part of this fraction input accepts typing.
 */
internal fun MathQuestionToken.FractionInput.canEdit(field: FractionField): Boolean = when (field) {
    FractionField.NUMERATOR -> editableNumerator
    FractionField.DENOMINATOR -> editableDenominator
}

/**
 * Returns the first input in token order, or null if there is none. A fraction prefers its
 * denominator when that is editable; a fraction with neither part editable is skipped and the scan
 * goes on.
 */
internal fun findInitialActiveQuestionInput(tokens: List<MathQuestionToken>): ActiveQuestionInput? {
    var initialInput: ActiveQuestionInput? = null
    for (token in tokens) {
        when (token) {
            is MathQuestionToken.InlineInput -> {
                initialInput = ActiveQuestionInput.Inline(answerIndex = token.answerIndex)
                break
            }
            is MathQuestionToken.FractionInput -> {
                when {
                    token.editableDenominator -> {
                        initialInput = ActiveQuestionInput.Fraction(
                            answerIndex = token.answerIndex,
                            field = FractionField.DENOMINATOR,
                        )
                        break
                    }
                    token.editableNumerator -> {
                        initialInput = ActiveQuestionInput.Fraction(
                            answerIndex = token.answerIndex,
                            field = FractionField.NUMERATOR,
                        )
                        break
                    }
                }
            }
            else -> Unit
        }
    }
    return initialInput
}

/**
 * Reduces an expected answer to the shape normalizeFractionValue submits for this token. If
 * parseFractionAnswerParts gives ("3", "4"), the result is "3/4", "3" or "4" depending on which
 * parts are editable. An unparsable answer is returned whole, and a fraction with nothing editable
 * expects "".
 */
internal fun normalizeExpectedAnswer(
    token: MathQuestionToken,
    answer: String,
): String {
    if (token !is MathQuestionToken.FractionInput) return answer
    val answerParts = parseFractionAnswerParts(answer)
    return when {
        token.editableNumerator && token.editableDenominator -> {
            if (answerParts != null) "${answerParts.first}/${answerParts.second}" else answer
        }
        token.editableNumerator -> {
            answerParts?.first ?: answer
        }
        token.editableDenominator -> {
            answerParts?.second ?: answer
        }
        else -> ""
    }
}

/**
 * Fraction inputs report their normalized value; a null or non-fraction token gets the raw string
 * back.
 */
internal fun formatCallbackValue(
    token: MathQuestionToken?,
    rawValue: String,
) = when (token) {
    is MathQuestionToken.FractionInput -> normalizeFractionValue(token, rawValue)
    else -> rawValue
}

/**
 * Returns the editable fraction parts whose typed value differs from the expected answer; an empty
 * answer never marks anything wrong. Example: raw "3/5" against a parsed ("3", "4") gives
 * {DENOMINATOR}.
 */
internal fun findWrongFractionFields(
    token: MathQuestionToken.FractionInput,
    rawValue: String,
    answer: String,
): Set<FractionField> {
    if (answer.isEmpty()) return emptySet()
    val parts = rawValue.split("/", limit = 2)
    val numerator = parts.getOrElse(0) { "" }
    val denominator = parts.getOrElse(1) { "" }
    val answerParts = parseFractionAnswerParts(answer)
    return when {
        token.editableNumerator && token.editableDenominator -> {
            // If the answer cannot be parsed, both expected parts become "", so any non-empty
            // typed part is marked wrong.
            val expectedNumerator = answerParts?.first.orEmpty()
            val expectedDenominator = answerParts?.second.orEmpty()
            buildSet {
                if (numerator != expectedNumerator) add(FractionField.NUMERATOR)
                if (denominator != expectedDenominator) add(FractionField.DENOMINATOR)
            }
        }
        token.editableNumerator -> {
            // With one editable part, an unparsable answer is compared whole against that part.
            val expected = answerParts?.first ?: answer
            if (numerator == expected) emptySet() else setOf(FractionField.NUMERATOR)
        }
        token.editableDenominator -> {
            val expected = answerParts?.second ?: answer
            if (denominator == expected) emptySet() else setOf(FractionField.DENOMINATOR)
        }
        else -> emptySet()
    }
}

/**
 * With both parts editable, the value stays "" only when both parts are empty; otherwise the slash
 * is kept, so "3" becomes "3/" and "/4" stays "/4". With one editable part, only that part is
 * returned, and with none the result is "".
 */
private fun normalizeFractionValue(
    token: MathQuestionToken.FractionInput,
    rawValue: String,
): String {
    val parts = rawValue.split("/", limit = 2)
    val numerator = parts.getOrElse(0) { "" }
    val denominator = parts.getOrElse(1) { "" }
    return when {
        token.editableNumerator && token.editableDenominator -> {
            if (numerator.isEmpty() && denominator.isEmpty()) {
                ""
            } else {
                "$numerator/$denominator"
            }
        }
        token.editableNumerator -> numerator
        token.editableDenominator -> denominator
        else -> ""
    }
}

/**
 * Reads answerIndex from either kind of active input, so callers need not branch on its type.
 */
internal fun ActiveQuestionInput.answerIndex(): Int = when (this) {
    is ActiveQuestionInput.Inline -> answerIndex
    is ActiveQuestionInput.Fraction -> answerIndex
}

/**
 * An explicit font family wins; otherwise the share-UI family is resolved, and the result may be
 * null.
 */
fun resolveMathQuestionFontFamily(
    fontFamily: FontFamily?,
    shareUiFontFamily: ShareUiFontFamily?,
): FontFamily? = fontFamily ?: resolveShareUiFontFamily(shareUiFontFamily)

/**
 * Default underline and input-box border colour, also used for an unfocused inline input.
 */
private val DefaultUnderlineColor = Color(0xFFE0E4ED)
/**
 * Colour for wrong text, underlines and fraction borders; it takes precedence over the active and
 * default colours.
 */
private val WrongAnswerColor = Color(0xFFFF3838)
/**
 * Colour for editable text, the focused underline and selected fraction borders.
 */
private val ActiveInputColor = Color(0xFF9087F2)
/**
 * Applied to each side of every token except CJK-breakable plain text.
 */
private val TokenHorizontalPadding = 4.dp
