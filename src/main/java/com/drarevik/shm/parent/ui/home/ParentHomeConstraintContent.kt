/*
 * Composable content for a ConstraintLayout that shows the selected kid's nickname at the parent's
 * top with a 14 dp edit icon just after it. Tapping either one opens the kid edit page. Each
 * composition marks that content exists, resets the scope, creates fresh references and declares
 * the two elements. After the composition is committed, it hands a constraint snapshot to
 * ApplyConstraintSet, which fills the shared start and end states or queues the snapshot on the
 * channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.drarevik.shm.parent.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.drarevik.shm.parent.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.textPrimaryColor
import kotlinx.coroutines.channels.Channel

internal class ParentHomeConstraintContent(
    private val hasContent: MutableState<Unit>,
    private val sourceHolder: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
    private val viewModel: ParentHomeViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        hasContent.value = Unit
        // Records Content only while the source is still Unknown, so any source set earlier is
        // kept.
        if (sourceHolder.value == CompositionSource.Unknown) sourceHolder.value = CompositionSource.Content
        // Resetting before createRefs lets each recomposition start from a clean set of references
        // and constraints.
        scope.reset()
        val refs = scope.createRefs()
        val textRef = refs.component1()
        val arrowRef = refs.component2()
        Text(
            text = viewModel.nickname.value,
            modifier = with(scope) { Modifier.constrainAs(textRef, ConstrainToParentTop) }.clickableNoRipple(remember(viewModel) { OpenKidEditPage(viewModel) }),
            style = customTextStyle(color = textPrimaryColor, fontSize = 18.sp, lineHeight = 25.sp, fontWeight = FontWeight.Bold)
        )
        Image(
            painter = painterResource(R.mipmap.ic_kid_edit),
            contentDescription = "",
            modifier = with(scope) { Modifier.constrainAs(arrowRef, remember(textRef) { ConstrainEndToReference(textRef) }) }
                .size(14.dp)
                .clickableNoRipple(remember(viewModel) { OpenKidEditPageFallback(viewModel) })
        )
        // SideEffect runs after each successful composition, so the snapshot includes the
        // constraints declared just above.
        SideEffect(ApplyConstraintSet(scope, start, end, channel))
    }
}
