/*
 * Draws a set of tappable choice tiles and keeps track of which one is selected. EngChooseWidget
 * lays the items out in a FlowRow and draws each one with ChooseItemView. Every tap goes through
 * onChooseItemClicked, which writes the chosen text into one shared string state. All tiles
 * compare that state against their own text to pick their colours. Once isAnswerVisible is true,
 * selection is frozen and the tiles switch to correct and wrong colouring instead.
 */
package com.drarevik.pratices.ui.practice.english.views.englishchoosewidget

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.SpeakerView
import com.tortetra.ui.theme.ChooseItemBackground
import com.tortetra.ui.theme.CorrectItemBackground
import com.tortetra.ui.theme.CorrectItemBorder
import com.tortetra.ui.theme.WrongItemBackground
import com.tortetra.ui.theme.WrongItemBorder
import com.tortetra.ui.theme.customTextStyle

/**
 * Builds a tile from two stacked layers: a base filled with the border colour, and a face Row that
 * slides down onto that base while the tile is pressed.
 */
@Composable
fun ChooseItemView(
    modifier: Modifier = Modifier,
    item: ChooseItemBean,
    selectedContent: MutableState<String>,
    size: Int = 57,
    cornerRadius: Int = 8,
    highlightHeight: Int = 5,
    defaultBackground: Color = ChooseItemBackground,
    defaultBorder: Color = Color(0xFFE5E5E5),
    selectedBackground: Color = Color(0xFFE9E7FF),
    selectedBorder: Color = Color(0xFFD3D0F8),
    textStyle: TextStyle = customTextStyle(
        color = Color(0xFF4C4C4C),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    ),
    textMode: Int = 1,
    singleLine: Boolean = false,
    selectedText: MutableState<String>? = null,
    isCorrect: MutableState<Boolean>? = null,
    isAnswerVisible: MutableState<Boolean> = mutableStateOf(
        false
    ),
    onChoose: () -> Unit
) {
    val isPress = remember { mutableStateOf(false) }
    // This starts at 0, so the first tap always passes the 800 ms check. It is remembered, so the
    // debounce survives recomposition.
    val lastClickTime = remember { mutableLongStateOf(0L) }
    // True only when isCorrect is true and the shared selected text equals this item's text. The
    // keys rebuild the state whenever any of those inputs change. The result is handed to
    // SpeakerView as isPlaying.
    val highlight = remember(isCorrect?.value, selectedText?.value, item.text) {
        mutableStateOf(isCorrect?.value == true && selectedText?.value == item.text)
    }


    // Animates the face's top offset between 0 and highlightHeight dp over 200 ms, following
    // isPress.
    val translationY = animateDpAsState(
        targetValue = isPress.value.let { pressed ->
            if (pressed) highlightHeight.dp else 0.dp
        },
        animationSpec = tween(durationMillis = 200), label = ""
    )

    // While answers are shown, item.isAnswer takes priority over selection, so a selected correct
    // item gets CorrectItemBackground. Only a selected item that is not the answer gets
    // WrongItemBackground. Before the reveal, the only choice is selected versus default.
    val targetBackground = if (isAnswerVisible.value) {
        when {
            item.isAnswer -> CorrectItemBackground
            selectedContent.value == item.text -> WrongItemBackground
            else -> defaultBackground
        }
    } else {
        if (selectedContent.value == item.text) selectedBackground else defaultBackground
    }

    // The border uses the same order of cases as the background above.
    val targetBorder = if (isAnswerVisible.value) {
        when {
            item.isAnswer -> CorrectItemBorder
            selectedContent.value == item.text -> WrongItemBorder
            else -> defaultBorder
        }
    } else {
        if (selectedContent.value == item.text) selectedBorder else defaultBorder
    }

    // This one animated colour feeds both the face outline and the base layer, so the two always
    // change together.
    val borderColor = animateColorAsState(
        targetValue = targetBorder,
        animationSpec = tween(durationMillis = 200), label = ""
    )

    val backgroundColor = animateColorAsState(
        targetValue = targetBackground,
        animationSpec = tween(durationMillis = 200), label = ""
    )


    // The Box is size dp tall and holds both layers stacked in the same space.
    Box(modifier = modifier
        .height(size.dp)
        .pointerInput(Unit) {
            // The onPress handler sets isPress for the whole time the finger is down. The onTap
            // handler fires the choice only for a completed tap.
            detectTapGestures(
                onPress = {
                    isPress.value = true

                    try {
                        // The finally block clears isPress whether the gesture is released,
                        // cancelled or its coroutine is cancelled. Without it, the face could stay
                        // pushed down.
                        tryAwaitRelease()
                    } finally {
                        isPress.value = false
                    }
                },
                onTap = {
                    // Ignore taps that follow the previous accepted one within 800 ms
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastClickTime.longValue > 800) {
                        lastClickTime.longValue = currentTime
                        onChoose.invoke()
                    }
                }
            )
        }) {
        // The base starts highlightHeight dp lower than the face, so a strip of border colour
        // shows below it. For example, with size 62 and highlightHeight 5, the face spans 0 to 57
        // and the base spans 5 to 62. That leaves a 5 dp ledge, which the face covers once it
        // slides down while pressed.
        Spacer(
            modifier = Modifier
                .padding(top = highlightHeight.dp)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .fillMaxSize()
                .background(borderColor.value)

        )
        // The face is highlightHeight dp shorter than the tile, which leaves room for it to drop
        // by translationY without being clipped.
        Row(
            modifier = Modifier
                .padding(top = translationY.value)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .background(backgroundColor.value)
                .border(
                    2.dp, borderColor.value, shape = RoundedCornerShape(
                        cornerRadius.dp
                    )
                )
                .fillMaxWidth()
                .height((size - highlightHeight).dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
        ) {
            // The speaker's own click calls onChoose directly, so it does not pass through the 800
            // ms tap check above.
            if (item.isSpeech) {
                SpeakerView(
                    Modifier
                        .width(40.dp)
                        .height(32.dp), isPlaying = highlight,

                    onClick = {
                        onChoose.invoke()
                    }
                )
            } else {
                // A textMode of 1 shows only displayText. Any other value stacks displayText at 18
                // sp above the translation. A null text is shown as an empty string.
                if (textMode == 1) {
                    Text(
                        modifier = Modifier,
                        text = item.displayText ?: "",
                        style = textStyle,
                        maxLines = if (singleLine) 2 else 1,
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            modifier = Modifier,
                            text = item.displayText ?: "",
                            style = textStyle.copy(fontSize = 18.sp),
                            maxLines = 1,
                        )
                        Text(
                            modifier = Modifier,
                            text = item.translation ?: "",
                            style = customTextStyle(
                                color = Color(0xFF4C4C4C),
                                fontSize = 14.sp,
                            ),
                            maxLines = 1,
                        )
                    }
                }
            }
        }

    }
}


