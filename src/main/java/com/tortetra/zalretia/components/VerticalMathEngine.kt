/*
 * Models a long-multiplication exercise laid out on a column grid and tracks what the learner
 * types into it. The constructor strips the dots from both operands, multiplies them as whole
 * numbers and works out where the product's decimal point falls. It then fills `rows` in display
 * order and registers every answer cell in `allInputCells` and every carry slot in `carryCells`.
 * The UI sends keystrokes through handleHiddenInput, handleInput and handleBackspace, which write
 * into the cell at `currentCellIndex` and move focus by rewriting `isFocused` on the input and
 * carry cells. validate checks each entered digit and the chosen decimal slot against the computed
 * answer, and reset clears what was entered while keeping the layout.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * Both operands are decimal strings. Dots are removed before parsing, and text that does not parse
 * as a Long is treated as 0.
 */
class VerticalMathEngine(val multiplicand: String, val multiplier: String) {
    /**
     * Holds the cells in typing order: each partial-product row right to left, then the result row
     * right to left. Index 0 is therefore the rightmost digit of the first partial product, or of
     * the result when there are no partial rows, so advancing the index follows the usual
     * right-to-left order of working by hand.
     */
    val allInputCells = mutableStateListOf<InputCellData>()
    /**
     * Holds the carry slots of every carry row, partial-product rows first and then the result
     * row. Each slot stores the `allInputCells` index of the digit it belongs to.
     */
    val carryCells = mutableStateListOf<CarryCellData>()
    val rows = mutableStateListOf<VerticalMathRow>()
    /**
     * Holds the clickable slots between result digits. It is filled only when at least one operand
     * contains a dot.
     */
    val resultDecimalCells = mutableStateListOf<DecimalCellData>()

    /**
     * Stores the column where a dot was typed. -1 means no layout shift is in effect, and
     * handleDecimalRemoval does nothing in that state.
     */
    private var decimalPointCol by mutableStateOf(-1)

    var currentCellIndex by mutableStateOf(0)
    /**
     * While this is non-null, handleHiddenInput and handleBackspace act on this carry slot instead
     * of on the current input cell.
     */
    var activeCarryCell by mutableStateOf<CarryCellData?>(null)
    var selectedDecimalCell by mutableStateOf<DecimalCellData?>(null)

    /**
     * Stores the number of result digits to the left of the correct point. It is null when neither
     * operand has a dot, and validate then skips the decimal check.
     */
    private var correctDecimalIndex by mutableStateOf<Int?>(null)
    /**
     * Sets the grid width. Every row is padded to this many columns so that digits right-align.
     */
    val maxCols: Int

    init {
        val cleanNum1 = multiplicand.replace(".", "")
        val cleanNum2 = multiplier.replace(".", "")
        val num1Val = cleanNum1.toLongOrNull() ?: 0L
        val num2Val = cleanNum2.toLongOrNull() ?: 0L

        val num1Digits = multiplicand.filter { it != '.' }.length
        val num2Digits = multiplier.filter { it != '.' }.length

        // 1. Calculate Decimal Logic
        val decimalsNum1 = multiplicand.substringAfter(".", "").length.takeIf { multiplicand.contains(".") } ?: 0
        val decimalsNum2 = multiplier.substringAfter(".", "").length.takeIf { multiplier.contains(".") } ?: 0
        // For 1.2 × 0.35, this gives 1 + 2 = 3 decimal places in the product.
        val totalDecimals = decimalsNum1 + decimalsNum2

        // 2. Build the Result Data using the helper
        val layoutData = buildResultLayoutData(num1Val, num2Val, totalDecimals)
        val resultDigitsStr = layoutData.digits

        val hasDecimalInput = multiplicand.contains(".") || multiplier.contains(".")
        // The decimal index is kept only for decimal exercises. A whole-number exercise never has
        // a correct decimal slot.
        this.correctDecimalIndex = if (hasDecimalInput) layoutData.decimalIndex else null

        // 3. Determine Grid Width (Max Columns)
        val impossibleResultWidth = num2Digits + 2
        // num2Digits + 2 is the width of the operator row, because the "× " prefix takes two
        // columns. For 125 × 34, this gives max(3, 4, 4) = 4, since 4250 is also 4 digits.
        maxCols = maxOf(num1Digits, maxOf(impossibleResultWidth, resultDigitsStr.length))

        // 4. Build Layout
        buildStructure(num1Val, num1Digits, cleanNum2, resultDigitsStr, hasDecimalInput)

        // Puts focus on the first cell in typing order, which is where entry begins.
        if (allInputCells.isNotEmpty()) {
            clearOtherFocusStates(0)
        }
    }

