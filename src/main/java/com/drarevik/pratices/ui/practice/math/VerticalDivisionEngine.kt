/*
 * Turns a dividend and a divisor string into the digit-by-digit steps of a long division and the
 * answer cells a learner fills in. The init block moves the divisor's decimal point into the
 * dividend and runs calculateQuotient once over the shifted digits. If a remainder is left and
 * decimals are wanted, it pads the dividend with zeros, clears steps and runs calculateQuotient
 * again. generateCells then pairs quotient digits with steps to build cells, either in init for a
 * whole-number divisor or later through ensureCells. inputDigit, deleteInput, selectCell and
 * cursor edit those cells until checkAnswers marks them and locks input, and resetInputs unlocks
 * it.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.tortetra.common.util.Logger

class VerticalDivisionEngine(
    val dividend: String,
    val divisor: String,
    val precision: Int = 4, // 计算精度，默认4位小数
    val calculateDecimal: Boolean = true // true需要除到小数，false只保留余数
) {
    /**
     * Counts the characters after the first dot: "0.25" gives 2, while "2" and "3." give 0. This
     * is how many places the dividend's point moves right.
     */
    val divisorDecimalDigits = divisor.substringAfter(".", "").length

    /**
     * False for "3." even though it has a dot, because no digits follow it. It decides whether
     * init builds the cells itself.
     */
    val divisorHasDecimal: Boolean = divisor.contains(".") && divisorDecimalDigits > 0

    /**
     * Answer cells in fill order, kept in a snapshot state list so UI reading it sees adds and
     * clears.
     */
    val cells = mutableStateListOf<DivisionInputCell>()
    /**
     * Only calculateQuotient fills this, one entry per recorded quotient digit. It is cleared
     * before the second pass so it matches the final quotient.
     */
    val steps = mutableListOf<DivisionStep>()
    /**
     * The divisor with its dot removed: "0.25" becomes "025", which is later parsed as 25.
     */
    val divisorDigits: String
    /**
     * The shifted dividend, which init may extend with "." and padding zeros. Calculations use it
     * with the dot stripped.
     */
    var adjustedDividend: String
    /**
     * Set only when padding had to append a "." to a dividend that had no fraction.
     */
    var padded = false
    val quotient: String // 最终商
    val remainder: String

    private var initialized: Boolean = false
    /**
     * The number of digits before the point in the shifted dividend, equal to its full length when
     * no fraction is left. calculateQuotient reads it to place the quotient's point and to tell
     * fraction positions apart.
     */
    var quotientDecimalPos: Int = -1
    /**
     * Equals quotientDecimalPos only when the shift leaves fraction digits; otherwise it is -1.
     */
    var decimalStartPos: Int = -1
    /**
     * The index in adjustedDividend where the zeros added by the shift begin, or -1 when the
     * dividend had enough decimals.
     */
    var zeroShiftStart: Int = -1
    /**
     * The length of adjustedDividend before decimal padding is appended, which is where a "." goes
     * if one is added. It stays -1 when no padding happens.
     */
    var zeroPadStart: Int = -1

    /**
     * Index of the cell being edited, backed by state so selection changes are observed. Every
     * editing method checks it against cells.size before use.
     */
    var cursor: Int by
        mutableStateOf(0)

    init {
        val dividendDecimalDigits = dividend.substringAfter(".", "").length
        Logger.error("DivisionInit", "=== 初始化开始 ===")
        Logger.error("DivisionInit", "原始被除数: $dividend, 原始除数: $divisor")
        Logger.error("DivisionInit", "除数小数位数: $divisorDecimalDigits, 被除数小数位数: $dividendDecimalDigits")
        Logger.error("DivisionInit", "小数点右移位数: $divisorDecimalDigits")
        
        val rightshiftDigits = divisorDecimalDigits // 被除数需要右移的位数
        divisorDigits = divisor.replace(".", "") // 除数去掉小数点后的数字字符串

        // 处理被除数：了解其整数部分和小数部分，并根据位移调整
        val dividendParts = dividend.split(".")
        // Only the first two dot-separated parts are used; with no dot the fraction part is empty.
        val dividendIntegerPart = dividendParts[0]
        val dividendDecimalPart = if (dividendParts.size > 1) dividendParts[1] else ""

        // 计算小数点右移后的被除数
        val remainingDecimalDigits = dividendDecimalPart.length - rightshiftDigits

        // Compares the fraction length with the shift. For example, "12.345" / "0.5" shifts one
        // place, leaves 2 fraction digits and gives "123.45" with the point after 3 digits.
        if (remainingDecimalDigits > 0) {
            // 右移后仍有小数部分：将前 shiftDigits 位小数数字移到整数部分，保留剩余小数
            val newIntegerPart = dividendIntegerPart + dividendDecimalPart.substring(0, rightshiftDigits)
            val remainingDecimalPart = dividendDecimalPart.substring(rightshiftDigits)
            adjustedDividend = "$newIntegerPart.$remainingDecimalPart"

            // 确定商的小数点位置
            // 在调整后的被除数中，小数点之前的所有digit都是商的整数部分
            quotientDecimalPos = newIntegerPart.length
            decimalStartPos = quotientDecimalPos
            Logger.error("DivisionInit", "右移后仍有小数部分")
            Logger.error("DivisionInit", "调整后被除数: $adjustedDividend")
            Logger.error("DivisionInit", "商的小数点位置(digit): $quotientDecimalPos")
        } else if (remainingDecimalDigits == 0) {
            // 恰好移完所有小数数字：变成整数
            val newIntegerPart = dividendIntegerPart + dividendDecimalPart
            // "1.5" / "0.3" gives "15"; the point sits after all digits, so quotientDecimalPos is
            // the full length, 2.
            adjustedDividend = newIntegerPart // 整数，小数点在末尾
            quotientDecimalPos = adjustedDividend.length
            decimalStartPos = -1
            Logger.error("DivisionInit", "右移后变成整数（小数点在末尾）")
            Logger.error("DivisionInit", "调整后被除数: $adjustedDividend")
            Logger.error("DivisionInit", "商的小数点位置(digit): $quotientDecimalPos")
        } else {
            // 小数位数不足：需要补0（位移0）
            val newIntegerPart = dividendIntegerPart + dividendDecimalPart
            // "1.2" / "0.005" needs 3 places but has 1, so two zeros are appended: the result is
            // "1200" with zeroShiftStart 2, and 1200 / 5 = 240 matches 1.2 / 0.005.
            zeroShiftStart = newIntegerPart.length
            adjustedDividend = newIntegerPart + "0".repeat(-remainingDecimalDigits)
            quotientDecimalPos = adjustedDividend.length
            decimalStartPos = -1
            Logger.error("DivisionInit", "右移后需要补0（位移0）")
            Logger.error("DivisionInit", "调整后被除数: $adjustedDividend")
            Logger.error("DivisionInit", "位移0起始位置: $zeroShiftStart")
            Logger.error("DivisionInit", "商的小数点位置(digit): $quotientDecimalPos")
        }
        
        val adjustedDividendLength = adjustedDividend.length
        // Counts digits only and serves as the bound for the first pass, so that pass also covers
        // any fraction digits already present.
        val adjustedDividendDigitsLength = adjustedDividend.replace(".", "").length
        Logger.error("DivisionInit", "原始被除数长度: $adjustedDividendLength, digit长度: $adjustedDividendDigitsLength")
        
        // 第一步：先计算整数部分的余数，用于判断是否需要计算小数
        val firstStepResult = calculateQuotient(
            adjustedDividend.replace(".", ""),
            false,
            adjustedDividendDigitsLength
        )
        // The first pass walks every digit of adjustedDividend, fraction digits included, so this
        // is the remainder after all the given digits. A remainder of 0 skips the decimal pass.
        val integerRemainder = firstStepResult.second.toLongOrNull() ?: 0L
        Logger.error("DivisionInit", "初步计算完成，余数: $integerRemainder")
        
        // 第二步：如果需要计算小数且有余数，再计算小数部分
        if (calculateDecimal && integerRemainder > 0) {
            // 需要计算小数
            val fractionLength = adjustedDividend.substringAfter(".", "").length
            // Existing fraction digits are never dropped: with 6 given decimals and precision 4,
            // the target stays 6 and padToLen is 0.
            val targetFractionDigits = maxOf(fractionLength, precision)
            val padToLen = targetFractionDigits - fractionLength
            if (padToLen > 0) {
                // For "7" / "2", the remainder is 1 and there is no fraction, so zeroPadStart is
                // 1, the dividend becomes "7." and then "7.0000", and padded is set.
                zeroPadStart = adjustedDividend.length
                if (!adjustedDividend.contains(".")) {
                    adjustedDividend = "$adjustedDividend."
                    padded = true
                }
                adjustedDividend += "0".repeat(padToLen)
                Logger.error("DivisionInit", "需要计算小数，扩展被除数: $adjustedDividend")
                Logger.error("DivisionInit", "为计算小数补充的0起始位置: $zeroPadStart")
            }
            
            // 清空步骤，重新计算（因为需要包含小数部分）
            steps.clear()
            // The second pass over "70000" yields "3.5" rather than "3.5000", because
            // calculateQuotient stops once the remainder is 0 and only zeros remain in the
            // fraction.
            val finalDividendForCalc = adjustedDividend.replace(".", "")
            val finalResult = calculateQuotient(
                finalDividendForCalc,
                true,
                finalDividendForCalc.length
            )
            quotient = finalResult.first
            remainder = finalResult.second
        } else {
            // 不需要计算小数或没余数，使用第一步的结果
            quotient = firstStepResult.first
            remainder = firstStepResult.second
        }

        // Cells are built here only for a divisor without decimals. Otherwise cells stays empty
        // until ensureCells runs, and until then every input method does nothing because cursor <
        // cells.size fails.
        if (!divisorHasDecimal) {
            generateCells()
            initialized = true
        }
    }

    /**
     * Does nothing once cells exist. On the first call for a decimal divisor it builds the cells,
     * puts the cursor on cell 0 and selects that cell.
     */
    fun ensureCells() {
        if (!initialized) {
            cells.clear()
            generateCells()
            initialized = true
            cursor = 0
            highlightCell(0)
        }
    }

    /**
     * Works as a two-stage backspace: a filled cell is cleared and the cursor stays, while an
     * empty cell moves the cursor back one without clearing the earlier cell. It is ignored after
     * checkAnswers until resetInputs.
     */
    fun deleteInput() {
        if (!isEditing && cursor < cells.size) {
            val cell = cells[cursor]
            if (cell.input.isNotEmpty()) {
                cell.input = ""
                return
            }
            // 当前格子为空时退回上一格
            if (cursor > 0) {
                cursor = cursor - 1
                highlightCell(cursor)
            }
        }
    }

    /**
     * Stores only a single digit character and then advances, unless the cursor is already on the
     * last cell. An empty string clears the current cell, and any other input is ignored.
     */
    fun inputDigit(input: String) {
        if (!isEditing && cursor < cells.size) {
            val cell = cells[cursor]
            if (input.length == 1 && input.all { it.isDigit() }) {
                cell.input = input
                // 输入后自动跳到下一格
                if (cursor < cells.size - 1) {
                    cursor = cursor + 1
                    highlightCell(cursor)
                }
                return
            }
            if (input.isEmpty() && cell.input.isNotEmpty()) {
                cell.input = ""
            }
        }
    }

    /**
     * Clears entered digits and error marks and unlocks input; the cursor and selection stay where
     * they were.
     */
    fun resetInputs() {
        for (cell in cells) {
            cell.input = ""
            cell.isError = false
        }
        isEditing = false
    }

    /**
     * Ignored while input is locked or when index is outside cells.
     */
    fun selectCell(index: Int) {
        if (isEditing) {
            return
        }
        if (index >= 0 && index < cells.size) {
            cursor = index
            highlightCell(index)
        }
    }

    /**
     * Marks every cell by exact string match with its correct value, then locks input. It returns
     * true only when all cells match, so an empty cells list counts as correct.
     */
    fun checkAnswers(): Boolean {
        var hasError = false
        for (cell in cells) {
            val correct = cell.input == cell.correctValue
            cell.isCorrect = correct
            cell.isError = !correct
            if (cell.isError) {
                hasError = true
            }
        }
        isEditing = true
        return !hasError
    }

    /**
     * Leaves exactly one cell selected when index is in range, and none otherwise.
     */
    fun highlightCell(index: Int) {
        cells.forEachIndexed { i, cell ->
            cell.isSelected = i == index
        }
    }

    /**
     * For each quotient digit, emits one quotient cell followed by that step's product digits and
     * subtraction digits, each from the units digit up, then its brought-down digit. Each step
     * appends one quotient digit, so digits and steps pair one to one. For example, "7" / "2" with
     * decimals gives 3, 6, 1, 0, then 5, 0, 1, 0, 0: nine cells.
     */
    private fun generateCells() {
        Logger.error("GenerateCells", "=== 生成输入格子 ===")
        Logger.error("GenerateCells", "商: $quotient")
        Logger.error("GenerateCells", "步骤数量: ${steps.size}")
        steps.forEachIndexed { index, step ->
            Logger.error(
                "GenerateCells",
                "步骤$index: 商位=${step.quotientDigit}, 乘积=${step.product}, 减法=${step.subtraction}, 下拉=${step.bringDown}"
            )
        }

        var quotientCellIndex = 0
        var stepIndex = 0
        // The dot in quotient gets no cell, so the quotient cells match quotient's digits only;
        // buildQuotientString reinserts the dot.
        for (ch in quotient) {
            if (ch != '.') {
                Logger.error(
                    "GenerateCells",
                    "处理商的字符: $ch, quotientCellIndex=$quotientCellIndex, stepIndex=$stepIndex"
                )
                val step = steps.getOrNull(stepIndex)
                // Without a matching step the cell expects "0". This happens, for example, with a
                // zero or unparsable divisor, where no steps exist and quotient is "0".
                val correctValue = step?.quotientDigit ?: "0"
                Logger.error(
                    "GenerateCells",
                    "  对应步骤: ${if (step != null) "存在" else "不存在"}, 正确值: $correctValue"
                )
                cells.add(DivisionInputCell(correctValue, quotientCellIndex, "quotient", 0))
                if (step != null) {
                    // 乘积和减法结果按从个位开始的顺序生成格子
                    step.product.reversed().forEachIndexed { digitIndex, digit ->
                        cells.add(DivisionInputCell(digit.toString(), stepIndex, "product", digitIndex))
                    }
                    step.subtraction.reversed().forEachIndexed { digitIndex, digit ->
                        cells.add(DivisionInputCell(digit.toString(), stepIndex, "subtraction", digitIndex))
                    }
                    val bringDown = step.bringDown
                    if (bringDown != null) {
                        cells.add(DivisionInputCell(bringDown, stepIndex, "bringDown", 0))
                    }
                    stepIndex++
                }
                quotientCellIndex++
            }
        }
        Logger.error("GenerateCells", "生成完成，总格子数: ${cells.size}")

        // 只保留余数时，为余数生成格子
        if (!calculateDecimal && remainder != "0") {
            // Remainder cells are added only when decimals are off and the remainder is nonzero.
            // They are stored units digit first and tagged with steps.size as their step index.
            remainder.reversed().forEachIndexed { digitIndex, digit ->
                cells.add(DivisionInputCell(digit.toString(), steps.size, "remainder", digitIndex))
            }
        }
    }

    // 构建商的字符串，包含小数点
    fun buildQuotientString(): String {
        // Joins the quotient cell inputs in cell order; empty cells add nothing, which shortens
        // the string.
        var quotientInputs = cells
            .filter { it.type == "quotient" }
            .joinToString("") { it.input }

        if (quotient.contains(".")) {
            val dotIndex = quotient.indexOf('.')
            // The dot's index in quotient equals the count of digit cells before it, and the dot
            // is left out if fewer digits were entered. For example, inputs 3 and 5 with quotient
            // "3.5" give "3.5".
            if (dotIndex >= 0 && dotIndex <= quotientInputs.length) {
                quotientInputs = quotientInputs.substring(0, dotIndex) + "." + quotientInputs.substring(dotIndex)
            }
        }
        return quotientInputs
    }

    // 构建余数字符串，余数格子按倒序生成，这里还原顺序
    fun buildRemainderString(): String {
        return cells
            .filter { it.type == "remainder" }
            .reversed()
            .joinToString("") { it.input }
    }

    /**
     * Long-divides the digit string by divisorDigits one position at a time, adding a DivisionStep
     * for each recorded quotient digit. It returns the quotient, with its point placed from
     * quotientDecimalPos, and the final remainder. It reads quotientDecimalPos and appends to
     * steps, so init sets the former first and clears the latter between passes.
     */
    private fun calculateQuotient(adjustedDividendForCalc: String, includeDecimalSteps: Boolean, maxDigitPosition: Int): Pair<String, String> {
        Logger.error("DivisionCalc", "=== 开始计算步骤 ===")
        Logger.error("DivisionCalc", "adjustedDividendForCalc(无小数点): $adjustedDividendForCalc")
        Logger.error("DivisionCalc", "includeDecimalSteps: $includeDecimalSteps")
        Logger.error("DivisionCalc", "maxDigitPosition: $maxDigitPosition")
        Logger.error("DivisionCalc", "quotientDecimalPosition(digit): $quotientDecimalPos")
        
        // A divisor string that is not a number, or is zero, yields ("0", "0") with no steps
        // recorded.
        val divisorLong = divisorDigits.toLongOrNull() ?: return Pair("0", "0")
        if (divisorLong == 0L) return Pair("0", "0") // 避免除以零

        val quotientStr = StringBuilder()
        var firstNonZeroPos = -1

        // 找到第一个不为0的数字位置
        for (i in adjustedDividendForCalc.indices) {
            if (adjustedDividendForCalc[i] != '0') {
                firstNonZeroPos = i
                break
            }
        }

        // 如果所有数字都为0，则取最后一位
        if (firstNonZeroPos == -1) {
            // For an all-zero dividend such as "000" this is index 2.
            firstNonZeroPos = adjustedDividendForCalc.length - 1
        }

        // The index of the last digit before the point, for example 2 for "123.0000".
        val decimalBeforePos = if (quotientDecimalPos > 0) quotientDecimalPos - 1 else 0
        // Taking the minimum keeps the first window from reaching past that digit, so a quotient
        // digit is recorded there even when it is 0. That is why "0.5" / "2" records a 0 before
        // the point and returns "0.25" after padding.
        var startSearchPos = minOf(firstNonZeroPos, decimalBeforePos)
        Logger.error("DivisionCalc", "firstNonZeroPos: $firstNonZeroPos, decimalBeforePos: $decimalBeforePos, startSearchPos: $startSearchPos")
        
        var dividendValue = 0L
        if (startSearchPos >= 0) {
            // Seeds the window with digits 0 through startSearchPos read as one number; leading
            // zeros add nothing.
            for (i in 0..startSearchPos) {
                dividendValue = dividendValue * 10 + adjustedDividendForCalc[i].toString().toLong()
            }
        }
        
        var digitPosition = startSearchPos
        var started = false

        // Each pass divides the current window, records a step if one is due, then advances and
        // brings the next digit into the window. Both calls pass the string length as
        // maxDigitPosition.
        while (digitPosition < minOf(adjustedDividendForCalc.length, maxDigitPosition)) {
            // 计算商的当前位
            val quotientDigit = dividendValue / divisorLong
            // 商已开始、商非0或已到小数点前一位时才记录步骤
            if (started || quotientDigit > 0 || digitPosition >= decimalBeforePos) {
                // Leading zero quotient digits before the last integer digit are not recorded; the
                // window just grows. For example, "123" / 5 skips position 0 (1 / 5 = 0) and
                // starts at 12.
                if (!started) {
                    started = true
                    // Resets startSearchPos to the first recorded position, so that decimalIndex
                    // below counts recorded digits.
                    startSearchPos = digitPosition
                }
                val product = quotientDigit * divisorLong
                val subtractor = dividendValue - product

                // The next digit to bring down, or null on the last digit.
                val bringDownDigitStr =
                        if (digitPosition < adjustedDividendForCalc.length - 1) {
                            adjustedDividendForCalc[digitPosition + 1].toString()
                        } else { null }
                val currentDividendForStepStr = dividendValue.toString()
                // The index of the window's leftmost digit: window "23" ending at position 2
                // starts at 1. A zero window prints as "0", so it counts as one digit.
                val currentDividendStartDigitPos = digitPosition - currentDividendForStepStr.length + 1
                
                Logger.error("DivisionCalc", "步骤${steps.size}: digitPosition=$digitPosition, quotientDigit=$quotientDigit, currentValue=$dividendValue, product=$product, subtraction=$subtractor, bringDown=$bringDownDigitStr")
                Logger.error("DivisionCalc", "  currentDividendStr=$currentDividendForStepStr, currentDividendStartDigitPos=$currentDividendStartDigitPos")
                
                steps.add(
                        DivisionStep(
                                stepIndex = steps.size, // 步骤索引从0开始
                                quotientDigit.toString(),
                                currentDividendForStepStr, // 当前被除数字符串
                                product.toString(), // 减去的值
                                subtractor.toString(), // 减法结果
                                bringDownDigitStr, // 下拉的新数字
                                currentDividendStartDigitPos, // 当前被除数的开始位置(digit)
                                digitPosition // 当前正在处理的商的位
                        )
                )
                Logger.error("DivisionCalc", "  添加步骤: indent=$currentDividendStartDigitPos, currentPosition=$digitPosition")
                quotientStr.append(quotientDigit)

                // Stops early only in the fraction, when the remainder is zero and only zeros are
                // left, so padded zeros add no trailing quotient digits. In the integer part zeros
                // are still divided out, so "100" / 5 gives "20".
                if (subtractor == 0L && digitPosition < adjustedDividendForCalc.length - 1) {
                    // Digits exist after the point only when quotientDecimalPos is below the
                    // length.
                    val hasDecimalPart = quotientDecimalPos < adjustedDividendForCalc.length
                    val isInDecimalPart = hasDecimalPart && digitPosition >= quotientDecimalPos
                    Logger.error("DivisionCalc", "  检查提前停止: hasDecimalPart=$hasDecimalPart, isInDecimalPart=$isInDecimalPart, quotientDecimalPosition=$quotientDecimalPos, digitPosition=$digitPosition")
                    if (isInDecimalPart) {
                        val remainingPartToBring = adjustedDividendForCalc.substring(digitPosition + 1)
                        if (remainingPartToBring.all { it == '0' }) {
                            Logger.error("DivisionCalc", "提前停止：在小数部分，余数为0且后续都是0，digitPosition=$digitPosition")
                            // Keeps the zero remainder as the return value, since the break skips
                            // the update below.
                            dividendValue = subtractor
                            break // 提前结束计算
                        }
                    } else {
                        Logger.error("DivisionCalc", "  在整数部分，继续计算")
                    }
                }

                // 更新余数（用于下一位计算）
                dividendValue = subtractor
            }
            // Advances even when no step was recorded, so skipped leading positions still feed the
            // window.
            digitPosition++
            // 下拉下一位数字
            if (digitPosition < adjustedDividendForCalc.length) {
                dividendValue = dividendValue * 10 + adjustedDividendForCalc[digitPosition].toString().toLong()
            }
        }

        // 按商的小数点位置插入小数点
        val decimalIndex = quotientDecimalPos - startSearchPos
        // decimalIndex counts the integer quotient digits. For "1230000" with quotientDecimalPos 3
        // and the first step at 1 it is 2, so "246" becomes "24.6". When it reaches the quotient
        // length, no point is added.
        if (decimalIndex > 0 && decimalIndex < quotientStr.length) {
            quotientStr.insert(decimalIndex, ".")
        }

        // 如果商为空，需要显示"0"
        val finalQuotientDisplay = if (quotientStr.isEmpty()) {
            "0"
        } else {
            quotientStr.toString()
        }

        // The remainder is that of the digit string actually divided. For example, "0.7" / "0.2"
        // without decimals divides 7 by 2 and returns "1".
        return Pair(finalQuotientDisplay, dividendValue.toString())
    }

    // 检查答案后为true，此时不再接受输入
    var isEditing: Boolean by mutableStateOf(false)
}