/**
 * Turns a list of items into a row-wrapping grid of tiles. It shares a single selection state and
 * a single reveal state across all of them, and forwards each tap to onChooseItemClicked.
 */
@Composable
fun EngChooseWidget(
    modifier: Modifier,
    itemsData: List<ChooseItemBean>,
    isCorrect: MutableState<Boolean>? = null,
    textStyle: TextStyle = customTextStyle(
        color = Color(0xFF4C4C4C),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    ),
    selectedText: MutableState<String>? = null,
    isAnswerVisible: MutableState<Boolean> = mutableStateOf(
        false
    ),
    size: Int = 2,
    highlightHeight: Int = 1,
    singleLine: Boolean = false,
    onChooseChanged: ((ChooseItemBean) -> Unit)? = null,
    onChoose: (ChooseItemBean) -> Unit
) {
    // When the caller passes no selectedText, a local remembered state is used. The same state
    // goes to each tile as both selectedContent and selectedText, so colouring and highlight
    // follow one value.
    val mergedSelectedState = selectedText ?: remember { mutableStateOf("") }

    FlowRow(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        itemsData.forEachIndexed { index, item ->
            val modifiers = when (size) {
                // A size of 1 makes each tile full width, one per row. Any other value uses 164 dp
                // tiles, which SpaceBetween spreads across each row.
                1 -> Modifier.fillMaxWidth()
                else -> Modifier.width(164.dp)
            }

            // This widget's highlightHeight is passed on as the tile's textMode, and the tile
            // keeps its own default ledge height. The tile height is 45 only when highlightHeight
            // is 1 and singleLine is false. For example, highlightHeight 2 gives 62.
            ChooseItemView(
                modifier = modifiers,
                item = item,
                selectedContent = mergedSelectedState,
                size = if (highlightHeight == 1 && !singleLine) 45 else 62,
                textStyle = textStyle.copy(fontSize = 18.sp),
                textMode = highlightHeight,
                singleLine = singleLine,
                selectedText = mergedSelectedState,
                isCorrect = isCorrect,
                isAnswerVisible = isAnswerVisible,
                onChoose = {
                    onChooseItemClicked(
                        isAnswerVisible = isAnswerVisible,
                        selectedContent = mergedSelectedState,
                        item = item,
                        onChooseChanged = onChooseChanged,
                        items = itemsData,
                        index = index,
                        onChoose = onChoose
                    )
                },
            )
        }
    }
}

/**
 * Decides what a tap means, based on the current selection and the reveal state.
 */
private fun onChooseItemClicked(
    isAnswerVisible: MutableState<Boolean>,
    selectedContent: MutableState<String>,
    item: ChooseItemBean,
    onChooseChanged: ((ChooseItemBean) -> Unit)?,
    items: List<ChooseItemBean>,
    index: Int,
    onChoose: (ChooseItemBean) -> Unit
) {
    // Once answers are visible, taps change nothing and no callback runs.
    if (isAnswerVisible.value) return

    // Tapping the already selected item reports it without selecting again
    if (selectedContent.value == item.text) {
        onChooseChanged?.invoke(items[index])

    } else {
        // Selection is stored by text, not by index, so items that share the same text all show as
        // selected together.
        selectedContent.value = item.text
        onChoose.invoke(items[index])
    }
}
