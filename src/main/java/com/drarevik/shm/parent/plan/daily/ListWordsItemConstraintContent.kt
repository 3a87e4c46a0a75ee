/*
 * Builds the content of one word-list row inside a constraint layout: a bordered text field pinned
 * to the left and an add button pinned to the right, both centred vertically. The row's text, the
 * add-enabled flag and the pending words are shared MutableStates. The text change handler and the
 * submit action both receive the pending words. After each composition the row's constraint set is
 * handed to the start and end states, or sent through the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.drarevik.shm.parent.plan.daily

import Res.R
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageViewModel
import com.drarevik.shm.parent.plan.daily.vms.DiyWordListItem
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * start, end and channel come from the enclosing layout and carry the constraint sets this content
 * produces.
 */
@Composable
internal fun ListWordsItemConstraintContent(
    contentTracker: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    start: MutableState<RawConstraintSet?>,
    end: MutableState<RawConstraintSet?>,
    channel: Channel<RawConstraintSet?>,
    item: DiyWordListItem,
    bringIntoViewRequester: BringIntoViewRequester,
    coroutineScope: CoroutineScope,
    isAddEnable: MutableState<Boolean>,
    viewModel: ChineseDailyWordsManageViewModel,
    wordsToAdd: MutableState<String>
) {
    // Writes the tracker state on every composition of this content.
    contentTracker.value = Unit
    // The source is marked as Content only while it is still Unknown. A value set earlier is left
    // alone.
    if (compositionSource.value === CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }
    // Resetting the scope first makes the references below start afresh on each composition
    // instead of piling up.
    scope.reset()
    val refs = scope.createRefs()
    val fieldRef = refs.component1()
    val buttonRef = refs.component2()

    // If the item has no word info or no input text state, the field shows an empty
    // TextFieldValue.
    val value = item.wordsInfo?.inputText?.value ?: androidx.compose.ui.text.input.TextFieldValue()
    BasicTextField(
        value = value,
        onValueChange = ListWordsTextChangeHandler(
            item,
            isAddEnable,
            wordsToAdd,
            coroutineScope,
            bringIntoViewRequester
        ),
        modifier = with(scope) {
            // `this.start` qualifies the constrained anchor, because the bare name `start` is the
            // MutableState parameter of this function.
            Modifier.constrainAs(fieldRef) {
                this.start.linkTo(parent.start)
                centerVerticallyTo(parent)
            }
        }
            .width(243.dp)
            .heightIn(min = 36.dp)
            .border(1.dp, Color(0xFFA7A3F1), RoundedCornerShape(10f.dp))
            .bringIntoViewRequester(bringIntoViewRequester),
        textStyle  = customTextStyle(
            color = Color(0xFF393A3B),
            fontSize = 14f.sp,
            lineHeight = 20f.sp,
        ),
        decorationBox = ListWordsDecorator(item)::decorateInnerTextField

    )

    // The button's enabled look follows isAddEnable, which the text change handler also receives.
    // A click passes the view model, the item and the pending words to the submit action.
    CustomButton(
        modifier = with(scope) {
            Modifier.constrainAs(buttonRef) {
                this.end.linkTo(parent.end)
                centerVerticallyTo(parent)
            }
        }.width(91f.dp),
        height = 40,
        shadowHeight = 4,
        cornerRadius = 10,
        text = getString2(R.string.G),
        textStyle = customTextStyle(
            color = Color(0xFF2F2D28),
            fontSize = 14f.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20f.sp,
        ),
        shadowColor = Color(0xFFE2AD63),
        backgroundColor = Color(0xFFFCE6BD),
        isEnable = isAddEnable,
        backgroundColorDisabled = Color(0xFFD0D5E1),
        shadowColorDisabled = Color(0xFFE0E4ED),
        disabledTextStyle = customTextStyle(
            color = Color(0xFFA8AEBC),
            fontSize = 14f.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20f.sp,
        ),
        iconRes = R.mipmap.B0,
        hasIcon = true,
        iconWidth = 16.dp,
        iconHeight = 14.dp,
        onClick = ListWordsSubmitAction(viewModel, item, wordsToAdd)

    )
    // Hand the freshly built constraint set to the layout once composition is applied
    SideEffect {
        // The snapshot is taken from a copy of the scope's container object, so later resets of
        // the scope do not alter a set already handed out.
        val rawSet = RawConstraintSet(scope.containerObject.clone())
        // On the first run, both start and end get the same set. After that, every new set goes
        // through the channel.
        if (start.value == null || end.value == null) {
            start.value = rawSet
            end.value = start.value
        } else {
            // trySend does not suspend, and a set the channel does not accept is not retried here.
            channel.trySend(rawSet)
        }
    }
}
