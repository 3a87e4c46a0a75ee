/*
 * Renders an interactive column-form arithmetic layout driven by a VerticalMathEngine, drawing its
 * rows, input cells, carry cells and decimal cells and calling its selection and input methods.
 * VerticalMathV2 sizes cells from the available width and height, then walks state.rows and hands
 * each row type to CarryRow, QuestionRow, MathRow or ResultRowWithDecimal, which draw StaticCell,
 * InputCell, CarryInputCell and ResultDecimalCell. Taps flow back up as callbacks that select a
 * cell in the engine. Digits arrive either through an off-screen text field fed by the system
 * keyboard or through CustomKeyboardEvent values, and both paths end in inputDigit or
 * deleteBackward. When the joined result text or the active decimal position changes, the caller
 * gets the current answer and, once every result cell is filled, the outcome of checkCells.
 */
package com.drarevik.pratices.ui.practice.math

import android.annotation.SuppressLint
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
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
import androidx.compose.ui.unit.sp
import com.tortetra.common.util.Logger
import com.tortetra.zalretia.components.KeyboardInputMode
import com.tortetra.ui.theme.PageBackground
import kotlinx.coroutines.launch

/**
 * Draws one carry slot at cellSize. Its fill changes once it holds text, its border changes when
 * highlighted, and a blinking bar acts as a caret. Taps call onCellClick with no ripple because
 * indication is null.
 */
@Composable
fun CarryInputCell(
    cell: CarryCellData,
    cellSize: Dp,
    onCellClick: () -> Unit
) {
    // The caret alpha runs from 1 to 0 over 530 ms and back again without end, so one blink cycle
    // is 1060 ms. The transition runs whether or not the bar is drawn.
    val inf = rememberInfiniteTransition(label = "carryCursor")
    val cursorAlpha by inf.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(530),
            repeatMode = RepeatMode.Reverse
        ),
        label = "carryCursorAlpha"
    )

    val bgColor = if (cell.text.isNotEmpty()) Color(0xFFBBDEFB) else Color(0xFFE0E0E0)
    val strokeColor = if (cell.highlighted) Color(0xFF2196F3) else Color(0xFFCCCCCC)
    val shape = RoundedCornerShape(8.dp)

    Box(
        modifier = Modifier
            .size(cellSize)
            .background(bgColor, shape)
            .border(1.dp, strokeColor, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                onCellClick()
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = cell.text,
            style = TextStyle(color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        )
        // The caret shows only in an empty highlighted cell, so a filled cell shows its digit
        // instead of a bar.
        if (cell.highlighted && cell.text.isEmpty()) {
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp)
                    .background(Color(0xFF2196F3).copy(alpha = cursorAlpha))
            )
        }
    }
}

/**
 * Lays carry cells on a strip as wide as the digit grid and places each one by absolute offset
 * rather than in a Row, so a carry can sit over the gap between two columns.
 */
@Composable
fun CarryRow(
    data: CarryRowData,
    cellSize: Dp,
    columnCount: Int,
    cellGap: Dp,
    onCellClicked: (CarryCellData) -> Unit,
    carryFixed: Dp = 14.dp
) {
    // Mirrors the start padding MathRow adds. Each align target with positive height adds cellSize
    // minus that height, so with cellSize 40dp and one target of height 30dp the carries move
    // right by 10dp.
    val offsetCorrection = data.alignTargets.fold(0.dp) { sum, cell -> sum + if (cell.height > 0.dp) cellSize - cell.height else 0.dp }
    // Grid width is n cells plus n-1 gaps; 5 columns of 40dp with 20dp gaps give 200 + 80 = 280dp,
    // the same formula every row uses.
    val totalW = cellSize * columnCount + cellGap * (columnCount - 1)
    val pitch = cellSize + cellGap
    Box(
        modifier = Modifier
            .width(totalW)
            .height(carryFixed)
    ) {
        data.cellItems.forEach { cell ->
            val xOffset = pitch * cell.betweenCol - cellGap / 2 - carryFixed / 2 + offsetCorrection + cell.width
            Box(
                modifier = Modifier
                    .offset(x = xOffset)
            ) {
                CarryInputCell(
                    cell = cell,
                    cellSize = carryFixed,
                    onCellClick = { onCellClicked(cell) }
                )
            }
        }
    }
}

