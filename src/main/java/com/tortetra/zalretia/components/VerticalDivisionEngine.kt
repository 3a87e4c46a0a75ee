/*
 * Builds a long-division exercise: the constructor moves the divisor's decimal point away, runs
 * the division digit by digit into steps, and fixes quotient and remainder. When calculateDecimal
 * is set and the integer pass leaves a remainder, the dividend is padded with zeros up to
 * precision and the division is rerun from scratch. generateInputCells then flattens quotient and
 * steps into one ordered list of cells. When the divisor has a decimal point the constructor skips
 * this, and ensureInputCells must be called before input. Input, backspace and focus calls walk
 * currentCellIndex through that list until validate checks every cell and locks it until reset.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * dividend must hold only digits and at most one '.', because each digit is parsed on its own with
 * toLong, which throws on anything else; precision is the number of fractional digits the shifted
 * dividend is padded to.
 */
class VerticalDivisionEngine(
    val dividend: String,
    val divisor: String,
    val precision: Int = 4,
    val calculateDecimal: Boolean = true
) {
    /**
     * Compose snapshot list, so adding or clearing cells redraws the grid; its order is the order
     * in which typing and backspace move through the cells.
     */
    val allInputCells = mutableStateListOf<DivisionInputCell>()

    /**
     * Holds one DivisionStep per quotient digit from the latest performDivisionWithSteps run; it
     * is a plain list, so only the cells built from it are observed by Compose.
     */
    val steps = mutableListOf<DivisionStep>()

    // 商的小数点位置（digit位置），而不是字符位置
    var quotientDecimalPosition: Int = -1
    /**
     * Digit index where the shifted dividend's fraction begins; it is set only when the shift
     * leaves a fraction and stays -1 otherwise.
     */
    var dividendDecimalDigitPosition: Int = -1
    /**
     * Index in adjustedDividend of the first zero appended by the decimal shift, or -1 when the
     * shift needed no padding.
     */
    var shiftZerosStartIndex: Int = -1
    /**
     * Index in adjustedDividend where padding for decimal places begins; when a '.' had to be
     * added it points at that '.', so the zeros start one later. Stays -1 if no padding was added.
     */
    var decimalZerosStartIndex: Int = -1
    /**
     * Set by validate; while true, typing, backspace and setCurrentCell do nothing until reset
     * clears it.
     */
    var isLocked by mutableStateOf(false)

    /**
     * Number of fractional digits in the divisor, which is also how far both decimal points move
     * right.
     */
    val decimalShift: Int
    val requiresShift: Boolean
    val adjustedDivisor: String
    var adjustedDividend: String
    var hasAddedDecimalPoint = false

    val quotient: String
    val remainder: String

    private var inputsGenerated = false

    /**
     * Index into allInputCells of the cell receiving input; it is Compose state, so moving it
     * redraws the grid.
     */
    var currentCellIndex by mutableStateOf(0)

    init {
        // 计算小数位数
        val divisorDecimalDigits = divisor.substringAfter(".", "").length
        val dividendDecimalDigits = dividend.substringAfter(".", "").length
        decimalShift = divisorDecimalDigits

        // False for a divisor such as 5. whose '.' has no digits after it, since the shift is then
        // zero; when true, cell generation is left to ensureInputCells.
        requiresShift = divisor.contains(".") && decimalShift > 0

        println("=== 初始化开始 ===")
        println("原始被除数: $dividend, 原始除数: $divisor")
        println("除数小数位数: $decimalShift, 被除数小数位数: $dividendDecimalDigits")
        println("小数点右移位数: $decimalShift")

        // 计算调整后的除数（去掉小数点）
        adjustedDivisor = divisor.replace(".", "")

        // 被除数的小数点右移
        val parts = dividend.split(".")
        val integerPart = parts[0]
        val fractionalPart = if (parts.size > 1) parts[1] else ""

        // Positive means the shift leaves a fraction, zero means the dividend becomes an integer
        // exactly, negative means zeros must be appended.
        val remainingFractionalDigits = fractionalPart.length - decimalShift

        if (remainingFractionalDigits > 0) {
            // 右移后仍有小数部分
            val firstPart = fractionalPart.substring(0, decimalShift) // 移到整数部分的数字
            val secondPart = fractionalPart.substring(decimalShift)   // 保留在小数部分的数字

            // 新的整数部分 = 原整数部分 + 移过来的数字
            val newIntegerPart = integerPart + firstPart
            // Example: dividend 12.345 and divisor 0.5 shift by 1, giving 123.45 with the quotient
            // point after digit index 3.
            adjustedDividend = "$newIntegerPart.$secondPart"

            // 商的小数点在新的整数部分后面，用digit索引表示
            quotientDecimalPosition = newIntegerPart.length
            dividendDecimalDigitPosition = newIntegerPart.length

            println("右移后仍有小数部分")
            println("调整后被除数: $adjustedDividend")
            println("商的小数点位置(digit): $quotientDecimalPosition")
        } else if (remainingFractionalDigits == 0) {
            // 右移后整数部分包含了所有数字，小数点在末尾
            adjustedDividend = integerPart + fractionalPart
            // 商的小数点直接在末尾，用digit索引表示
            quotientDecimalPosition = adjustedDividend.length
            // Example: 1.2 ÷ 0.4 gives 12 with the point at index 2; a plain 17 ÷ 5 also lands
            // here, since both fraction lengths are 0.
            dividendDecimalDigitPosition = -1

            println("右移后变成整数（小数点在末尾）")
            println("调整后被除数: $adjustedDividend")
            println("商的小数点位置(digit): $quotientDecimalPosition")
        } else {
            // 右移后需要补0（位移0）
            val zerosAppended = -remainingFractionalDigits
            val zeroShiftStartIndex = integerPart.length + fractionalPart.length

            // 新的整数部分 = 原整数部分 + 原小数部分 + 补0
            adjustedDividend = integerPart + fractionalPart + "0".repeat(zerosAppended)

            // 商的小数点直接在末尾，用digit索引表示
            quotientDecimalPosition = adjustedDividend.length
            dividendDecimalDigitPosition = -1
            shiftZerosStartIndex = zeroShiftStartIndex

            println("右移后需要补0（位移0）")
            println("调整后被除数: $adjustedDividend")
            println("位移0起始位置: $shiftZerosStartIndex")
            println("商的小数点位置(digit): $quotientDecimalPosition")
        }

        println("原始被除数长度: ${adjustedDividend.length}, digit长度: ${adjustedDividend.replace(".", "").length}")
        // 第一步：计算主商和初始余数（不包括小数计算）
        val (mainQuotient, initialRemainder) = performDivisionWithSteps(
            adjustedDividend.replace(".", ""),
            includeDecimalSteps = false,
            maxDigitPosition = adjustedDividend.replace(".", "").length
        )

        // A remainder that does not parse as a Long counts as 0, which skips the decimal pass.
        val initialRemainderValue = initialRemainder.toLongOrNull() ?: 0L
        println("初步计算完成，余数: $initialRemainderValue")

        // 如果需要计算小数且还有余数
        if (calculateDecimal && initialRemainderValue > 0) {
            // 只有这时才补0等待用户演算
            val currentDecimalLength = adjustedDividend.substringAfter(".", "").length
            // precision counts all fractional digits, not extra ones: 123.45 with precision 4 gets
            // two zeros (123.4500), 17 becomes 17.0000, and a fraction already as long as
            // precision gets none.
            val neededDecimalPlaces = maxOf(currentDecimalLength, precision) - currentDecimalLength

            if (neededDecimalPlaces > 0) {
                // 记录补0的起始位置（记录在原始字符串中的索引）
                decimalZerosStartIndex = adjustedDividend.length

                // 添加小数点（如果不存在）
                if (!adjustedDividend.contains(".")) {
                    adjustedDividend = "$adjustedDividend."
                    // Records that the '.' was appended here rather than left by the shift, so
                    // decimalZerosStartIndex points at the '.' itself.
                    hasAddedDecimalPoint = true
                }

                // 补0
                adjustedDividend = adjustedDividend + "0".repeat(neededDecimalPlaces)
                println("需要计算小数，扩展被除数: $adjustedDividend")
                println("为计算小数补充的0起始位置: $decimalZerosStartIndex")
            }

            // 清空之前的步骤记录
            steps.clear()

            // 重新计算小数商（这次包括小数点后的步骤）
            val adjustedDividendForCalc = adjustedDividend.replace(".", "")
            // The second pass starts from an empty steps list, so steps and the cells built from
            // them describe only the padded division; quotientDecimalPosition is not changed by
            // the padding, so the quotient point stays where the shift put it.
            val (fullQuotient, fullRemainder) = performDivisionWithSteps(
                adjustedDividendForCalc,
                includeDecimalSteps = true,
                maxDigitPosition = adjustedDividendForCalc.length
            )

            quotient = fullQuotient
            remainder = fullRemainder
        } else {
            // Without the decimal pass the steps of the first run stay in place and the remainder
            // is that of the integer division.
            quotient = mainQuotient
            remainder = initialRemainder
        }

        // 只有在不需要输入位移时才生成输入格子
        // 如果需要位移，输入格子稍后由 ensureInputCells 生成
        if (!requiresShift) {
            // Cells are built here only when no shift is required; otherwise the list stays empty
            // until ensureInputCells runs.
            generateInputCells()
            inputsGenerated = true
        }
    }

    /**
     * For each quotient digit it adds a quotient cell, then one cell per character of that step's
     * product, then of its difference, then the brought-down digit if any. Example 17 ÷ 5 without
     * decimals: 3, 1, 5, 2, then a remainder cell 2.
     */
    private fun generateInputCells() {
        println("=== 生成输入格子 ===")
        println("商: $quotient")
        println("步骤数量: ${steps.size}")

        for ((index, step) in steps.withIndex()) {
            println("步骤$index: 商位=${step.quotientDigit}, 乘积=${step.product}, 减法=${step.subtraction}, 下拉=${step.bringDownDigit}")
        }

        // 为商添加输入格子
        var quotientCellIndex = 0
        var stepIndex = 0

        // The quotient's '.' gets no cell; each remaining digit pairs with the next step in order,
        // because performDivisionWithSteps appends exactly one quotient digit per step.
        for (char in quotient) {
            if (char != '.') {
                println("处理商的字符: $char, quotientCellIndex=$quotientCellIndex, stepIndex=$stepIndex")

                // 所有商的位置都需要有格子
                val step = steps.getOrNull(stepIndex)
                // A missing step happens when the quotient is the fallback 0 with no steps, as
                // after a zero or unparseable divisor; the cell then expects 0.
                val correctValue = if (step != null) {
                    step.quotientDigit ?: "0"
                } else {
                    // 即使没有对应的步骤，也需要创建格子
                    // 正确值应该是"0"，因为没有计算
                    "0"
                }

                println("  对应步骤: ${if (step != null) "存在" else "不存在"}, 正确值: $correctValue")

                // Quotient cells are numbered by quotientCellIndex, the others by stepIndex; the
                // two only drift apart after a digit with no step.
                allInputCells.add(DivisionInputCell(
                    correctValue = correctValue, // 使用正确值而不是空字符串
                    stepIndex = quotientCellIndex,
                    type = "quotient",
                    position = 0
                ))

                // 为每一步添加格子
                if (step != null) {
                    // 为乘积添加格子
                    val productDigits = step.product.trim()
                    // position is the character index within the product, counted from the left.
                    for ((subIdx, digit) in productDigits.withIndex()) {
                        allInputCells.add(DivisionInputCell(
                            correctValue = digit.toString(),
                            stepIndex = stepIndex,
                            type = "product",
                            position = subIdx
                        ))
                    }

                    // 为减法添加格子
                    val subtractionDigits = step.subtraction.trim()
                    for ((subIdx, digit) in subtractionDigits.withIndex()) {
                        allInputCells.add(DivisionInputCell(
                            correctValue = digit.toString(),
                            stepIndex = stepIndex,
                            type = "subtraction",
                            position = subIdx
                        ))
                    }

                    // 为下拉的位数添加格子
                    if (step.bringDownDigit != null) {
                        allInputCells.add(DivisionInputCell(
                            correctValue = step.bringDownDigit,
                            stepIndex = stepIndex,
                            type = "bringDown",
                            position = 0
                        ))
                    }
                    // stepIndex advances only when a step was used, keeping later digits aligned
                    // with the remaining steps.
                    stepIndex++
                }
                quotientCellIndex++
            }
        }

        println("生成完成，总格子数: ${allInputCells.size}")

        // 如果不需要精确到小数，添加余数格子
        if (!calculateDecimal && remainder != "0") {
            // Remainder cells appear only when decimals are not calculated and the remainder is
            // non-zero; they take steps.size as their step index, which numbers them after every
            // real step.
            for ((charIndex, digit) in remainder.trim().withIndex()) {
                allInputCells.add(DivisionInputCell(
                    correctValue = digit.toString(),
                    stepIndex = steps.size,
                    type = "remainder",
                    position = charIndex
                ))
            }
        }
    }


    /**
     * Runs schoolbook long division over a digit string whose point has been removed, appending
     * one DivisionStep per quotient digit to steps. It returns the quotient with its '.'
     * reinserted and the final remainder, both as strings. It reads adjustedDivisor and
     * quotientDecimalPosition from the instance. Example 05 ÷ 2 (from 0.5 ÷ 2) with the quotient
     * point at 1: steps give 0 then 2, so the quotient is 0.2 and the remainder 1.
     */
    private fun performDivisionWithSteps(
        adjustedDividendForCalc: String,
        includeDecimalSteps: Boolean,
        maxDigitPosition: Int  // 最大digit位置限制
    ): Pair<String, String> {
        println("=== 开始计算步骤 ===")
        println("adjustedDividendForCalc(无小数点): $adjustedDividendForCalc")
        println("includeDecimalSteps: $includeDecimalSteps")
        println("maxDigitPosition: $maxDigitPosition")
        println("quotientDecimalPosition(digit): $quotientDecimalPosition")

        // A divisor that is not a Long or is zero yields quotient 0 and remainder 0 without adding
        // any steps.
        val divisorValue = adjustedDivisor.toLongOrNull() ?: return Pair("0", "0")
        if (divisorValue == 0L) return Pair("0", "0")

        val quotientBuilder = StringBuilder()
        val totalLength = adjustedDividendForCalc.length

        // 找到第一个非零数字的位置
        var firstNonZeroDigitPosition = -1
        for (j in 0 until totalLength) {
            if (adjustedDividendForCalc[j] != '0') {
                firstNonZeroDigitPosition = j
                break
            }
        }

        // 如果整个字符串都是0，则从最后一位开始
        if (firstNonZeroDigitPosition == -1) {
            // An all-zero dividend has no non-zero digit; the last index is used, so the min below
            // falls to the digit before the quotient point.
            firstNonZeroDigitPosition = adjustedDividendForCalc.length - 1
        }

        // 计算商的小数点位置在被除数digit中的位置
        val quotientDecimalDigitPosition = quotientDecimalPosition

        // 计算小数点前一位的digit位置
        val decimalBeforeDigitPosition = if (quotientDecimalDigitPosition > 0) {
            quotientDecimalDigitPosition - 1
        } else {
            0
        }

        // 从 第一个非零数字位置 和 小数点前一位的较小值 开始
        val startDigitPosition = minOf(firstNonZeroDigitPosition, decimalBeforeDigitPosition)
        println("firstNonZeroPos: $firstNonZeroDigitPosition, decimalBeforePos: $decimalBeforeDigitPosition, startSearchPos: $startDigitPosition")

        // 初始化当前值
        var currentValue = 0L
        if (startDigitPosition >= 0) {
            // Seeds currentValue with every digit up to the start; each character is parsed alone,
            // so any non-digit throws NumberFormatException.
            for (k in 0..startDigitPosition) {
                currentValue = currentValue * 10 + adjustedDividendForCalc[k].toString().toLong()
            }
        }

        var digitPosition = startDigitPosition
        var firstDigitFound = false
        var firstQuotientDigitPosition = startDigitPosition // 第一个商位的digit位置

        // Both callers pass the full string length, so the loop runs to the last digit unless the
        // early stop below breaks out.
        while (digitPosition < minOf(totalLength, maxDigitPosition)) {
            val quotientDigit = currentValue / divisorValue

            // 检查是否应该计算这个商位
            val shouldCalculate = firstDigitFound || quotientDigit > 0 || digitPosition >= decimalBeforeDigitPosition

            // Digits before the units position are skipped while their quotient digit is 0, so 17
            // ÷ 5 emits no step for the 1 and starts at 17; once a digit is emitted, every later
            // position gets a step, zeros included.
            if (shouldCalculate) {
                if (!firstDigitFound) {
                    firstDigitFound = true
                    firstQuotientDigitPosition = digitPosition // 记录第一个商位的digit位置
                }

                val product = quotientDigit * divisorValue
                val subtraction = currentValue - product

                // The last digit has nothing to bring down, so its step gets null and no
                // bring-down cell.
                val bringDownDigit = if (digitPosition < totalLength - 1) {
                    adjustedDividendForCalc[digitPosition + 1].toString()
                } else null

                // 正确的缩进计算
                // 减法应该和对应的被除数位数对齐
                val currentDividendStr = currentValue.toString() // 原始数字
                // indent is the digit column where the current partial dividend begins: 17 ending
                // at position 1 gives 1 - 2 + 1 = 0.
                val currentDividendStartDigitPos = digitPosition - currentDividendStr.length + 1

                println("步骤${steps.size}: digitPosition=$digitPosition, quotientDigit=$quotientDigit, " +
                        "currentValue=$currentValue, product=$product, subtraction=$subtraction, bringDown=$bringDownDigit")
                println("  currentDividendStr=$currentDividendStr, currentDividendStartDigitPos=$currentDividendStartDigitPos")

                steps.add(DivisionStep(
                    stepIndex = steps.size,
                    quotientDigit = quotientDigit.toString(),
                    currentDividend = currentDividendStr,
                    product = product.toString(),
                    subtraction = subtraction.toString(),
                    bringDownDigit = bringDownDigit,
                    indent = currentDividendStartDigitPos,
                    currentPosition = digitPosition
                ))
                println("  添加步骤: indent=${currentDividendStartDigitPos}, currentPosition=${digitPosition}")
                quotientBuilder.append(quotientDigit)

                // 如果减法结果为0且还有更多数字要带下来，可以提前停止
                if (subtraction == 0L && digitPosition < totalLength - 1) {
                    // 检查是否在小数部分且后续都是0
                    val inDecimalPart = quotientDecimalDigitPosition < totalLength && digitPosition >= quotientDecimalDigitPosition
                    println("  检查提前停止: hasDecimalPart=${quotientDecimalDigitPosition < totalLength}, " +
                            "isInDecimalPart=$inDecimalPart, quotientDecimalPosition=$quotientDecimalDigitPosition, " +
                            "digitPosition=$digitPosition")

                    // Stopping early is allowed only inside the fraction: a zero difference there
                    // with only zeros left means every further quotient digit would be 0, so those
                    // padded steps are dropped. In the integer part the steps continue so each
                    // quotient digit keeps a step.
                    if (inDecimalPart) {
                        // 检查从当前digit位置到末尾是否都是0
                        val remainingDigits = adjustedDividendForCalc.substring(digitPosition + 1)
                        if (remainingDigits.all { it == '0' }) {
                            println("提前停止：在小数部分，余数为0且后续都是0，digitPosition=$digitPosition")
                            // The remainder returned is then 0, since currentValue takes the zero
                            // difference before leaving.
                            currentValue = subtraction
                            break
                        }
                    } else {
                        // 如果在整数部分，继续计算，这样可以生成正确的步骤来显示商
                        println("  在整数部分，继续计算")
                    }
                }

                currentValue = subtraction
            }

            // Each advance brings the next dividend digit down onto the difference, or onto the
            // unchanged currentValue when the previous position was skipped.
            digitPosition++
            if (digitPosition < totalLength) {
                currentValue = currentValue * 10 + adjustedDividendForCalc[digitPosition].toString().toLong()
            }
        }

        // 在quotient字符串中插入小数点
        val adjustedQuotientDecimalPosition = quotientDecimalDigitPosition - firstQuotientDigitPosition
        // The point goes after the quotient digits that belong to the integer part: 05000 ÷ 2
        // starts at 0 with the point at 1, so 025 becomes 0.25; 170000 ÷ 5 starts at 1, so 34
        // becomes 3.4. No point is added when the quotient ends at or before that position.
        if (adjustedQuotientDecimalPosition > 0 && adjustedQuotientDecimalPosition < quotientBuilder.length) {
            quotientBuilder.insert(adjustedQuotientDecimalPosition, ".")
        }

        // Falls back to 0 when no quotient digit was emitted.
        val quotient = if (quotientBuilder.isEmpty()) "0" else quotientBuilder.toString()

        // The remainder is what currentValue holds after the last step, in the shifted scale:
        // without decimals, 1.2 ÷ 0.5 reports 2 from 12 ÷ 5.
        return Pair(quotient, currentValue.toString())
    }

    // 只让指定位置的格子获得焦点
    fun clearOtherFocusStates(index: Int) {
        // Exactly one cell ends up focused when index is in range; an index outside the list
        // leaves every cell unfocused.
        allInputCells.forEachIndexed { i, cell ->
            cell.isFocused = (i == index)
        }
    }

    // 明确调用 ensureInputCells 生成输入格子
    fun ensureInputCells() {
        // Runs at most once per engine: it builds the deferred cells, moves input to the first
        // cell and focuses it. Later calls, and any call after the constructor built the cells,
        // change nothing.
        if (!inputsGenerated) {
            allInputCells.clear()
            generateInputCells()
            inputsGenerated = true
            currentCellIndex = 0
            clearOtherFocusStates(0)
        }
    }

    /**
     * Empty cells contribute nothing, so the joined string can be shorter than the quotient's
     * digit count.
     */
    fun getUserQuotient(): String {
        // 按格子顺序拼接商的输入
        val rawQuotient = allInputCells
            .filter { it.type == "quotient" }
            .joinToString("") { it.value }

        // 然后根据正确答案格式化，插入小数点
        return if (quotient.contains(".")) {
            // 如果正确答案有小数点，在相同位置插入小数点
            val decimalDigitPosition = quotient.indexOf(".")
            // The correct quotient's '.' index equals its count of integer digits, since cells
            // skip the '.', so 3.4 with input 3 and 4 rebuilds 3.4; input too short to reach that
            // index is returned without a point.
            if (decimalDigitPosition >= 0 && decimalDigitPosition <= rawQuotient.length) {
                // 只取到decimalDigitPosition之前的数字
                val integerPart = rawQuotient.substring(0, decimalDigitPosition)
                val fractionalPart = rawQuotient.substring(decimalDigitPosition)
                "${integerPart}.${fractionalPart}"
            } else {
                rawQuotient
            }
        } else {
            rawQuotient
        }
    }

    /**
     * Empty when no remainder cells were generated, such as whenever the decimal pass ran.
     */
    fun getUserRemainder(): String {
        return allInputCells
            .filter { it.type == "remainder" }
            .joinToString("") { it.value }
    }

    /**
     * Backspace first clears the current cell and stays there; only on an already empty cell does
     * it step back one, leaving the previous value for the user to overwrite. At the first cell it
     * does nothing more.
     */
    fun handleBackspace() {
        if (isLocked) return

        if (currentCellIndex < allInputCells.size) {
            val cell = allInputCells[currentCellIndex]

            if (cell.value.isNotEmpty()) {
                // 清空当前格子
                cell.value = ""
                return
            }

            if (currentCellIndex > 0) {
                currentCellIndex--
                // 更新焦点状态
                clearOtherFocusStates(currentCellIndex)
                // 不清空目标格子，让用户可以直接修改
            }
        }
    }

    /**
     * Accepts one digit at a time; longer strings and non-digits are ignored, and an empty string
     * clears the current cell without moving.
     */
    fun handleHiddenInput(input: String) {
        if (isLocked) return

        if (currentCellIndex < allInputCells.size) {
            val cell = allInputCells[currentCellIndex]

            if (input.length == 1 && input.all { it.isDigit() }) {
                // 输入数字 - 直接赋值
                cell.value = input
                // 自动移动到下一个格子
                if (currentCellIndex < allInputCells.size - 1) {
                    // Focus stays on the last cell after it is filled, so further digits overwrite
                    // it.
                    currentCellIndex++
                    clearOtherFocusStates(currentCellIndex)
                }
            } else if (input.isEmpty() && cell.value.isNotEmpty()) {
                // 删除输入
                cell.value = ""
            }
        }
    }


    /**
     * Clears every value and error flag and unlocks input; isCorrect, the current cell and focus
     * keep their values.
     */
    fun reset() {
        // 清空所有输入格子
        allInputCells.forEach {
            it.value = ""
            it.isError = false
        }
        isLocked = false
    }

    fun setCurrentCell(index: Int) {
        // Ignored while locked or for an index outside the list.
        if (!isLocked && index in 0 until allInputCells.size) {
            currentCellIndex = index
            clearOtherFocusStates(index)
        }
    }

    /**
     * Compares each cell's text exactly with its correctValue, so an empty cell counts as wrong;
     * returns true only when all match, which includes an empty list.
     */
    fun validate(): Boolean {
        var userErrors = false
        // 验证所有输入格子
        allInputCells.forEach { cell ->
            val isCorrect = cell.value == cell.correctValue
            cell.isCorrect = isCorrect
            cell.isError = !isCorrect
            if (cell.isError) userErrors = true
        }
        // From here typing, backspace and setCurrentCell do nothing until reset.
        isLocked = true
        return !userErrors
    }

}
