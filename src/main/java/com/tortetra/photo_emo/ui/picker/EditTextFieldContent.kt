/*
 * Composable body for a constraint-layout text editor. It declares an outline box spanning the
 * full width and a centred text field directly below it. It reads and writes the shared states for
 * reverse mode, colour and input text. Each composition first marks the tracker and composition
 * source, then clears the scope and builds fresh refs. After the composition commits, SideEffect
 * runs EditConstraintSetAction to publish the resulting constraint snapshot.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class EditTextFieldContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
    private val config : PhotoPickerConfig,
    private val usedReverseDelegate: MutableState<Boolean>,
    private val usedColorDelegate: MutableState<Color>,
    private val inputDelegate: MutableState<TextFieldValue>,
    private val focusRequester: FocusRequester
) {
    @Composable
    operator fun invoke() {
        // Writes the shared tracker state on every composition of this content.
        contentTracker.value = Unit
        // The source is set only while it is still Unknown, so a value set elsewhere is never
        // overwritten.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears refs and constraints left over from the previous composition before new refs are
        // created, so each pass starts from an empty scope.
        scope.reset()
        val scanWidth = scope.createRef()

        val padding = config.colorPaints
        val focusedStroke = Dp(24f)
        val unfocusedStroke = usedColorDelegate.value
        val usedReverse = usedReverseDelegate.value

        // The outline box is pinned to both parent edges with fillToConstraints, so its width
        // equals the parent's width.
        val background = with(scope) { Modifier.constrainAs(scanWidth) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            width = Dimension.fillToConstraints
        } }

        EditTextFieldOutlineBox(
            padding,
            focusedStroke,
            unfocusedStroke,
            usedReverse,
            background,
            {
                // The outline box's callbacks write straight into the shared states. The next
                // composition picks up the new reverse flag or colour.
                usedReverseDelegate.value = it
            },
            {
                usedColorDelegate.value = it
            },
        )

        // Delegated read of the input state; reading it here makes this content recompose when the
        // text changes.
        val text by inputDelegate
        // The rounded background is only drawn in reverse mode and when there is text to show.
        val textFieldModifier = Modifier
            .padding(16.dp)
            .then(
                other = if (text.text.isNotBlank() && usedReverse)
                    Modifier.background(
                        color = usedColorDelegate.value,
                        shape = RoundedCornerShape(10.dp)
                    ) else Modifier
            )
            .padding(
                start = 16.dp,
                top = 4.dp,
                end = 16.dp,
                bottom = 3.dp
            )
            .defaultMinSize(minWidth = 8.dp, minHeight = 48.dp)
            .width(IntrinsicSize.Min)
            .focusRequester(focusRequester)
        val textFieldRef = scope.createRef()
        BasicTextField(
            value = text,
            onValueChange = {
                inputDelegate.value = it
            },
            modifier = with(scope) { textFieldModifier.constrainAs(textFieldRef) {
                // Placing the field under the outline box and linking it to both parent edges
                // centres it horizontally. wrapContent lets the IntrinsicSize.Min width in the
                // modifier decide its width.
                top.linkTo(scanWidth.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
                width = Dimension.wrapContent
            } },
            textStyle = TextStyle(
                color = if (usedReverse) {
                    // In reverse mode the chosen colour becomes the background, so the text must
                    // contrast with it. A white background gives black text, and any other colour,
                    // for example red, gives white text. Outside reverse mode the text itself
                    // takes the chosen colour.
                    if (usedColorDelegate.value == Color.White) Color.Black else Color.White
                } else usedColorDelegate.value,
                fontSize = config.textSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(config.cursorColor)
        )

        // The action snapshots the scope's container, so it must run only after both constraintAs
        // blocks above have been declared.
        val action = EditConstraintSetAction(
            scope = scope,
            start = start,
            end = end,
            channel = channel
        )
        // SideEffect runs the action after this composition is applied, never during composition.
        // As a result, the snapshot reflects this pass's constraints.
        SideEffect(action)
    }
}