    /**
     * `digits` is the product with any leading zeros that were needed so that the point falls
     * inside the number.
     */
    data class ResultLayoutData(
        val digits: String,
        val decimalIndex: Int? // 0-indexed from left
    )

    /** 1. Helper: Calculate Result Digits & Decimal Position */
    private fun buildResultLayoutData(num1Val: Long, num2Val: Long, totalDecimals: Int): ResultLayoutData {
        /**
         * For 1.2 × 0.35, the whole-number product is 12 × 35 = 420 and totalDecimals is 3. The
         * length 3 is not greater than 3, so one zero is prepended to give "0420", and
         * decimalIndex becomes 1, which reads as 0.420.
         */
        var resultDigitsStr = (num1Val * num2Val).toString()
        var decimalIndex: Int? = null

        if (totalDecimals > 0) {
            if (resultDigitsStr.length <= totalDecimals) {
                val padding = "0".repeat(totalDecimals - resultDigitsStr.length + 1)
                resultDigitsStr = padding + resultDigitsStr
            }
            decimalIndex = resultDigitsStr.length - totalDecimals
        }
        return ResultLayoutData(resultDigitsStr, decimalIndex)
    }

    /** 2. Helper: Parse Question Rows (Grid Layout) */
    private fun buildQuestionRow(content: String): QuestionRowData {
        // Right-aligns the operand's digits. A dot is recorded as the column of the digit that
        // follows it, so the UI draws the dot before that column. With maxCols 4, "1.25" puts its
        // digits in columns 1 to 3 and its dot at column 2. A dot before any digit is not
        // recorded.
        val cleanString = content.filter { it != '.' }
        val length = cleanString.length
        val startCol = maxCols - length
        val digits = MutableList(maxCols) { "" }
        val dotIndices = mutableListOf<Int>()

        var colIndex = startCol
        var digitCount = 0

        content.forEach { char ->
            if (char == '.') {
                if (digitCount > 0) {
                    val dotGlobalCol = startCol + digitCount
                    if (dotGlobalCol in 1 until maxCols) {
                        dotIndices.add(dotGlobalCol)
                    }
                }
            } else {
                if (colIndex in 0 until maxCols) {
                    digits[colIndex] = char.toString()
                }
                colIndex++
                digitCount++
            }
        }

        return QuestionRowData(digits, dotIndices)
    }

    /** 3. Helper: Handle Operator Row */
    private fun buildQuestionRowWithOp(content: String): QuestionRowData {
        // The "×" and the space go through the same parsing as digits, so each one fills a grid
        // column on its own.
        val prefix = "× "
        return buildQuestionRow(prefix + content)
    }

    /** 4. Helper: Process Logic Rows */
    private fun buildProcessRow(productStr: String, zerosCount: Int): MutableList<Any> {
        val processRowItems = mutableListOf<Any>()
        val processRightAlignStart = maxCols - productStr.length - zerosCount

        // Fill empty cols before start
        repeat(processRightAlignStart) { processRowItems.add("") }

        val currentRowCells = mutableListOf<InputCellData>()
        productStr.forEachIndexed { productIdx, char ->
            val logicCol = processRightAlignStart + productIdx
            val newCell = InputCellData(
                correctValue = char.toString(),
                globalCol = logicCol,
                type = "process"
            )
            processRowItems.add(newCell)
            // Inserting at the front stores this row's cells right to left, to match the typing
            // order of `allInputCells`.
            currentRowCells.add(0, newCell)
        }
        allInputCells.addAll(currentRowCells)

        // Fill empty cols at end (zeros)
        repeat(zerosCount) {
            processRowItems.add("")
        }

        return processRowItems
    }