/**
 * 输入格子
 */
@Composable
fun InputCell(
    cell: InputCellData,
    cellSize: Dp,
    onCellClick: () -> Unit
) {
    // A positive cell.height replaces the column width for this cell. That is why the row callers
    // add cellSize minus height as start padding to keep later columns aligned.
    val dynamicWidth = if (cell.height > 0.dp) cell.height else cellSize
    val isFocused = cell.isFocused
    val shape = RoundedCornerShape(6.dp)

    val infiniteTransition = rememberInfiniteTransition(label = "cursor")
    val cursorAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(530),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cursorAlpha"
    )

    // cell.width is applied as an offset after sizing. It moves the drawn cell without changing
    // the space the row reserves for it.
    Box(
        modifier = Modifier
            .width(dynamicWidth)
            .height(cellSize)
            .offset(x = cell.width)
            .padding(2.dp)
            .wrapContentSize(Alignment.Center)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ){ onCellClick() },
        contentAlignment = Alignment.Center
    ) {
        // Checked in order, so the error fill wins over answered, and answered wins over focused.
        val cellBgColor = when {
            cell.isError -> Color(0xFFFF5252)  // 红色高亮错误
            cell.isAnswered -> Color(0xFF4CAF50)
            isFocused -> Color(0xFFE3F2FD)
            else -> Color.Transparent
        }

        // The inner box is 4dp narrower so it fits inside the 2dp padding on each side. Its height
        // is a fixed 40dp, whatever cellSize is.
        Box(
            modifier = Modifier
                .width(dynamicWidth - 4.dp)
                .height(40.dp)
                .background(cellBgColor, shape)
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = if (isFocused) Color(0xFF2196F3) else Color(0xFFDDDDDD),
                    shape = shape
                )
        ) {
            val textColor = when {
                cell.isError -> Color.Red
                else -> Color.Black
            }

            Text(
                text = cell.text,
                modifier = Modifier.align(Alignment.Center),
                style = androidx.compose.ui.text.TextStyle(
                    color = textColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            )
            // Same caret rule as the carry cell, with a taller bar to match the 20sp digits.
            if (isFocused && cell.text.isEmpty()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(2.dp)
                        .height(24.dp)
                        .background(Color(0xFF2196F3).copy(alpha = cursorAlpha))
                )
            }
        }
    }
}

/**
 * 算式行
 */
@Composable
fun MathRow(
    rowData: List<Any>,
    cellSize: Dp,
    cellGap: Dp,
    engine: VerticalMathEngine,
    onCellClicked: (Int) -> Unit
) {
    // Only input cells can change width, so only they feed the start padding. Static strings
    // always take a full cellSize.
    val firstInputCells = rowData.filterIsInstance<InputCellData>()
    val offsetCorrection = firstInputCells.fold(0.dp) { sum, cell ->
        sum + if (cell.height > 0.dp) cellSize - cell.height else 0.dp
    }
    val totalW = cellSize * engine.columnCount + cellGap * (engine.columnCount - 1)

    // The row is fixed to the full grid width, so its columns line up with QuestionRow and
    // CarryRow, which use the same formula.
    Row(
        modifier = Modifier
            .width(totalW)
            .height(cellSize)
            .padding(start = offsetCorrection),
        horizontalArrangement = Arrangement.spacedBy(cellGap)
    ) {
        // Items that are neither String nor InputCellData match no branch, draw nothing and take
        // no slot.
        rowData.forEach { item ->
            when (item) {
                is String -> {
                    StaticCell(item, cellSize)
                }
                is InputCellData -> {
                    // The click reports the cell's position in engine.inputCells because the
                    // engine selects input cells by flat index. indexOf matches by equality and
                    // returns -1 when the cell is not in the list.
                    val flatIndex = engine.inputCells.indexOf(item)
                    InputCell(
                        item, cellSize,
                        onCellClick = { onCellClicked(flatIndex) }
                    )
                }
            }
        }
    }
}

