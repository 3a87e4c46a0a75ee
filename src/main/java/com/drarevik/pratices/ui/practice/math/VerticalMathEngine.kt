package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Vertical math engine managing cell queues, carry cells, and error tracking.
 *
 * Responsible for:
 * - Building cell grid layout from input expressions
 * - Managing cursor focus movement through result cells
 * - Carry cell display and input coordination
 * - Error tracking and validation
 * - Reset capability with state clearing
 */
class VerticalMathEngine(
    /** Multiplicand (被乘数) */
    val multiplicand: String,
    /** Multiplier (乘数) */
    val multiplier: String
) {
    /** All input cells (partial product digits and result digits) */
    val inputCells = mutableStateListOf<InputCellData>()

    /** All carry cells (process + result) */
    val carryCells = mutableStateListOf<CarryCellData>()

    /** Ordered row layout for rendering */
    val rows = mutableStateListOf<VerticalMathRow>()

    /** Decimal point cells: one per potential decimal position */
    val decimalCells = mutableStateListOf<DecimalCellData>()

    /** Column of the cell holding "." (-1 when none) */
    var processCellIndex by mutableStateOf(-1)

    /** Current cursor index */
    var cursorIndex by mutableStateOf(0)

    /** Currently active carry cell */
    var activeCarry by mutableStateOf<CarryCellData?>(null)

    /** Currently active decimal cell */
    var activeDecimal by mutableStateOf<DecimalCellData?>(null)

    /** Expected number of decimal digits (null = integer result) */
    var decimalDigits by mutableStateOf<Int?>(null)

    /** Maximum column count (determines cell grid width) */
    val columnCount: Int

    // --- Build helpers ---

    fun buildRows(
        num1Val: Long,
        num1Digits: Int,
        num2: String,
        resultDigitsStr: String,
        hasDecimalInput: Boolean
    ) {
        // 1. Add question rows
        rows.add(VerticalMathRow.Question(buildQuestionRow(multiplicand)))
        rows.add(VerticalMathRow.Question(buildMultiplierRow(multiplier)))

        val multiDigit = num2.length > 1

        // Collect all partial product cells and carry cells
        val allPartialProductRows = mutableListOf<List<Any>>()
        val allCarryRows = mutableListOf<CarryRowData?>()

        // A single-digit multiplier produces no partial products or carry rows, only the result
        // row.
        if (multiDigit) {
            num2.trim().reversed().forEachIndexed { index, digitChar ->
                val digit = digitChar.toString().toLongOrNull() ?: 0L
                val partialProd = (num1Val * digit).toString()
                val shift = index  // trailing empty columns: 0, 1, 2, ...
                val productCells = addPartialProduct(partialProd, shift)
                allPartialProductRows.add(productCells)

                @Suppress("UNCHECKED_CAST")
                val inputCellList = productCells.filterIsInstance<InputCellData>()
                val carryRow = createPartialCarryRow(inputCellList, num1Digits)
                allCarryRows.add(carryRow)
            }
        }

        // 2. Add the first partial product's carry row above the divider (multi-digit only)
        if (multiDigit) {
            // The first partial product's carries appear above the first divider.
            val firstCarry = allCarryRows.firstOrNull()
            if (firstCarry != null) {
                rows.add(VerticalMathRow.Carry(firstCarry))
            }
        }

        // 3. Add divider
        rows.add(VerticalMathRow.Divider)

        // 4. Interleave partial products with inter-product carry rows
        if (multiDigit) {
            var carryIdx = 0
            for (productCells in allPartialProductRows) {
                rows.add(VerticalMathRow.Cells(productCells))
                // After product k comes the carry row of product k+1. The final product has no
                // following carry row here.
                if (carryIdx < allPartialProductRows.size - 1) {
                    val carryRow = allCarryRows[carryIdx + 1]
                    if (carryRow != null) {
                        rows.add(VerticalMathRow.Carry(carryRow))
                    }
                }
                carryIdx++
            }

            // 5. Add final result row with result carry
            @Suppress("UNCHECKED_CAST")
            val resultDigitsFull = addResultCells(resultDigitsStr, hasDecimalInput)

            @Suppress("UNCHECKED_CAST")
            val resultInputCells = resultDigitsFull.filterIsInstance<InputCellData>()
            // Result carries only appear with at least two partial products. There is one carry
            // per adjacent digit pair, i.e. size − 1 carries.
            val resultCarryRow = createResultCarryRow(resultInputCells, allPartialProductRows.size)
            if (resultCarryRow != null) {
                rows.add(VerticalMathRow.Carry(resultCarryRow))
            }

            rows.add(VerticalMathRow.Divider)
            rows.add(VerticalMathRow.Cells(resultDigitsFull))
        } else {
            // Single digit multiplier: result row
            val resultDigitsFull = addResultCells(resultDigitsStr, hasDecimalInput)
            rows.add(VerticalMathRow.Cells(resultDigitsFull))
        }
    }

    fun buildQuestionRow(content: String): QuestionRowData {
        val digits = content.replace(".", "")
        // Digits are right-aligned. A dot is recorded as the column of the digit that follows it.
        // A leading dot (digitIndex 0) or a dot that falls outside the grid is dropped.
        val digitOffset = columnCount - digits.length
        val cells = MutableList(columnCount) { "" }

        // Track decimal point position relative to digits
        val decimalOffsetInDigits = ArrayList<Int>()
        var digitIndex = 0
        for (ch in content) {
            if (ch == '.') {
                if (digitIndex > 0) {
                    val dotCol = digitOffset + digitIndex
                    if (dotCol in 1 until columnCount) decimalOffsetInDigits.add(dotCol)
                }
            } else {
                val globalCol = digitOffset + digitIndex
                if (globalCol in cells.indices) cells[globalCol] = ch.toString()
                digitIndex++
            }
        }

        return QuestionRowData(cells, decimalOffsetInDigits)
    }

    fun buildMultiplierRow(content: String): QuestionRowData {
        return buildQuestionRow("× $content")
    }

    fun addPartialProduct(productStr: String, shift: Int): MutableList<Any> {
        val cells = mutableListOf<Any>()
        // The product of the multiplier digit at index i from the right ends i columns left of the
        // right edge. In 12 × 34 with 4 columns, "48" gets padLeft 2 and shift 0, and "36" gets
        // padLeft 1 and shift 1. A negative padLeft adds no padding.
        val padLeft = columnCount - productStr.length - shift
        repeat(padLeft) { cells.add("") }

        // Process digits from right to left (matching result cell order)
        val processDigits = ArrayList<InputCellData>()
        productStr.forEachIndexed { charIdx, char ->
            val globalCol = charIdx + padLeft
            val processCell = InputCellData(
                char.toString(),
                globalCol,
                "process"
            )
            cells.add(processCell)
            // inputCells holds each row right-to-left, rows in build order with the result row
            // last. Cursor movement by index walks that order.
            processDigits.add(0, processCell)  // right-to-left order
        }
        inputCells.addAll(processDigits)

        // Trailing padding for the shift
        repeat(shift) { cells.add("") }
        return cells
    }

    fun createPartialCarryRow(
        rowCells: List<InputCellData>,
        num1Digits: Int
    ): CarryRowData? {
        if (num1Digits < 2 || rowCells.size < 2) return null
        // Example: 12 × 9 = "108" has size 3, so carryCount is 1 and startIdx is 1. The carry is
        // triggered by "0" and sits over the "1" column, and the rightmost digit gets none.
        val carryCount = minOf(num1Digits - 1, rowCells.size - 1)
        if (carryCount <= 0) return null

        // rowCells: right-to-left order (index 0 = rightmost)
        // Select the last (carryCount + 1) cells for carry generation
        val startIdx = maxOf(0, rowCells.size - num1Digits)
        val carries = ArrayList<CarryCellData>()
        for (c in 0 until carryCount) {
            val triggerIdx = startIdx + c
            if (triggerIdx + 1 >= rowCells.size) break
            val targetCol = rowCells[triggerIdx + 1].globalColumn
            // This is an index into inputCells, not rowCells, so the row must already be added
            // there. A cell that is not found (-1) produces no carry.
            val code = inputCells.indexOf(rowCells[triggerIdx])
            if (code >= 0) {
                val carry = CarryCellData(
                    targetCol,
                    code,
                    "process"
                )
                carryCells.add(carry)
                carries.add(carry)
            }
        }
        return if (carries.isNotEmpty()) CarryRowData(carries, rowCells) else null
    }

    fun addResultCells(resultDigitsStr: String, hasDecimalInput: Boolean): MutableList<Any> {
        val cells = mutableListOf<Any>()
        val padLeft = columnCount - resultDigitsStr.length
        repeat(padLeft) { cells.add("") }

        // Build result InputCellData for all digits
        val allRowInputCells = ArrayList<InputCellData>()
        for ((idx, ch) in resultDigitsStr.withIndex()) {
            val col = padLeft + idx
            val resultCell = InputCellData(
                ch.toString(),
                col,
                "result"
            )
            cells.add(resultCell)
            allRowInputCells.add(0, resultCell)  // right-to-left for carry logic
        }

        inputCells.addAll(allRowInputCells)

        // Create decimal cells when an operand has a decimal point
        if (hasDecimalInput) {
            createDecimalCells(allRowInputCells)
        }
        return cells
    }

    // ── Carry helpers ─────────────────────────────────────────────

    fun createResultCarryRow(rowCells: List<InputCellData>, processRowCount: Int): CarryRowData? {
        if (processRowCount < 2 || rowCells.size < 2) return null

        val carries = ArrayList<CarryCellData>()
        // rowCells: right-to-left order, index 0 = rightmost
        // Iterate from right to left: cells[i] generates carry for cells[i+1]
        for (i in 0 until rowCells.size - 1) {
            val triggerCell = rowCells[i]
            val targetCol = rowCells[i + 1].globalColumn
            val code = inputCells.indexOf(triggerCell)
            if (code >= 0) {
                val carry = CarryCellData(
                    targetCol,
                    code,
                    "result"
                )
                carryCells.add(carry)
                carries.add(carry)
            }
        }
        return if (carries.isNotEmpty()) CarryRowData(carries, rowCells) else null
    }

    // ── Decimal ───────────────────────────────────────────────────

    fun createDecimalCells(rowCells: List<InputCellData>) {
        // Rebuilding replaces earlier decimal cells and drops any selection that pointed at them.
        decimalCells.clear()
        activeDecimal = null
        if (rowCells.size < 2) return

        // rowCells arrive right-to-left; reverse to left-to-right column order
        val orderedCells = rowCells.reversed()
        // One decimal cell per gap between digits, placed before cells[i]
        for (i in 1 until orderedCells.size) {
            val dotColumn = orderedCells[i].globalColumn
            decimalCells.add(DecimalCellData(dotColumn, i))
        }
    }

    // ── Public API ────────────────────────────────────────────────

    fun moveToNextCell(currentCell: InputCellData) {
        val code = inputCells.indexOf(currentCell)
        // An unknown cell, or the last cell, leaves the cursor where it is.
        if (code < 0 || code >= inputCells.size - 1) return
        cursorIndex = code + 1
        highlightCell(cursorIndex)
    }

    fun checkCells(): Boolean {
        var hasErrors = false

        // Check digit cells
        for (cell in inputCells) {
            val isCorrect = cell.text == cell.correctValue
            cell.isAnswered = isCorrect
            cell.isError = !isCorrect
            if (cell.isError) hasErrors = true
        }

        // Check decimal cell
        val expectedDP = decimalDigits?.let { d -> inputCells.count { it.cellType == "result" } - d }
        if (expectedDP != null) {
            // Clear previous error/focus state on all decimal cells first
            for (dc in decimalCells) {
                dc.isError = false
                dc.isFocused = false
            }

            val placedDP = activeDecimal?.digitPosition
            // When the dot is wrong or missing, the expected cell is flagged, plus the wrongly
            // chosen one if any.
            if (placedDP != expectedDP) {
                // Wrong decimal position or no decimal placed
                decimalCells.firstOrNull { it.digitPosition == expectedDP }?.isError = true
                if (placedDP != null) {
                    decimalCells.firstOrNull { it.digitPosition == placedDP }?.isError = true
                }
                hasErrors = true
            } else {
                // Correct position
                decimalCells.firstOrNull { it.digitPosition == expectedDP }?.isFocused = true
            }
        }

        return !hasErrors
    }

    fun reset() {
        for (cell in inputCells) {
            cell.text = ""
            cell.isAnswered = false
            cell.isError = false
            // Reset decimal shift width
            cell.width = 0.dp
            // Reset dot cell height
            cell.height = 0.dp
        }
        for (carry in carryCells) {
            carry.text = ""
            carry.highlighted = false
            // Reset decimal shift width
            carry.width = 0.dp
        }
        for (decimal in decimalCells) {
            decimal.isCorrect = false
            decimal.isError = false
            decimal.isFocused = false
        }
        processCellIndex = -1
        cursorIndex = 0
        activeCarry = null
        activeDecimal = null
        // Entered text and visual state are cleared, but correct values, rows and all cell lists
        // are kept. Focus returns to the first cell.
        highlightCell(0)
    }

    // ── Cell interaction ──────────────────────────────────────────

    fun selectDecimalCell(cell: DecimalCellData) {
        // Selecting the active decimal cell again deselects it. Only the selected cell is marked
        // correct.
        if (activeDecimal == cell) {
            // Deselect
            activeDecimal = null
            for (dc in decimalCells) {
                dc.isCorrect = false
                dc.isFocused = false
            }
        } else {
            activeDecimal = cell
            for (dc in decimalCells) {
                dc.isCorrect = dc == cell
                dc.isFocused = false
            }
        }
        // Clear error state on all decimal cells
        for (dc in decimalCells) dc.isError = false
    }

    fun selectCarryCell(cell: CarryCellData) {
        activeCarry = cell
        for (input in inputCells) input.isFocused = false
        // Input focus is removed so typed digits go to the carry. inputDigit and deleteBackward
        // check activeCarry first.
        for (carry in carryCells) carry.highlighted = (carry == cell)
    }

    fun selectCell(index: Int) {
        if (index in inputCells.indices) {
            cursorIndex = index
            highlightCell(index)
        }
    }

    fun setCellValue(cell: InputCellData, newValue: String) {
        val oldValue = cell.text

        // "." is not accepted as a cell value
        if (newValue == ".") return

        cell.text = newValue

        // Handle decimal point shift based on input or deletion
        if (newValue == "." && oldValue != ".") {
            // Typing "."
            applyDecimalShift(cell)
        } else if (oldValue == "." && newValue.isEmpty()) {
            // Deleting the "."
            resetDecimalShift(cell)
        } else if (oldValue == "." && newValue != ".") {
            // Replacing "." with other digit
            resetDecimalShift(cell)
        }

        if (newValue.isNotEmpty()) {
            moveToNextCell(cell)
        }
    }

    /**
     * Apply decimal width shift when "." is typed into a cell.
     */
    fun applyDecimalShift(cell: InputCellData) {
        processCellIndex = cell.globalColumn
        // Expand dot cell
        if (cell.cellType == "result") {
            cell.height = 20.dp
        }

        // Negative width pulls shifted process cells and carries left by 20dp.
        val deFocusRight = -20  // offset applied to shifted cells
        // Shift process cells up to the "." cell's column
        for (input in inputCells) {
            // Only process cells at or left of the dot column shift. Result cells only change
            // height.
            if (input.cellType == "process" && input.globalColumn <= cell.globalColumn) {
                input.width = deFocusRight.dp
            }
        }
        // Shift process carry cells up to the "." cell's column
        for (carry in carryCells) {
            if (carry.cellType == "process" && carry.betweenCol <= cell.globalColumn) {
                carry.width = deFocusRight.dp
            }
        }
    }

    /**
     * Reset decimal width shift when "." is deleted or changed.
     */
    fun resetDecimalShift(cell: InputCellData) {
        // Nothing to undo when no shift is active. Widths are restored up to the column recorded
        // when the shift was applied, not this cell's column.
        if (processCellIndex < 0) return
        // Shrink dot cell back
        if (cell.cellType == "result") {
            cell.height = 0.dp
        }

        for (input in inputCells) {
            if (input.cellType == "process" && input.globalColumn <= processCellIndex) {
                input.width = 0.dp
            }
        }
        for (carry in carryCells) {
            if (carry.cellType == "process" && carry.betweenCol <= processCellIndex) {
                carry.width = 0.dp
            }
        }
        processCellIndex = -1
    }

    fun setCarryInput(cell: CarryCellData, input: String) {
        if (input.length == 1 && input[0].isDigit()) {
            cell.text = input
            val cellCount = inputCells.size
            val target = cell.targetInputIndex
            // After a carry digit is typed, focus jumps to the cell at targetInputIndex. An
            // out-of-range index deselects the carry instead.
            if (target in 0 until cellCount) {
                selectCell(cell.targetInputIndex)
            } else {
                cell.highlighted = false
                activeCarry = null
            }
        } else if (input.isEmpty()) {
            cell.text = ""
        }
    }

    fun inputDigit(input: String) {
        // While a carry is active, every keystroke goes to it and never reaches the cursor cell.
        activeCarry?.let {
            setCarryInput(it, input)
            return
        }

        if (cursorIndex >= inputCells.size) return
        val current = inputCells[cursorIndex]

        if (input.length == 1 && input[0].isDigit()) {
            val oldValue = current.text
            current.text = input

            // Handle decimal transitions
            if (input == "." && oldValue != ".") {
                // Typing "."
                applyDecimalShift(current)
            } else if (oldValue == "." && input.isEmpty()) {
                // Deleting "."
                resetDecimalShift(current)
            } else if (oldValue == "." && input != ".") {
                // Replacing "." with other digit
                resetDecimalShift(current)
            }

            // On the last cell the cursor stays put after typing.
            if (cursorIndex < inputCells.size - 1) {
                cursorIndex++
                highlightCell(cursorIndex)
            }
        } else if (input.isEmpty() && current.text.isNotEmpty()) {
            // Clear the current cell
            val oldValue = current.text
            current.text = ""
            if (oldValue == ".") resetDecimalShift(current)
        }
    }

    fun deleteBackward() {
        activeCarry?.let { carry ->
            if (carry.text.isNotEmpty()) carry.text = ""
            return
        }

        if (cursorIndex >= inputCells.size) return
        val current = inputCells[cursorIndex]

        if (current.text.isNotEmpty()) {
            val oldValue = current.text
            current.text = ""
            if (oldValue == ".") resetDecimalShift(current)
        } else if (cursorIndex > 0) {
            cursorIndex--
            highlightCell(cursorIndex)
        }
    }

    // ── Result strings ────────────────────────────────────────────

    /** Expected result digits, with "." inserted at the expected decimal position */
    val resultDigits: String
        get() {
            val resultCells = inputCells.filter { it.cellType == "result" }
            var digits = resultCells.reversed().joinToString("") { it.correctValue }
            // Insert decimal point at expected position (for validation)
            val dp = decimalDigits?.let { digits.length - it }
            // A position of 0, or one at or past the digit count, leaves the string without a dot.
            if (dp != null && dp in 1 until digits.length) {
                digits = digits.substring(0, dp) + "." + digits.substring(dp)
            }
            return digits
        }

    /** User-entered result digits, with "." inserted at the active decimal cell position */
    val resultWithDecimal: String
        get() {
            val resultCells = inputCells.filter { it.cellType == "result" }
            var digits = resultCells.reversed().joinToString("") { it.text }
            // Insert "." at the active decimal cell position for display
            val activePos = activeDecimal?.digitPosition
            if (activePos != null && activePos in 1 until digits.length) {
                digits = digits.substring(0, activePos) + "." + digits.substring(activePos)
            }
            return digits
        }

    fun highlightCell(index: Int) {
        // Focusing an input cell always ends carry editing.
        inputCells.forEachIndexed { i, cell -> cell.isFocused = (i == index) }
        carryCells.forEach { it.highlighted = false }
        activeCarry = null
    }

    init {
        // ---- Remove dots from formulas for digit counting ----
        val multiplicandDigits = multiplicand.replace(".", "")
        val multiplierDigits = multiplier.replace(".", "")
        // Operands that are not numbers or exceed the Long range fall back to 0 for the partial
        // products.
        val num1Val = multiplicandDigits.toLongOrNull() ?: 0L
        val num2Val = multiplierDigits.toLongOrNull() ?: 0L
        val num1Digits = multiplicand.count { it != '.' }
        val num2Digits = multiplier.count { it != '.' }

        // ---- Count decimal places and derive decimalDigits ----
        val dp1 = if (multiplicand.contains(".")) multiplicand.substringAfter(".", "").length else 0
        val dp2 = if (multiplier.contains(".")) multiplier.substringAfter(".", "").length else 0
        val totalDecimalPlaces = dp1 + dp2
        val product = multiplicand.toDouble() * multiplier.toDouble()
        val resultStr = if (totalDecimalPlaces > 0) {
            String.format(Locale.ROOT, "%.${totalDecimalPlaces}f", product)
        } else {
            product.toLong().toString()
        }
        val resultDigitsStr = resultStr.replace(".", "")

        val hasDecimalInput = multiplicand.contains(".") || multiplier.contains(".")
        // Stays null when both operands are integers, so no decimal placement is checked.
        decimalDigits = if (hasDecimalInput && resultStr.contains(".")) {
            resultStr.substringAfter(".").count { it.isDigit() }
        } else {
            null
        }

        // ---- Column count ----
        // Width = max(len(multiplicand), len(× multiplier), len(resultDigitsStr))
        columnCount = maxOf(num1Digits, maxOf(num2Digits + 2, resultDigitsStr.length))

        buildRows(
            num1Val = num1Val,
            num1Digits = num1Digits,
            num2 = multiplierDigits,
            resultDigitsStr = resultDigitsStr,
            hasDecimalInput = hasDecimalInput
        )

        // With no cells, nothing is focused.
        if (inputCells.isNotEmpty()) highlightCell(0)
    }
}