    /** 5. Helper: Process Row Carry Logic */
    private fun buildProcessCarryRow(rowCells: List<InputCellData>, num1Digits: Int): CarryRowData? {
        if (num1Digits < 2 || rowCells.size < 2) return null

        val carryCount = minOf(num1Digits - 1, rowCells.size - 1)
        if (carryCount <= 0) return null

        val rowCellsStartIdx = rowCells.size - num1Digits
        val carryStartIdx = maxOf(0, rowCellsStartIdx)

        val rowCarries = mutableListOf<CarryCellData>()

        for (i in 0 until carryCount) {
            val idx = carryStartIdx + i
            if (idx + 1 < rowCells.size) {
                val betweenCol = rowCells[idx + 1].globalCol
                // Converts the cell into its position in typing order, so a carry entry can send
                // focus to the digit it affects.
                val targetIndex = allInputCells.indexOf(rowCells[idx])

                if (targetIndex >= 0) {
                    val newCarry = CarryCellData(
                        betweenCol = betweenCol,
                        targetInputIndex = targetIndex,
                        type = "process"
                    )
                    carryCells.add(newCarry)
                    rowCarries.add(newCarry)
                }
            } else {
                break
            }
        }

        return if (rowCarries.isNotEmpty()) {
            CarryRowData(
                cells = rowCarries,
                alignToCells = rowCells
            )
        } else {
            null
        }
    }

    /** 6. Helper: Build Decimal Targets (The "Clickable Dots") */
    private fun buildResultDecimalCells(rowCells: List<InputCellData>) {
        resultDecimalCells.clear()
        selectedDecimalCell = null

        if (rowCells.size >= 2) {
            // Cells are stored right to left; restore left-to-right order
            val cellsList = rowCells.reversed()

            // Loop from index 1 to end-1 (Between digits)
            for (index in 1 until cellsList.size) {
                // The slot sits before the digit at `index`, so its digitIndex counts the digits
                // to its left. For "0420", the slots get digitIndex 1, 2 and 3, the same scale as
                // correctDecimalIndex and the split in getUserResult.
                val betweenCol = cellsList[index].globalCol

                // Show ACTUAL digit index (1, 2, 3...) corresponding to "Before this digit"
                val actualDigitIndex = index

                // Push the cell data
                resultDecimalCells.add(DecimalCellData(
                    betweenCol = betweenCol,
                    digitIndex = actualDigitIndex
                ))
            }
        }
    }

    /** 7. Helper: Result Row Generation */
    private fun buildResultRow(resultDigitsStr: String, hasDecimalInput: Boolean): MutableList<Any> {
        val resultRowItems = mutableListOf<Any>()
        val resultRightAlignStart = maxCols - resultDigitsStr.length

        repeat(resultRightAlignStart) {
            resultRowItems.add("")
        }

        val resultCells = mutableListOf<InputCellData>()

        resultDigitsStr.forEachIndexed { resultIdx, char ->
            val logicCol = resultRightAlignStart + resultIdx
            val newCell = InputCellData(
                correctValue = char.toString(),
                globalCol = logicCol,
                type = "result"
            )
            resultRowItems.add(newCell)
            resultCells.add(0, newCell)
        }
        allInputCells.addAll(resultCells)

        // Trigger Decimal Target Logic if input has decimals
        if (hasDecimalInput) {
            buildResultDecimalCells(resultCells)
        }

        return resultRowItems
    }