/**
 * 题目行
 */
@Composable
fun QuestionRow(
    data: QuestionRowData,
    cellSize: Dp,
    cellGap: Dp,
    columnCount: Int
) {
    // Digits go in an ordinary spaced Row. Decimal points are overlaid in the same Box by offset,
    // so they take no column of their own.
    val totalW = cellSize * columnCount + cellGap * (columnCount - 1)
    val pitch = cellSize + cellGap
    Box(
        modifier = Modifier
            .width(totalW)
            .height(cellSize)
    ) {
        // 数字行
        Row(
            modifier = Modifier.width(totalW).height(cellSize),
            horizontalArrangement = Arrangement.spacedBy(cellGap, Alignment.Start)
        ) {
            // Question cells get no start padding, so each question column is assumed to be a full
            // cellSize wide.
            data.cells.forEach { StaticCell(it, cellSize) }
        }
        // 小数点
        data.dotIndices.forEach { dotIdx ->
            val xOffset = pitch * dotIdx - cellGap / 2 - 4.dp
            // The dot sits 4dp left of the midpoint of the gap before column dotIdx. With cellSize
            // 40dp and gap 20dp, dotIdx 3 gives 180 - 10 - 4 = 166dp.
            Box(
                modifier = Modifier
                    .offset(x = xOffset)
                    .height(cellSize)
                    .wrapContentSize(Alignment.CenterStart)
            ) {
                Text(".", style = TextStyle(color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}

/**
 * 结果行中的小数点格子 - 黑色小圆点（未选中时为浅灰色）
 */
@Composable
fun ResultDecimalCell(
    cell: DecimalCellData,
    cellSize: Dp,
    onCellClick: () -> Unit
) {
    // The dot colour depends only on isCorrect, while the fill and border depend on isError and
    // isFocused. A focused cell that is not correct therefore shows a pale dot on the focused
    // fill.
    val dotColor = when {
        cell.isCorrect -> Color.Black
        else -> Color(0xFFBDBDBD)
    }
    // 小数点背景色：错误=红色、选中=绿色、其他=页面底色
    val bgColor = when {
        cell.isError -> Color(0xFFFF5252)
        cell.isFocused -> Color(0xFF4CAF50)
        else -> PageBackground
    }

    val borderColor = when {
        cell.isError -> Color(0xFFFF5252)
        cell.isFocused -> Color(0xFF4CAF50)
        else -> Color(0xFFDDDDDD)  // 默认灰色边框
    }
    val shape = RoundedCornerShape(4.dp)

    Box(
        modifier = Modifier
            .size(cellSize)
            .background(bgColor, shape)
            .border(1.dp, borderColor, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onCellClick() },
        contentAlignment = Alignment.Center
    ) {
        // 绘制实心小圆点
        Canvas(modifier = Modifier.matchParentSize()) {
            // This value is passed as the radius. In a 20dp cell the radius is 20 × 0.132 =
            // 2.64dp, so the dot is about 5.3dp across.
            val dotSize = size.minDimension * 0.132f // 调整小圆点大小
            drawCircle(
                color = dotColor,
                radius = dotSize,
                center = center
            )
        }
    }
}

/**
 * 算式行 + 小数点（结果行专用）- 在整数格中间插入固定宽度的小数点格子
 */
@Composable
fun ResultRowWithDecimal(
    rowData: List<Any>,
    cellSize: Dp,
    cellGap: Dp,
    engine: VerticalMathEngine,
    decimalCells: List<DecimalCellData>,
    decimalCellSize: Dp,
    onCellClicked: (Int) -> Unit,
    onDecimalClicked: (DecimalCellData) -> Unit
) {
    // Same start-padding correction as MathRow. It is reused below so the decimal cells shift
    // together with the digit cells.
    val firstInputCells = rowData.filterIsInstance<InputCellData>()
    val offsetCorrection = firstInputCells.fold(0.dp) { sum, cell ->
        sum + if (cell.height > 0.dp) cellSize - cell.height else 0.dp
    }
    val intPartW = cellSize * engine.columnCount + cellGap * (engine.columnCount - 1)
    val pitch = cellSize + cellGap

    // Decimal cells are overlaid on the digit row inside one Box rather than added as Row
    // children, so the integer columns keep the same positions as in the rows above.
    Box(
        modifier = Modifier.width(intPartW).height(cellSize)
    ) {
        // 原始行（整数部分）
        Row(
            modifier = Modifier
                .width(intPartW)
                .height(cellSize)
                .padding(start = offsetCorrection),
            horizontalArrangement = Arrangement.spacedBy(cellGap)
        ) {
            rowData.forEach { item ->
                when (item) {
                    is String -> StaticCell(item, cellSize)
                    is InputCellData -> {
                        // Flat index lookup, as in MathRow.
                        val flatIndex = engine.inputCells.indexOf(item)
                        InputCell(item, cellSize, onCellClick = { onCellClicked(flatIndex) })
                    }
                }
            }
        }

        // 小数点格子
        decimalCells.forEach { dc ->
            val xOffset = pitch * dc.column - cellGap / 2 - decimalCellSize / 2 + offsetCorrection
            // Each decimal cell is pinned to the bottom and centred on the gap before column
            // dc.column. With cellSize 40dp, gap 20dp, decimal size 20dp and column 2, its start
            // is 120 - 10 - 10 = 100dp plus the correction.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = xOffset)
            ) {
                ResultDecimalCell(dc, decimalCellSize, onCellClick = { onDecimalClicked(dc) })
            }
        }
    }
}

/**
 * 静态格子（显示固定数字或符号）
 */
@Composable
fun StaticCell(text: String, cellSize: Dp) {
    // An empty string still draws a full-size blank box, so it holds its column in the grid.
    Box(
        modifier = Modifier.size(cellSize).background(PageBackground).wrapContentSize(Alignment.Center),
        contentAlignment = Alignment.Center
    ) {
        if (text.isNotEmpty()) {
            Text(text, style = TextStyle(color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold))
        }
    }
}

/**
 * Owns the keyboard wiring and cell sizing and passes every edit to the engine. While isLocked is
 * true, no tap, key or text change reaches the engine.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun VerticalMathV2(
    state: VerticalMathEngine,
    minCellSize: Dp = 30.dp,
    maxCellSize: Dp = 50.dp,
    onSubmit: ((String, Boolean) -> Unit)? = null,
    onInput: ((String) -> Unit)? = null,
    isLocked: Boolean = false,
    keyboardInputMode: KeyboardInputMode = KeyboardInputMode.System,
    customKeyboardEvent: CustomKeyboardEvent? = null
) {
    val hiddenFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The field always holds one placeholder character with the caret after it. This gives
    // backspace something to delete, and the resulting empty text is read as a delete by
    // onTextChanged.
    var textFieldValue by remember {
        mutableStateOf(TextFieldValue("x", selection = TextRange(1)))
    }

    // Only System mode composes the hidden text field. Custom mode receives input through
    // customKeyboardEvent instead.
    val useSystemKeyboard = keyboardInputMode == KeyboardInputMode.System

    // 当键盘模式变化时，自动设置Focus状态
    LaunchedEffect(keyboardInputMode) {
        // Effects run after composition, so in System mode the hidden field carrying
        // hiddenFocusRequester is already in the tree when focus is requested.
        if (useSystemKeyboard) {
            hiddenFocusRequester.requestFocus()
            keyboardController?.show()
        } else {
            // 切换到自定义键盘时隐藏系统键盘
            keyboardController?.hide()
        }
    }

    /* -------------------------------------------------
     *  外部事件监听
     *  系统键盘 → 靠 onValueChange
     *  自定义键盘 → 靠 customKeyboardEvent
     * ------------------------------------------------- */
    LaunchedEffect(customKeyboardEvent) {
        // This effect reruns only when the event changes. An event equal to the previous one does
        // not run again. Changing the lock or the mode while an event is still held does not apply
        // that event again.
        if (!isLocked && keyboardInputMode == KeyboardInputMode.Custom) {
            // Only a one-character digit string is accepted here. "12" or a letter is dropped,
            // whereas the system path keeps the last digit of what was typed.
            when (val evt = customKeyboardEvent) {
                is CustomKeyboardEvent.Input -> {
                    val text = evt.inputValue
                    if (text.length == 1 && text.all { it.isDigit() }) state.inputDigit(text)
                }
                is CustomKeyboardEvent.Backspace -> state.deleteBackward()
                null -> {}
            }
        }
    }

    /* -------------------------------------------------
     *  引擎 selectCell → 顺带 requestFocus + show 键盘
     *  （只有系统模式才真正弹键盘）
     * ------------------------------------------------- */
    val onCellIndexChanged: (Int) -> Unit = { flatIndex ->
        if (!isLocked) {
            // The engine updates its own selection first. Focus and the keyboard are then
            // requested again, so tapping a cell reopens a system keyboard the user has dismissed.
            state.selectCell(flatIndex)
            if (useSystemKeyboard) {
                hiddenFocusRequester.requestFocus()
                keyboardController?.show()
            }
        }
    }
    val onCarryCellChanged: (CarryCellData) -> Unit = {
        if (!isLocked) {
            state.selectCarryCell(it)
            if (useSystemKeyboard) {
                hiddenFocusRequester.requestFocus()
                keyboardController?.show()
            }
        }
    }
    // Unlike the other two handlers, this one does not request focus or show the keyboard.
    val onDecimalCellChanged: (DecimalCellData) -> Unit = {
        if (!isLocked) {
            state.selectDecimalCell(it)
        }
    }
    /* -------------------------------------------------
     *  onValueChange 输入逻辑（输入框始终保留一个 "x" 占位，
     *  删除占位即视为退格）
     * ------------------------------------------------- */
    val onTextChanged: (TextFieldValue) -> Unit = { newValue ->
        if (!isLocked) {
            val text = newValue.text
            when {
                // Empty text means the placeholder was deleted. One delete goes to the engine, and
                // then the placeholder is restored.
                text.isEmpty() -> { state.deleteBackward(); textFieldValue = TextFieldValue("x", TextRange(1)) }
                text == "x" -> { /* 占位不动 */ }
                else -> {
                    // Any other text is the placeholder plus typed input, and only its last digit
                    // counts. "x57" enters 7 and "xa" enters nothing, but both reset the field.
                    val pureDigits = text.filter { it.isDigit() }
                    pureDigits.lastOrNull()?.let { digit -> state.inputDigit(digit.toString()) }
                    textFieldValue = TextFieldValue("x", TextRange(1)) // 永远回到 x 占位
                }
            }
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // The hidden field is 1dp wide and pushed 100dp to the left, out of view. It stays
        // focusable so the system keyboard has a target.
        if (useSystemKeyboard) {
            // 屏幕外的隐藏输入框，只用于接收系统键盘输入
            BasicTextField(
                value = textFieldValue,
                onValueChange = onTextChanged,
                modifier = Modifier
                    .focusRequester(hiddenFocusRequester)
                    .size(1.dp)
                    .offset(x = (-100).dp),
                enabled = !isLocked,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.None
                )
            )
        }

        /* -------------------------------------------------
         *  数字格子排版：按可用宽高计算格子尺寸与间距
         * ------------------------------------------------- */
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 固定尺寸参数（基础尺寸）
            val fixedCellSize = 20.dp
            val fixedCellGap = 4.dp
            // maxCellGap is 4 × 2 + 20 = 28dp. With the default maxCellSize of 50dp, gapRatio is
            // 28 / 50 = 0.56, inside the 0.3..0.9 clamp.
            val maxCellGap = fixedCellGap * 2 + fixedCellSize
            // 间距与格子的比例
            val gapRatio = (maxCellGap / maxCellSize).coerceIn(0.3f, 0.9f)
            val carrySpacing = 0.dp
            val dividerSpacing = 4.dp
            val dividerThickness = 2.dp

            // The 32dp matches the 16dp padding on each side of the Column below.
            val availableWidth = maxWidth - 32.dp
            val columns = state.columnCount

            // 先按宽度平均分配，再迭代扣除间距重新计算格子尺寸
            var actualCellSize = (availableWidth / columns).coerceIn(minCellSize, maxCellSize)
            // The gap depends on cell size and the cell size on the gap, so three passes let them
            // settle. For 360dp and 5 columns the start is 72dp, clamped to 50; one pass gives gap
            // 28 and cells of (360 - 112) / 5 = 49.6dp. The gap clamp floor is fixedCellSize, so
            // the gap is never under 20dp. With 8 columns in 300dp the min clamp holds the cells
            // at 30dp, and the grid is 30 × 8 + 20 × 7 = 380dp.
            for (i in 0..2) {
                val gap = (actualCellSize * gapRatio).coerceIn(fixedCellSize, maxCellGap)
                actualCellSize = ((availableWidth - gap * (columns - 1)) / columns).coerceIn(minCellSize, maxCellSize)
            }

            // 垂直统筹：按内容行数限制格子尺寸
            val rows = state.rows
            // Question rows count as full-height rows along with Cells rows. Carry and divider
            // rows have fixed heights that are summed separately.
            val cellRowCount = rows.count { it is VerticalMathRow.Cells || it is VerticalMathRow.Question }
            val carryCount = rows.count { it is VerticalMathRow.Carry }
            val dividerCount = rows.count { it is VerticalMathRow.Divider }
            // With carrySpacing 0, each carry row costs 20dp and each divider 2 + 8 = 10dp. Two
            // carries and one divider reserve 50dp.
            val totalFixedHeight = (carrySpacing * 2 + fixedCellSize) * carryCount +
                (dividerThickness + dividerSpacing * 2) * dividerCount
            // Under a parent with unbounded height, maxHeight is infinite and the cell size comes
            // from width alone.
            val heightBounded = maxHeight != Dp.Infinity
            val availableHeight = if (heightBounded) maxHeight - 32.dp else Dp.Infinity

            // With maxHeight 400dp, 368dp remain; minus 50dp of fixed rows over 3 cell rows gives
            // 106dp, clamped to 50dp, so width decides.
            val heightCellSize = if (heightBounded && cellRowCount > 0) {
                ((availableHeight - totalFixedHeight) / cellRowCount).coerceIn(minCellSize, maxCellSize)
            } else {
                actualCellSize
            }

            // The smaller of the width-based and height-based sizes wins. The gap is then
            // recomputed from it with the same ratio and clamp.
            val effectiveCellSize = minOf(actualCellSize, heightCellSize)
            val effectiveCellGap = (effectiveCellSize * gapRatio).coerceIn(fixedCellSize, maxCellGap)

            // Matches the grid width each row computes, so dividers span exactly the columns.
            val totalWidth = effectiveCellSize * columns + effectiveCellGap * (columns - 1)
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                state.rows.forEach { row ->
                    when (row) {
                        is VerticalMathRow.Divider -> {
                            Spacer(modifier = Modifier.height(dividerSpacing))
                            Box(
                                modifier = Modifier
                                    .width(totalWidth)
                                    .height(dividerThickness)
                                    .background(Color.Black)
                            )
                            Spacer(modifier = Modifier.height(dividerSpacing))
                        }

                        is VerticalMathRow.Carry -> {
                            Spacer(modifier = Modifier.height(carrySpacing))
                            CarryRow(
                                data = row.data,
                                cellSize = effectiveCellSize,
                                columnCount = columns,
                                cellGap = effectiveCellGap,
                                onCellClicked = onCarryCellChanged,
                                carryFixed = fixedCellSize
                            )
                            Spacer(modifier = Modifier.height(carrySpacing))
                        }

                        is VerticalMathRow.Question -> {
                            QuestionRow(row.data, effectiveCellSize, effectiveCellGap, columns)
                        }

                        is VerticalMathRow.Cells -> {
                            // A Cells row uses the decimal layout only when it holds a result
                            // input cell and the engine has decimal cells. Every decimal cell is
                            // drawn on each such row.
                            val isResultRowWithDecimal =
                                row.items.any { it is InputCellData && it.cellType == "result" } && state.decimalCells.isNotEmpty()

                            if (isResultRowWithDecimal) {
                                ResultRowWithDecimal(
                                    rowData = row.items,
                                    cellSize = effectiveCellSize,
                                    cellGap = effectiveCellGap,
                                    engine = state,
                                    decimalCells = state.decimalCells,
                                    decimalCellSize = fixedCellSize,
                                    onCellClicked = onCellIndexChanged,
                                    onDecimalClicked = onDecimalCellChanged
                                )
                            } else {
                                MathRow(
                                    rowData = row.items,
                                    cellSize = effectiveCellSize,
                                    cellGap = effectiveCellGap,
                                    engine = state,
                                    onCellClicked = onCellIndexChanged
                                )
                            }
                        }
                    }
                }
            }
            // The key joins the result digits with the active decimal's digitPosition, or -1 when
            // there is none. Digits 9, 8, 9 with the decimal at 2 give "989|2", and any new key
            // restarts the effect.
            val answerText = state.inputCells.filter { it.cellType == "result" }.joinToString("") { it.text }
            val answerKey = "$answerText|${state.activeDecimal?.digitPosition ?: -1}"
            LaunchedEffect(answerKey) {
                // 答案或小数点位置变化时通知外部
                val resultCells = state.inputCells.filter { it.cellType == "result" }
                val answer = resultCells.joinToString("") { it.text }
                onInput?.invoke(answer)
                // onSubmit fires only when every result cell has text, and an empty list of result
                // cells never submits. Clearing one digit and typing it again submits again.
                if (resultCells.isNotEmpty() && resultCells.all { it.text.isNotEmpty() }) {
                    onSubmit?.invoke(answer, state.checkCells())
                }
            }
        }
    }
}

/**
 * 竖式乘法 Demo
 */
@Composable
fun VerticalMultiplicationApp() {
    // Demo engine for 9.99 × 99, kept across recompositions by remember.
    val engine = remember { VerticalMathEngine("9.99", "99") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    var message by remember { mutableStateOf("") }
    var showResult by remember { mutableStateOf(false) }
    var allCorrect by remember { mutableStateOf(false) }
    
    // Tapping the page background clears focus, which takes it away from the hidden text field.
    Column(
        modifier = Modifier.fillMaxSize()
            .background(PageBackground)
            .padding(horizontal = 16.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { scope.launch {
                focusManager.clearFocus()
            } },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("竖式乘法练习", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "题目: ${engine.multiplicand} × ${engine.multiplier}",
            style = MaterialTheme.typography.bodyLarge,
            color = Color.Gray
        )
        // The view locks once the check button is pressed, so no edits reach the engine until
        // reset.
        VerticalMathV2(
            state = engine,
            onSubmit = { userResult, isCorrect ->
                message = "用户答案: $userResult (${if (isCorrect) "正确" else "错误"})"
                Logger.error("VerticalMath", message)
            },
            isLocked = showResult
        )
        Spacer(modifier = Modifier.height(30.dp))
        if (message.isNotEmpty()) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This check is separate from onSubmit. It runs even on a partly filled answer, and it
            // turns on the lock.
            Button(onClick = {
                allCorrect = engine.checkCells()
                showResult = true
            }) {
                Text("检查答案")
            }
            // Resets the engine and the screen state, which also unlocks the view.
            Button(onClick = {
                engine.reset()
                message = ""
                showResult = false
                allCorrect = false
            }) {
                Text("重置")
            }
        }
        // The verdict appears only after a check and reflects allCorrect from that press.
        if (showResult) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (allCorrect) "全部正确！太棒了！" else "有错误，请检查红色格子",
                style = MaterialTheme.typography.bodyLarge,
                color = if (allCorrect) Color(0xFF4CAF50) else Color.Red,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
