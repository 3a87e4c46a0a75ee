/*
 * Renders an interactive column-arithmetic grid from a VerticalMathEngine. The top composable
 * measures the space it has, picks one cell size and one gap width, then walks the engine's rows
 * and draws each one as a divider, carry row, question row or cells row. While input is unlocked,
 * taps on input, carry and decimal cells go to the engine's selection methods. Keystrokes arrive
 * through a one-pixel hidden text field or through custom keyboard events and go to the engine's
 * input and backspace handlers. Every row shares one geometry: column i starts at i × (cell size +
 * gap), and carries and decimal points are centred on the gaps. A wrapper screen builds the engine
 * from two operand strings, adds title, messages and Check/Reset buttons, and locks input after a
 * check.
 */
package com.tortetra.zalretia.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Draws one small square carry box. The background uses one colour when value holds any text and
 * another when it is empty, and the border colour marks focus. Taps arrive without a ripple
 * because indication is null.
 */
@Composable
fun CarryInputCell(
    cell: CarryCellData,
    cellSize: Dp,
    onCellClick: () -> Unit
) {
    // The blink animation runs even when no cursor is shown. One tween fades alpha from 1 to 0
    // over 530 ms and Reverse brings it back, so a full blink takes 1060 ms.
    val infiniteTransition = rememberInfiniteTransition(label = "carryCursor")
    val alpha = infiniteTransition.animateFloat(initialValue = 1f, targetValue = 0f, animationSpec = infiniteRepeatable(animation = tween(530), repeatMode = RepeatMode.Reverse), label = "carryCursorAlpha")
    Box(
        modifier = Modifier
            .size(cellSize)
            .background(
                if (cell.value.length > 0) Color(0xFFBBDEFB) else Color(0xFFE0E0E0),
                RoundedCornerShape(8.dp)
            )
            .border(
                width = 1.dp,
                color = if (cell.isFocused) Color(0xFF2196F3) else Color(0xFFCCCCCC),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onCellClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = cell.value,
            style = TextStyle(
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        )
        // The cursor bar appears only on an empty focused cell, so once a digit is typed the text
        // takes its place.
        if (cell.isFocused && cell.value.length == 0) {
            Box(
                modifier = Modifier
                    .size(2.dp, 16.dp)
                    .background(Color(0xFF2196F3).copy(alpha = alpha.value))
            )
        }
    }
}

/**
 * Lays carry cells on a strip as wide as the digit rows below. Each cell is placed by absolute
 * offset rather than by a Row, so it can sit over the gap between two columns.
 */
@Composable
fun CarryRow(
    data: CarryRowData,
    cellSize: Dp,
    columnCount: Int,
    spacing: Dp,
    onCellClicked: (CarryCellData) -> Unit,
    carryCellSize: Dp = 14.dp
) {
    // Each aligned cell with a positive custom width differs from cellSize by cellSize − width.
    // Summing those differences shifts the carries by the same amount the matching digit row is
    // padded. For example, cellSize 40 and one 30 dp cell give a 10 dp shift. Widths of zero or
    // less count as default and add nothing.
    val alignOffset = data.alignToCells.sumOf {
        if (it.cellWidth > 0.dp) (cellSize - it.cellWidth).value.toDouble() else 0.0
    }.toFloat().dp
    // Every row uses this width formula: 4 columns of 40 dp with 20 dp gaps give 4×40 + 3×20 = 220
    // dp.
    val rowWidth = columnCount * cellSize + (columnCount - 1) * spacing
    val columnStep = cellSize + spacing
    Box(
        modifier = Modifier
            .width(rowWidth)
            .height(carryCellSize),
        contentAlignment = Alignment.TopStart
    ) {
        data.cells.forEach { cell ->
            val columnX = cell.betweenCol * columnStep
            // Centres the carry cell on the gap before column betweenCol. With cellSize 40,
            // spacing 20, carry size 20 and betweenCol 1, columnX is 60 and offsetX is 60 − 10 −
            // 10 = 40. The cell then spans 40–60 around the gap centre at 50, before alignOffset
            // and the cell's own offsetX are added.
            val offsetX = columnX - spacing / 2 - carryCellSize / 2 + alignOffset + cell.offsetX
            Box(
                modifier = Modifier.offset(x = offsetX, y = 0.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CarryInputCell(cell = cell, cellSize = carryCellSize, onCellClick = { onCellClicked(cell) })
            }
        }
    }
}

/**
 * Draws one answer slot whose colours show error, correct and focus state. It uses the same kind
 * of blinking cursor as carry cells when it is focused and empty.
 */
@Composable
fun InputCell(
    cell: InputCellData,
    cellSize: Dp,
    onCellClick: () -> Unit
) {
    // A positive cellWidth replaces the default square width; the height always stays cellSize.
    var cellWidth = cellSize
    if (cell.cellWidth > 0.dp) cellWidth = cell.cellWidth
    val focused = cell.isFocused
    val infiniteTransition = rememberInfiniteTransition(label = "cursor")
    val alpha = infiniteTransition.animateFloat(initialValue = 1f, targetValue = 0f, animationSpec = infiniteRepeatable(animation = tween(530), repeatMode = RepeatMode.Reverse), label = "cursorAlpha")
    // offset is applied before padding, so cell.offsetX moves the whole slot, including its tap
    // area.
    Box(
        modifier = Modifier
            .width(cellWidth)
            .height(cellSize)
            .offset(x = cell.offsetX, y = 0.dp)
            .padding(2.dp)
            .wrapContentSize(Alignment.Center)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onCellClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The inner box is 4 dp narrower than the outer one, matching the 2 dp padding on each
        // side. Its height is fixed at 40 dp whatever cellSize is.
        Box(
            modifier = Modifier
                .size(cellWidth - 4.dp, 40.dp)
                .background(
                    when {
                        // Order matters here: error wins over correct, and both win over the focus
                        // tint, so a focused cell still shows its result colour.
                        cell.isError -> Color(0xFFFF5252)
                        cell.isCorrect -> Color(0xFF4CAF50)
                        focused -> Color(0xFFE3F2FD)
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(6.dp)
                )
                .border(
                    width = if (focused) 2.dp else 1.dp,
                    color = if (focused) Color(0xFF2196F3) else Color(0xFFDDDDDD),
                    shape = RoundedCornerShape(6.dp)
                )
        ) {
            Text(
                text = cell.value,
                modifier = Modifier
                    .align(Alignment.Center),
                style = TextStyle(
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center,
                    color = if (cell.isError) Color.Red else Color.Black,
                    fontWeight = FontWeight.Medium
                )
            )
            if (focused && cell.value.length == 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(2.dp, 24.dp)
                        .background(Color(0xFF2196F3).copy(alpha = alpha.value))
                )
            }
        }
    }
}

/**
 * Renders one row of mixed items: String entries become static cells and InputCellData entries
 * become tappable answer slots, while items of any other type are skipped. A tap reports the
 * slot's position in the engine's flat allInputCells list, not its position within this row.
 */
@Composable
fun MathRow(
    rowData: List<Any>,
    cellSize: Dp,
    spacing: Dp,
    engine: VerticalMathEngine,
    onCellClicked: (Int) -> Unit
) {
    // Start padding equal to the total width difference of custom-width cells pushes the row
    // right. This keeps its last columns lined up with rows built only from full-size cells.
    val alignOffset = rowData.filterIsInstance<InputCellData>().sumOf {
        if (it.cellWidth > 0.dp) (cellSize - it.cellWidth).value.toDouble() else 0.0
    }.toFloat().dp
    val rowWidth = engine.maxCols * cellSize + (engine.maxCols - 1) * spacing
    Row(
        modifier = Modifier
            .size(rowWidth, cellSize)
            .padding(start = alignOffset),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top
    ) {
        rowData.forEach { item ->
            when (item) {
                is String -> StaticCell(item, cellSize)
                is InputCellData -> {
                    // indexOf looks up by equality and returns the first matching element's
                    // position. The result is computed during composition and captured by the
                    // click lambda.
                    val index = engine.allInputCells.indexOf(item)
                    InputCell(item, cellSize, onCellClick = { onCellClicked(index) })
                }
            }
        }
    }
}

/**
 * Draws the operand digits as static cells and overlays decimal points as bold dots in the gaps. A
 * Box is used so the dots can overlap the row of digits.
 */
@Composable
fun QuestionRow(
    data: QuestionRowData,
    cellSize: Dp,
    spacing: Dp,
    columnCount: Int
) {
    val rowWidth = columnCount * cellSize + (columnCount - 1) * spacing
    val columnStep = cellSize + spacing
    Box(
        modifier = Modifier.size(rowWidth, cellSize),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.size(rowWidth, cellSize),
            horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.Start),
            verticalAlignment = Alignment.Top
        ) {
            data.columns.forEach { column -> StaticCell(column, cellSize) }
        }
        data.dotPositions.forEach { position ->
            val dotX = position * columnStep - spacing / 2 - 4.dp
            Box(
                modifier = Modifier
                    .offset(x = dotX, y = 0.dp)
                    .height(cellSize)
                    .wrapContentSize(Alignment.CenterStart),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = ".",
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

/**
 * A selectable decimal-point slot for the answer row. Its dot is black when isActive and grey
 * otherwise, and the error and correct states colour both the fill and the border.
 */
@Composable
fun ResultDecimalCell(
    cell: DecimalCellData,
    cellSize: Dp,
    onCellClick: () -> Unit
) {
    val dotColor = if (cell.isActive) Color.Black else Color(0xFFBDBDBD)
    Box(
        modifier = Modifier
            .size(cellSize)
            .background(
                when {
                    cell.isError -> Color(0xFFFF5252)
                    cell.isCorrect -> Color(0xFF4CAF50)
                    else -> Color.White
                },
                RoundedCornerShape(4.dp)
            )
            .border(
                width = 1.dp,
                color = when {
                    cell.isError -> Color(0xFFFF5252)
                    cell.isCorrect -> Color(0xFF4CAF50)
                    else -> Color(0xFFDDDDDD)
                },
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onCellClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // The dot radius scales with the cell size: a 20 dp cell gives 20 × 0.132 = 2.64 dp.
            drawCircle(
                color = dotColor,
                radius = size.minDimension * 0.132f,
                center = center
            )
        }
    }
}

/**
 * Draws the answer row the same way MathRow does, then stacks decimal-point slots over it in the
 * same Box. The slots are bottom-aligned and centred on gaps with the carry-cell formula, but
 * without a per-cell offsetX.
 */
@Composable
fun ResultRowWithDecimal(
    rowData: List<Any>,
    cellSize: Dp,
    spacing: Dp,
    engine: VerticalMathEngine,
    decimalCells: List<DecimalCellData>,
    decimalCellSize: Dp,
    onCellClicked: (Int) -> Unit,
    onDecimalClicked: (DecimalCellData) -> Unit
) {
    val alignOffset = rowData.filterIsInstance<InputCellData>().sumOf {
        if (it.cellWidth > 0.dp) (cellSize - it.cellWidth).value.toDouble() else 0.0
    }.toFloat().dp
    val rowWidth = engine.maxCols * cellSize + (engine.maxCols - 1) * spacing
    val columnStep = cellSize + spacing
    Box(
        modifier = Modifier.size(rowWidth, cellSize),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .size(rowWidth, cellSize)
                .padding(start = alignOffset),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            rowData.forEach { item ->
                when (item) {
                    is String -> StaticCell(item, cellSize)
                    is InputCellData -> {
                        val index = engine.allInputCells.indexOf(item)
                        InputCell(item, cellSize, onCellClick = { onCellClicked(index) })
                    }
                }
            }
        }
        decimalCells.forEach { cell ->
            val columnX = cell.betweenCol * columnStep
            // alignOffset is added so the slots follow the same start padding as the digits in the
            // inner Row. With columnStep 60, spacing 20 and a 20 dp slot, betweenCol 2 gives 120 −
            // 10 − 10 = 100 dp before that shift.
            val offsetX = columnX - spacing / 2 - decimalCellSize / 2 + alignOffset
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = offsetX, y = 0.dp),
                contentAlignment = Alignment.TopStart
            ) {
                ResultDecimalCell(cell = cell, cellSize = decimalCellSize, onCellClick = { onDecimalClicked(cell) })
            }
        }
    }
}

/**
 * A white square of cellSize showing a bold label. An empty string still takes up the square,
 * which keeps later columns aligned.
 */
@Composable
fun StaticCell(text: String, cellSize: Dp) {
    Box(
        modifier = Modifier
            .size(cellSize)
            .background(Color.White)
            .wrapContentSize(Alignment.Center),
        contentAlignment = Alignment.Center
    ) {
        if (text.length > 0) {
            Text(
                text = text,
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Connects the engine to input and layout. It picks a cell size that fits the available width and
 * height, draws the engine's rows in order, and passes taps and keystrokes to the engine only
 * while isLocked is false. The typed result is reported through onInputChange and onResult.
 */
@Composable
fun VerticalMathV2(
    state: VerticalMathEngine,
    cellSize: Dp = 30.dp,
    cellSizeLimit: Dp = 50.dp,
    onResult: ((String, Boolean) -> Unit)? = null,
    onInputChange: ((String) -> Unit)? = null,
    isLocked: Boolean = false,
    keyboardInputMode: KeyboardInputMode = KeyboardInputMode.System,
    customKeyboardEvent: CustomKeyboardEvent? = null
) {
    val hiddenFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The hidden field always holds one sentinel character with the caret after it. A backspace
    // therefore empties it and a typed key normally adds a second character, and onValueChange
    // spots both cases and resets the field.
    var hiddenFieldValue by remember { mutableStateOf(TextFieldValue("x", selection = TextRange(1))) }

    // Derived from keyboardInputMode on each composition, so the effect and the tap handlers below
    // see the current mode.
    val useSystemKeyboard = keyboardInputMode == KeyboardInputMode.System

    // 处理输入模式变化
    LaunchedEffect(keyboardInputMode) {
        // Keyed on the mode, this runs again only when the mode changes. It runs after
        // composition, by which point the hidden field exists in System mode and can take focus.
        if (useSystemKeyboard) {
            // 系统键盘模式下，自动聚焦并显示键盘
            hiddenFocusRequester.requestFocus()
            keyboardController?.show()
        } else {
            // 自定义键盘模式下，隐藏系统键盘
            keyboardController?.hide()
        }
    }

    // 处理自定义键盘事件
    LaunchedEffect(customKeyboardEvent) {
        // Events are ignored while locked or outside Custom mode. The effect is keyed on the event
        // object, so an event equal to the previous one does not run it again. Only
        // single-character digit strings are accepted: "7" passes, while "12" or "." are dropped.
        if (!isLocked && keyboardInputMode == KeyboardInputMode.Custom) {
            when (customKeyboardEvent) {
                is CustomKeyboardEvent.Input -> {
                    val value = customKeyboardEvent.value
                    if (value.length == 1 && value.all { it.isDigit() }) {
                        state.handleHiddenInput(value)
                    }
                }
                is CustomKeyboardEvent.Backspace -> {
                    state.handleBackspace()
                }
                null -> {}
            }
        }
    }

    // Selecting a cell also refocuses the hidden field so typed keys reach it; in Custom mode only
    // the engine's selection changes.
    val onCellSelected = { index: Int ->
        if (!isLocked) {
            state.setCurrentCell(index)
            // 只有在系统键盘模式下才显示键盘
            if (useSystemKeyboard) {
                hiddenFocusRequester.requestFocus()
                keyboardController?.show()
            }
        }
    }

    val onCarrySelected = { cell: CarryCellData ->
        if (!isLocked) {
            state.setCurrentCarryCell(cell)
            // 只有在系统键盘模式下才显示键盘
            if (useSystemKeyboard) {
                hiddenFocusRequester.requestFocus()
                keyboardController?.show()
            }
        }
    }

    // Decimal slots change only the engine's selection and never open the keyboard.
    val onDecimalSelected = { cell: DecimalCellData ->
        if (!isLocked) state.setActiveDecimalCell(cell)
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        if (useSystemKeyboard) {
            // Kept at 1 dp and shifted 100 dp left so it can hold keyboard focus without showing
            // in the layout.
            BasicTextField(
                value = hiddenFieldValue,
                onValueChange = { newValue ->
                    if (!isLocked) {
                        val text = newValue.text
                        // Empty text means the sentinel was deleted, and this is treated as one
                        // backspace.
                        if (text.isEmpty()) {
                            state.handleBackspace()
                            hiddenFieldValue = TextFieldValue("x", selection = TextRange(1))
                        } else if (text != "x") {
                            val newDigits = text.filter { it.isDigit() }
                            newDigits.firstOrNull()?.let { state.handleHiddenInput(it.toString()) }
                            hiddenFieldValue = TextFieldValue("x", selection = TextRange(1))
                        }
                    }
                },
                modifier = Modifier
                    .focusRequester(hiddenFocusRequester)
                    .size(1.dp)
                    .offset(x = (-100).dp, y = 0.dp),
                enabled = !isLocked,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.None
                )
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // carryHeight is the size of carry and decimal slots. maxCarryHeight (20 + 2×4 = 28
            // dp) is the widest any gap between columns may get.
            val carryHeight = 20.dp
            val carryPadding = 4.dp
            val maxCarryHeight = (carryPadding * 2) + carryHeight
            // The ratio comes from the cellSize argument, not the fitted size: the default 30 dp
            // gives 28/30 ≈ 0.93, clamped to 0.9.
            val carryRatio = (maxCarryHeight / cellSize).coerceIn(0.3f, 0.9f)
            val carryAreaPadding = 0.dp
            val dividerPadding = 4.dp
            val dividerHeight = 2.dp
            // 两个尺寸参数可按任意顺序传入
            val lowerCellSize = minOf(cellSize, cellSizeLimit)
            val upperCellSize = maxOf(cellSize, cellSizeLimit)
            // The 32 dp removed here covers the 16 dp padding on each side of the Column below.
            val availableWidth = maxWidth - 32.dp
            // The first guess ignores gaps; each pass then subtracts the gap widths and
            // recomputes. For example, 360 dp after padding, 5 columns and a 30–50 range give 72,
            // clamped to 50. Each gap is then min(max(50 × 0.9, 20), 28) = 28, four gaps take 112,
            // and (360 − 112) / 5 = 49.6. Later passes give the same value, and the count of three
            // passes is fixed.
            var fittedCellSize = (availableWidth / state.maxCols).coerceIn(lowerCellSize, upperCellSize)
            repeat(3) {
                val carryWidth = (fittedCellSize * carryRatio).coerceIn(carryHeight, maxCarryHeight) * (state.maxCols - 1)
                val newSize = (availableWidth - carryWidth) / state.maxCols
                fittedCellSize = newSize.coerceIn(lowerCellSize, upperCellSize)
            }
            val rows = state.rows
            // Only cells and question rows scale with the cell size; carry rows and dividers add
            // fixed heights.
            val sizedRowCount = rows.count { it is VerticalMathRow.Cells || it is VerticalMathRow.Question }
            val carryRowCount = rows.count { it is VerticalMathRow.Carry }
            val dividerCount = rows.count { it is VerticalMathRow.Divider }
            // Each carry row counts carryHeight plus its two spacers, and each divider counts its
            // 2 dp bar plus two 4 dp spacers. For example, 2 carry rows and 1 divider give 40 + 10
            // = 50 dp.
            val fixedHeight = (carryAreaPadding * 2 + carryHeight) * carryRowCount + (dividerHeight + dividerPadding * 2) * dividerCount
            val availableHeight = if (maxHeight != Dp.Infinity) maxHeight - 32.dp else Dp.Infinity
            // With a bounded height, the sized rows share what is left: 400 dp high gives 368 − 50
            // = 318, which over 4 rows is 79.5, clamped to 50. Under an unbounded parent, such as
            // a vertical scroll, only the width fit decides.
            val calculatedCellSize = if (maxHeight != Dp.Infinity && sizedRowCount > 0) {
                val calculatedSize = (availableHeight - fixedHeight) / sizedRowCount
                calculatedSize.coerceIn(lowerCellSize, upperCellSize)
            } else {
                fittedCellSize
            }
            // The smaller of the width fit and the height fit wins, so the grid fits both ways as
            // far as the size range allows; with the figures above, min(49.6, 50) = 49.6.
            val finalCellSize = fittedCellSize.coerceAtMost(calculatedCellSize)
            // The gap width is recomputed from the final cell size with the same clamp: 0.9 × 49.6
            // = 44.64 becomes 28 dp. The total width is then 5 × 49.6 + 4 × 28 = 360 dp, matching
            // the width fitted above.
            val finalCarryWidth = (carryRatio * finalCellSize).coerceIn(carryHeight, maxCarryHeight)
            val totalWidth = finalCellSize * state.maxCols + (state.maxCols - 1) * finalCarryWidth
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                state.rows.forEach { row ->
                    when (row) {
                        is VerticalMathRow.Divider -> {
                            Spacer(modifier = Modifier.height(dividerPadding))
                            // The divider is given the whole grid width so it runs under every
                            // column and gap.
                            Box(
                                modifier = Modifier
                                    .width(totalWidth)
                                    .height(2.dp)
                                    .background(Color.Black)
                            )
                            Spacer(modifier = Modifier.height(dividerPadding))
                        }

                        is VerticalMathRow.Carry -> {
                            Spacer(modifier = Modifier.height(carryAreaPadding))
                            CarryRow(
                                data = row.data,
                                cellSize = finalCellSize,
                                columnCount = state.maxCols,
                                spacing = finalCarryWidth,
                                onCellClicked = onCarrySelected,
                                carryCellSize = carryHeight
                            )
                            Spacer(modifier = Modifier.height(carryAreaPadding))
                        }

                        is VerticalMathRow.Question -> {
                            QuestionRow(
                                data = row.data,
                                cellSize = finalCellSize,
                                spacing = finalCarryWidth,
                                columnCount = state.maxCols
                            )
                        }

                        is VerticalMathRow.Cells -> {
                            // A cells row holding any input of type "result" counts as the answer
                            // row. Decimal slots are drawn on it only when the engine has some.
                            val hasResult = row.items.any { (it as? InputCellData)?.type == "result" }
                            if (hasResult && state.resultDecimalCells.isNotEmpty()) {
                                ResultRowWithDecimal(
                                    rowData = row.items,
                                    cellSize = finalCellSize,
                                    spacing = finalCarryWidth,
                                    engine = state,
                                    decimalCells = state.resultDecimalCells,
                                    decimalCellSize = carryHeight,
                                    onCellClicked = onCellSelected,
                                    onDecimalClicked = onDecimalSelected
                                )
                            } else {
                                MathRow(
                                    rowData = row.items,
                                    cellSize = finalCellSize,
                                    spacing = finalCarryWidth,
                                    engine = state,
                                    onCellClicked = onCellSelected
                                )
                            }
                        }
                    }
                }
            }
            // 结果格输入或小数点位置变化时通知外部
            val resultInputKey = state.allInputCells
                .filter { it.type == "result" }
                .joinToString("") { it.value } + "|" + (state.selectedDecimalCell?.digitIndex ?: -1)
            // The key joins every result value and the selected decimal index, which is −1 when
            // none is selected. For example, values 1, 2 and empty with the decimal at 2 give
            // "12|2"; the separator keeps the index apart from the digits. Any change to the key
            // starts the effect again after composition.
            LaunchedEffect(resultInputKey) {
                val resultCells = state.allInputCells.filter { it.type == "result" }
                val userResult = resultCells.joinToString("") { it.value }
                onInputChange?.invoke(userResult)
                // onInputChange fires on every change, but onResult fires only when at least one
                // result cell exists and none is empty, so a partial answer is never validated.
                if (resultCells.isNotEmpty() && resultCells.all { it.value.isNotEmpty() }) {
                    onResult?.invoke(userResult, state.validate())
                }
            }
        }
    }
}

/**
 * Demo entry point with fixed operands and every other option left at its default.
 */
@Composable
fun VerticalMultiplicationApp() {
    VerticalMultiplicationView(multiplicand = "9.99", multiplier = "99")
}

/**
 * Screen wrapper that builds an engine from the two operand strings, shows optional title and
 * question text, and embeds VerticalMathV2 with Check and Reset buttons plus feedback text. There
 * are two feedback paths. onResult sets the message as soon as every result cell is filled. The
 * Check button sets the submitted flag, which locks input.
 */
@Composable
fun VerticalMultiplicationView(
    multiplicand: String,
    multiplier: String,
    modifier: Modifier = Modifier.fillMaxSize(),
    cellSize: Dp = 30.dp,
    cellSizeLimit: Dp = 50.dp,
    horizontalPadding: Dp = 16.dp,
    backgroundColor: Color = Color.White,
    showTitle: Boolean = true,
    title: String = "竖式乘法练习",
    showQuestion: Boolean = true,
    showButtons: Boolean = true,
    showMessage: Boolean = true,
    onInputChange: ((String) -> Unit)? = null,
    onResult: ((String, Boolean) -> Unit)? = null,
    onValidate: ((Boolean) -> Unit)? = null
) {
    // Keyed on both operands, so changing either one builds a new engine. The states below use the
    // same keys, so the submitted flag, message and correctness reset along with it.
    val engine = remember(multiplicand, multiplier) {
        VerticalMathEngine(multiplicand, multiplier)
    }
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val isSubmitted = remember(multiplicand, multiplier) { mutableStateOf(false) }
    val validationMessage = remember(multiplicand, multiplier) { mutableStateOf("") }
    val isCorrect = remember(multiplicand, multiplier) { mutableStateOf(false) }
    // Tapping any empty part of the screen clears focus, which can dismiss the keyboard;
    // indication is null so no ripple shows.
    Column(
        modifier = modifier
            .background(backgroundColor)
            .padding(horizontal = horizontalPadding)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { coroutineScope.launch { focusManager.clearFocus() } }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showTitle) {
            Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(16.dp))
        }
        if (showQuestion) {
            Text(
                text = "题目: " + engine.multiplicand + " × " + engine.multiplier,
                color = Color.Gray,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // Once checked, the grid stays locked until Reset clears isSubmitted.
        val disableInput = isSubmitted.value
        VerticalMathV2(
            state = engine,
            cellSize = cellSize,
            cellSizeLimit = cellSizeLimit,
            onResult = { userResult, correct ->
                validationMessage.value = "用户答案: $userResult (${if (correct) "正确" else "错误"})"
                onResult?.invoke(userResult, correct)
            },
            onInputChange = onInputChange,
            isLocked = disableInput
        )
        // The 30 dp gap is added only when a message, the buttons or the result text will follow
        // it.
        if (showButtons || (showMessage && validationMessage.value.length > 0) || isSubmitted.value) {
            Spacer(modifier = Modifier.height(30.dp))
        }
        // 显示验证消息
        if (showMessage && validationMessage.value.length > 0) {
            Text(
                text = validationMessage.value,
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )
            if (showButtons || isSubmitted.value) {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // 显示按钮
        if (showButtons) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Check calls the engine's validate, stores the outcome and reports it through
                // onValidate. It leaves the validation message alone, since that message is set
                // only by onResult.
                Button(onClick = {
                    isCorrect.value = engine.validate()
                    isSubmitted.value = true
                    onValidate?.invoke(isCorrect.value)
                }) {
                    Text("检查")
                }
                // Reset calls the engine's reset and clears all three flags, which unlocks input.
                Button(onClick = {
                    engine.reset()
                    isSubmitted.value = false
                    validationMessage.value = ""
                    isCorrect.value = false
                }) {
                    Text("重置")
                }
            }
        }
        // 显示提交结果
        if (isSubmitted.value) {
            Spacer(modifier = Modifier.height(16.dp))
            // This text reflects the last Check only and disappears after Reset.
            Text(
                text = if (isCorrect.value) "全部正确！太棒了！" else "有错误，请检查红色格子",
                color = if (isCorrect.value) Color(0xFF4CAF50) else Color.Red,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