    /** 8. Helper: Result Summation Carry Row */
    private fun buildResultCarryRow(rowCells: List<InputCellData>, processRowCount: Int): CarryRowData? {
        if (processRowCount < 2 || rowCells.size < 2) return null

        val carryCount = rowCells.size - 1
        val rowCarries = mutableListOf<CarryCellData>()

        for (i in 0 until carryCount) {
            val betweenCol = rowCells[i + 1].globalCol
            val targetIndex = allInputCells.indexOf(rowCells[i])

            if (targetIndex >= 0) {
                val newCarry = CarryCellData(
                    betweenCol = betweenCol,
                    targetInputIndex = targetIndex,
                    type = "result"
                )
                carryCells.add(newCarry)
                rowCarries.add(newCarry)
            }
        }

        return if (rowCarries.isNotEmpty()) {
            CarryRowData(
                cells = rowCarries,
                alignToCells = rowCells
            )
        } else {
            null
        }
    }
    /**
     * Rows are added in this order: the multiplicand, the operator row, the first partial row's
     * carries above the line, and a divider. Next comes each partial row, followed by the carries
     * of the next partial row. The section ends with the result carries, a second divider and the
     * result. A multiplier with one digit skips all of this and places the result directly under
     * the divider, with no carry rows.
     */
    private fun buildStructure(num1Val: Long, num1Digits: Int, cleanNum2: String, resultDigitsStr: String, hasDecimalInput: Boolean) {
        rows.add(VerticalMathRow.Question(buildQuestionRow(multiplicand)))
        rows.add(VerticalMathRow.Question(buildQuestionRowWithOp(multiplier)))

        // The length is counted after the dots are stripped, so "0.5" counts as two digits and
        // produces partial rows.
        val hasProcessRows = cleanNum2.length > 1
        val processRows = mutableListOf<List<Any>>()
        val processCarryRows = mutableListOf<CarryRowData?>()

        if (hasProcessRows) {
            // Multiplier digits from right to left; the index is the row's shift
            cleanNum2.reversed().forEachIndexed { zerosCount, char ->
                val multDigit = char.toString().toLongOrNull() ?: 0L
                val partialProductVal = num1Val * multDigit
                val partialStr = partialProductVal.toString()

                val processRowItems = buildProcessRow(partialStr, zerosCount)

                val processInputCells = processRowItems.filterIsInstance<InputCellData>()
                processRows.add(processRowItems)

                val processCarryRowData = buildProcessCarryRow(processInputCells, num1Digits)
                processCarryRows.add(processCarryRowData)
            }
        }

        if (hasProcessRows) {
            // Only the first partial row's carries go above the divider, because they sit directly
            // under the operands.
            processCarryRows.firstOrNull()?.let {
                rows.add(VerticalMathRow.Carry(it))
            }
        }

        rows.add(VerticalMathRow.Divider)

        if (hasProcessRows) {
            processRows.forEachIndexed { index, cells ->
                rows.add(VerticalMathRow.Cells(cells))
                // The carries for partial row index + 1 go between row index and row index + 1.
                // The last partial row has no carry row after it.
                if (index < processRows.size - 1) {
                    processCarryRows.getOrNull(index + 1)?.let {
                        rows.add(VerticalMathRow.Carry(it))
                    }
                }
            }

            // --- Special "Result Summation" Row ---
            val resultRowItems = buildResultRow(resultDigitsStr, hasDecimalInput)

            val resultInputCells = resultRowItems.filterIsInstance<InputCellData>()
            val resultCarryRowData = buildResultCarryRow(resultInputCells, processRows.size)

            resultCarryRowData?.let {
                rows.add(VerticalMathRow.Carry(it))
            }

            rows.add(VerticalMathRow.Divider)
            rows.add(VerticalMathRow.Cells(resultRowItems))
        } else {
            // Simple case: no process rows, build result immediately
            val resultRowItems = buildResultRow(resultDigitsStr, hasDecimalInput)
            rows.add(VerticalMathRow.Cells(resultRowItems))
        }
    }

    /**
     * An index outside `allInputCells` is ignored, and focus stays where it was.
     */
    fun setCurrentCell(index: Int) {
        if (index in allInputCells.indices) {
            currentCellIndex = index
            clearOtherFocusStates(index)
        }
    }

    /**
     * Input cells lose focus and only the carry slot equal to `cell` gains it. Later keystrokes
     * are then sent to the carry.
     */
    fun setCurrentCarryCell(cell: CarryCellData) {
        activeCarryCell = cell
        allInputCells.forEach { it.isFocused = false }
        carryCells.forEach { it.isFocused = it == cell }
    }

    /** Focuses the input cell at the given index and clears focus from all other cells. */
    fun clearOtherFocusStates(index: Int) {
        allInputCells.forEachIndexed { i, cell -> cell.isFocused = (i == index) }
        carryCells.forEach { it.isFocused = false }
        activeCarryCell = null
    }

    /** Gets the user entered result digits, including the decimal point if one is selected. */
    fun getUserResult(): String {
        // Result cells are stored right to left, so they are reversed to read left to right. If a
        // slot is selected, a dot is inserted after digitIndex characters. With "0420" and slot 1,
        // this returns "0.420".
        val resultString = allInputCells
            .filter { it.type == "result" }
            .reversed()
            .joinToString("") { it.value }
        val decimalIndex = selectedDecimalCell?.digitIndex

        return if (decimalIndex != null && decimalIndex in 1 until resultString.length) {
            val intPart = resultString.substring(0, decimalIndex)
            val fracPart = resultString.substring(decimalIndex)
            "$intPart.$fracPart"
        } else {
            resultString
        }
    }

    /** Gets the correct result, including the decimal point if there is one. */
    fun getCorrectResult(): String {
        // Uses the same joining as getUserResult but with the expected digits and the computed
        // decimal index, so the two strings can be compared directly.
        val resultString = allInputCells
            .filter { it.type == "result" }
            .reversed()
            .joinToString("") { it.correctValue }

        val decimalIndex = correctDecimalIndex

        return if (decimalIndex != null && decimalIndex in 1 until resultString.length) {
            val intPart = resultString.substring(0, decimalIndex)
            val fracPart = resultString.substring(decimalIndex)
            "$intPart.$fracPart"
        } else {
            resultString
        }
    }

    /**
     * A lone "." is rejected before any change. Any other value is stored, and focus moves to the
     * next cell only when the new value is non-empty. Clearing a cell keeps focus on it.
     */
    fun handleInput(cell: InputCellData, newValue: String) {
        val oldValue = cell.value

        if (newValue == ".") return

        cell.value = newValue

        if (newValue == "." && oldValue != ".") {
            handleDecimalInput(cell)
        } else if (oldValue == "." && newValue.isEmpty()) {
            handleDecimalRemoval(cell)
        } else if (oldValue == "." && newValue != ".") {
            handleDecimalRemoval(cell)
        }

        if (newValue.isNotEmpty()) {
            moveToNextFocus(cell)
        }
    }

    /**
     * Only a single digit is accepted. It is written and focus moves forward unless the cell is
     * the last one. Empty input clears a non-empty cell without moving focus, and any other input
     * is ignored.
     */
    fun handleHiddenInput(input: String) {
        if (activeCarryCell != null) {
            handleCarryInput(activeCarryCell!!, input)
            return
        }

        if (currentCellIndex < allInputCells.size) {
            val currentCell = allInputCells[currentCellIndex]

            if (input.length == 1 && input.all { it.isDigit() }) {
                val oldValue = currentCell.value
                currentCell.value = input

                if (input == "." && oldValue != ".") {
                    handleDecimalInput(currentCell)
                } else if (oldValue == "." && input.isEmpty()) {
                    handleDecimalRemoval(currentCell)
                } else if (oldValue == "." && input != ".") {
                    handleDecimalRemoval(currentCell)
                }

                if (currentCellIndex < allInputCells.size - 1) {
                    currentCellIndex++
                    clearOtherFocusStates(currentCellIndex)
                }
            } else if (input.isEmpty() && currentCell.value != "") {

                val oldValue = currentCell.value
                currentCell.value = ""

                if (oldValue == ".") {
                    handleDecimalRemoval(currentCell)
                }
            }
        }
    }

    /**
     * Records the dot's column. A result cell is widened by 20dp, and partial-product cells and
     * carries at or left of that column are moved 20dp to the left to make room.
     */
    private fun handleDecimalInput(cell: InputCellData) {
        decimalPointCol = cell.globalCol

        if (cell.type == "result") {
            cell.cellWidth = 20.dp
        }

        allInputCells.forEach { originCell ->
            if (originCell.type == "process" && originCell.globalCol <= cell.globalCol) {
                originCell.offsetX = -20.dp
            }
        }

        carryCells.forEach { carryCell ->
            if (carryCell.type == "process" && carryCell.betweenCol <= cell.globalCol) {
                carryCell.offsetX = -20.dp
            }
        }
    }

    /**
     * Undoes handleDecimalInput using the recorded column rather than the cell's own column, then
     * marks that no shift is in effect.
     */
    private fun handleDecimalRemoval(cell: InputCellData) {
        if (decimalPointCol < 0) return

        if (cell.type == "result") {
            cell.cellWidth = 0.dp
        }

        allInputCells.forEach { originCell ->
            if (originCell.type == "process" && originCell.globalCol <= decimalPointCol) {
                originCell.offsetX = 0.dp
            }
        }

        carryCells.forEach { carryCell ->
            if (carryCell.type == "process" && carryCell.betweenCol <= decimalPointCol) {
                carryCell.offsetX = 0.dp
            }
        }

        decimalPointCol = -1
    }

    /**
     * After a digit is entered, focus jumps to the carry's target digit. setCurrentCell then
     * clears activeCarryCell, so the next keystroke goes to that digit. If the target index is out
     * of range, the carry simply loses focus. Empty input clears the carry and leaves it focused.
     */
    private fun handleCarryInput(cell: CarryCellData, input: String) {
        if (input.length == 1 && input.all { it.isDigit() }) {
            cell.value = input

            val numInputCells = allInputCells.size
            if (cell.targetInputIndex in 0 until numInputCells) {
                setCurrentCell(cell.targetInputIndex)
            } else {
                cell.isFocused = false
                activeCarryCell = null
            }
        } else if (input.isEmpty()) {
            cell.value = ""
        }
    }

    /**
     * A cell that is not found gives index -1 and does not move focus, and neither does the last
     * cell.
     */
    fun moveToNextFocus(currentCell: InputCellData) {
        val currentIndex = allInputCells.indexOf(currentCell)
        if (currentIndex in 0 until allInputCells.size - 1) {
            currentCellIndex = currentIndex + 1
            clearOtherFocusStates(currentCellIndex)
        }
    }

    /**
     * Backspace works in two steps. A filled cell is cleared in place. An empty cell instead moves
     * focus back one cell, without clearing that cell.
     */
    fun handleBackspace() {
        if (activeCarryCell != null) {
            val cell = activeCarryCell!!
            if (cell.value.isNotEmpty()) cell.value = ""
            return
        }

        if (currentCellIndex < allInputCells.size) {
            val currentCell = allInputCells[currentCellIndex]
            if (currentCell.value.isNotEmpty()) {
                val oldValue = currentCell.value
                currentCell.value = ""

                if (oldValue == ".") handleDecimalRemoval(currentCell)

            } else if (currentCellIndex > 0) {
                currentCellIndex--
                clearOtherFocusStates(currentCellIndex)
            }
        }
    }

    /**
     * Clears entered values, marks and layout shifts, but keeps `rows` and the cell lists, so the
     * same exercise can be retried from cell 0.
     */
    fun reset() {
        allInputCells.forEach {
            it.value = ""
            it.isError = false
            it.isCorrect = false
            it.offsetX = 0.dp
            it.cellWidth = 0.dp
        }
        carryCells.forEach {
            it.value = ""
            it.isFocused = false
            it.offsetX = 0.dp
        }
        resultDecimalCells.forEach {
            it.isActive = false
            it.isError = false
            it.isCorrect = false
        }

        decimalPointCol = -1
        currentCellIndex = 0
        activeCarryCell = null
        selectedDecimalCell = null

        clearOtherFocusStates(0)
    }

    /**
     * Clicking the selected slot again deselects it. Any other slot becomes the only active one.
     */
    fun setActiveDecimalCell(cell: DecimalCellData) {
        if (selectedDecimalCell == cell) {
            selectedDecimalCell = null
            resultDecimalCells.forEach {
                it.isActive = false
                it.isCorrect = false
            }
        } else {
            selectedDecimalCell = cell
            resultDecimalCells.forEach {
                it.isActive = (it == cell)
                it.isCorrect = false
            }
        }

        // Any change of selection clears earlier error marks on the slots.
        resultDecimalCells.forEach { it.isError = false }
    }

    /**
     * Marks every input cell right or wrong by exact string match. Carry values are not checked.
     * The decimal slot is checked only for decimal exercises.
     */
    fun validate(): Boolean {
        var allValid = true

        allInputCells.forEach { cell ->
            val isValid = cell.value == cell.correctValue
            cell.isCorrect = isValid
            cell.isError = !isValid
            if (!isValid) allValid = false
        }

        val correctIndex = correctDecimalIndex
        if (correctIndex != null) {
            resultDecimalCells.forEach {
                it.isError = false
                it.isCorrect = false
            }

            val selectedIndex = selectedDecimalCell?.digitIndex

            // When no slot is selected, selectedIndex is null and never equals the computed index.
            // That case is handled as a wrong choice.
            if (selectedIndex == correctIndex) {
                val correctCell = resultDecimalCells.find { it.digitIndex == correctIndex }
                correctCell?.isCorrect = true
            } else {
                val correctCell = resultDecimalCells.find { it.digitIndex == correctIndex }
                // Highlights the slot where the point belongs, as well as the wrongly chosen slot
                // if there is one.
                correctCell?.isError = true

                if (selectedIndex != null) {
                    val selectedCell = resultDecimalCells.find { it.digitIndex == selectedIndex }
                    selectedCell?.isError = true
                }
                allValid = false
            }
        }

        return allValid
    }
}
