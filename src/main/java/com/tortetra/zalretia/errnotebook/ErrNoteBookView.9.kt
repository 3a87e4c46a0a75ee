package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImplKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import com.tortetra.zalretia.base.ui.color_999
import kotlin.NoWhenBranchMatchedException

private fun poetryDialogOf(state: MutableState<ErrNoteBookPoetryDialogUi?>): ErrNoteBookPoetryDialogUi? {
    return state.value
}

private fun setPoetryDialog(state: MutableState<ErrNoteBookPoetryDialogUi?>, ui: ErrNoteBookPoetryDialogUi?) {
    state.value = ui
}

private fun hasSelectedDate(controller: ShareUiErrNotebookController): Boolean {
    // A whitespace-only selectedDate counts as no selected date.
    return !controller.selectedDate.isBlank()
}

// Intentionally does nothing.
private fun onRefreshNoOp() {
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun ErrNoteBookListRowItem(
    controller: ShareUiErrNotebookController,
    state: MutableState<ErrNoteBookPoetryDialogUi?>,
    itemScope: LazyItemScope,
    index: Int,
    item: ErrNotebookListRow,
    composer: Composer,
    changed: Int
) {
    var dirty = changed
    // Only when changed has neither 0x80 nor 0x100 set for item is one of them filled in. Bit
    // 0x200 picks which of the two checks on item is used.
    if ((dirty and 0x180) == 0) {
        dirty = dirty or if (if ((dirty and 0x200) == 0) composer.E0(item) else composer.f0(item)) 256 else 128
    }
    // (dirty and 0x481) != 1152 is false only when bits 0x80 and 0x400 are set and bit 0 is clear.
    if (composer.J((dirty and 0x481) != 1152, dirty and 1)) {
        if (ComposerKt.H()) {
            ComposerKt.R(
                1947174209, dirty, -1,
                "com.tortetra.zalretia.errnotebook.ErrNoteBookView.<anonymous>.<anonymous>.<anonymous> (ErrNoteBookView.kt:287)"
            )
        }
        when {
            item == ErrNotebookListRow.Calendar -> {
                composer.F0(-1371323151)
                ErrNoteBookCalendarCard(controller, composer, 0)
                composer.x0()
            }
            item == ErrNotebookListRow.TodayHeader -> {
                composer.F0(-1371319856)
                ErrNoteBookTodayHeader(controller, composer, 0)
                composer.x0()
            }
            item == ErrNotebookListRow.TodayBar -> {
                composer.F0(-1371316691)
                ErrNoteBookTodayBar(controller, composer, 0)
                composer.x0()
            }
            item is ErrNotebookListRow.MathGroupHeader -> {
                composer.F0(-1371313210)
                MathGroupHeaderRow(item.group, controller, composer, 0)
                composer.x0()
            }
            item is ErrNotebookListRow.MathSectionHeader -> {
                composer.F0(-1371306904)
                MathSectionHeaderRow(item.title, controller, composer, 0)
                composer.x0()
            }
            item is ErrNotebookListRow.MathItem -> {
                composer.F0(-1371300777)
                MathItemRow(item.item, item.isLastInList, controller, composer, 0)
                composer.x0()
            }
            item is ErrNotebookListRow.Group -> {
                composer.F0(-1371293072)
                val group = item.group
                // isLast compares by equality, not position, so any group equal to the last entry
                // of displayGroups counts as last. An empty displayGroups gives null here.
                val isLast = item.group == controller.displayGroups.lastOrNull()
                // The lambda is built only when the value read back is Composer.a.a(). Otherwise
                // the earlier instance is reused, so it keeps the state captured the first time.
                var onPoetryClick: Any? = composer.d0()
                if (onPoetryClick === Composer.a.a()) {
                    // Tapping a poetry item replaces whatever dialog value is held in state with
                    // the result of ErrNoteBookPoetryFormatter.parse.
                    onPoetryClick = { poetryItem: ChineseSimpleDisplayItem -> showPoetryDialog(state, poetryItem) }
                    composer.Q(onPoetryClick)
                }
                @Suppress("UNCHECKED_CAST")
                ErrNoteBookGroupCard(
                    group, isLast, controller,
                    onPoetryClick as (ChineseSimpleDisplayItem) -> Unit, composer, 3072
                )
                composer.x0()
            }
            else -> {
                // Any ErrNotebookListRow kind not matched above ends up here and throws
                // NoWhenBranchMatchedException, so a new row kind needs its own branch.
                composer.F0(-1371323868)
                composer.x0()
                throw NoWhenBranchMatchedException()
            }
        }
        if (ComposerKt.H()) {
            ComposerKt.Q()
        }
    } else {
        composer.r0()
    }
}

private fun showPoetryDialog(state: MutableState<ErrNoteBookPoetryDialogUi?>, poetryItem: ChineseSimpleDisplayItem) {
    setPoetryDialog(state, ErrNoteBookPoetryFormatter.parse(poetryItem))
}

private fun dismissPoetryDialog(state: MutableState<ErrNoteBookPoetryDialogUi?>) {
    // Setting null clears the dialog value held in state.
    setPoetryDialog(state, null)
}

private fun restartErrNoteBookView(
    controller: ShareUiErrNotebookController,
    modifier: Modifier?,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Bit 0 of changed is set before it is passed on, and defaults is forwarded unchanged.
    ErrNoteBookView(controller, modifier, composer, RecomposeScopeImplKt.a(changed or 1), defaults)
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun MathGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
    composer: Composer,
    changed: Int
) {
    val composer1 = composer.z(-7978049)
    var dirty = if ((changed and 6) == 0) {
        (if (composer1.f0(group)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or if (composer1.f0(controller)) 32 else 16
    }
    // (dirty and 0x13) != 18 is false only when bits 0x02 and 0x10 are set and bit 0 is clear.
    if (composer1.J((dirty and 0x13) != 18, dirty and 1)) {
        if (ComposerKt.H()) {
            ComposerKt.R(
                -7978049, dirty, -1,
                "com.tortetra.zalretia.errnotebook.MathGroup (ErrNoteBookView.kt:1544)"
            )
        }
        val fillWidth = SizeKt.h(Modifier.d0, 0.0f, 1, null)
        val policy = ColumnKt.b(Arrangement.a.y(), Alignment.a.u(), composer1, 0)
        val hashCode = ComposablesKt.l(composer1, 0).hashCode()
        val map1 = composer1.N()
        val modifier2 = ComposedModifierKt.n(composer1, fillWidth)
        val nodeCompanion = ComposeUiNode.g0
        val function = nodeCompanion.b()
        if (composer1.C() == null) {
            ComposablesKt.r()
        }
        composer1.j0()
        if (composer1.w()) {
            composer1.n0(function)
        } else {
            composer1.O()
        }
        val columnComposer = Updater.d(composer1)
        Updater.o(columnComposer, policy, nodeCompanion.f())
        Updater.o(columnComposer, map1, nodeCompanion.h())
        Updater.i(columnComposer, hashCode, nodeCompanion.c())
        Updater.l(columnComposer, nodeCompanion.a())
        Updater.o(columnComposer, modifier2, nodeCompanion.g())
        val columnScope = ColumnScopeInstance.a
        // Keeps the controller's bits (0x10/0x20) in place, because controller is also the second
        // parameter of MathSectionHeaderRow.
        val sectionBits = dirty and 0x70
        // 0x7e keeps the bits of both group (0x0e) and controller (0x70), which sit in the same
        // positions in MathGroupHeaderRow.
        MathGroupHeaderRow(group, controller, composer1, dirty and 0x7e)
        composer1.F0(-1965364211)
        val items1 = group.items
        // Only MathSectionDisplayItem elements are drawn, and any other item type in group.items
        // is skipped.
        val list = ArrayList<MathSectionDisplayItem>()
        for (element in items1) {
            if (element is MathSectionDisplayItem) {
                list.add(element)
            }
        }
        for (item in list) {
            // A blank or whitespace-only title skips the header, but the section's rows are still
            // drawn.
            if (!item.sectionTitle.isBlank()) {
                composer1.F0(1994391621)
                MathSectionHeaderRow(item.sectionTitle, controller, composer1, sectionBits)
                composer1.x0()
            } else {
                composer1.F0(1994494448)
                composer1.x0()
            }
            composer1.F0(-1965357866)
            // isLast is true only for the final row of each section, not of the whole group. So
            // the larger bottom padding and corners repeat at the end of every section. A section
            // with no rows draws nothing.
            item.rows.forEachIndexed { index, row ->
                MathItemRow(
                    row, index == item.rows.lastIndex, controller, composer1,
                    (dirty shl 3) and 0x380
                )
            }
            composer1.x0()
        }
        composer1.x0()
        composer1.S()
        if (ComposerKt.H()) {
            ComposerKt.Q()
        }
    } else {
        composer1.r0()
    }
    val scope = composer1.D()
    if (scope != null) {
        // The restart passes the same arguments with bit 0 of changed set.
        scope.a { composer3, _ -> MathGroup(group, controller, composer3, RecomposeScopeImplKt.a(changed or 1)) }
    }
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun MathGroupHeaderRow(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
    composer: Composer,
    changed: Int
) {
    var dirty = changed
    val composer1 = composer.z(-2088189980)
    if ((changed and 6) == 0) {
        dirty = (if (composer1.f0(group)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or if (composer1.f0(controller)) 32 else 16
    }
    if (composer1.J((dirty and 0x13) != 18, dirty and 1)) {
        if (ComposerKt.H()) {
            ComposerKt.R(
                -2088189980, dirty, -1,
                "com.tortetra.zalretia.errnotebook.MathGroupHeaderRow (ErrNoteBookView.kt:1566)"
            )
        }
        val baseModifier = Modifier.d0
        val modifier2 = BackgroundKt.d(
            SizeKt.h(baseModifier, 0.0f, 1, null),
            Color.b.w(), null, 2, null
        )
        val paddingDp = 20f
        val startPadding = Dp.j(paddingDp)
        val endPadding = Dp.j(paddingDp)
        // Only start and end get 20dp, top is 0. The mask value 8 leaves bottom at its default.
        val modifier3 = PaddingKt.v(modifier2, startPadding, Dp.j(0f), endPadding, 0.0f, 8, null)
        val arrangement = Arrangement.a
        val vertical = arrangement.y()
        val alignment = Alignment.a
        val policy = ColumnKt.b(vertical, alignment.u(), composer1, 0)
        val hashCode = ComposablesKt.l(composer1, 0).hashCode()
        val map1 = composer1.N()
        val modifier4 = ComposedModifierKt.n(composer1, modifier3)
        val nodeCompanion = ComposeUiNode.g0
        val function = nodeCompanion.b()
        if (composer1.C() == null) {
            ComposablesKt.r()
        }
        composer1.j0()
        if (composer1.w()) {
            composer1.n0(function)
        } else {
            composer1.O()
        }
        val columnComposer = Updater.d(composer1)
        Updater.o(columnComposer, policy, nodeCompanion.f())
        Updater.o(columnComposer, map1, nodeCompanion.h())
        Updater.i(columnComposer, hashCode, nodeCompanion.c())
        Updater.l(columnComposer, nodeCompanion.a())
        Updater.o(columnComposer, modifier4, nodeCompanion.g())
        val columnScope = ColumnScopeInstance.a
        val rowAlignment = alignment.q()
        val policy3 = RowKt.e(arrangement.w(), rowAlignment, composer1, 48)
        val hashCode2 = ComposablesKt.l(composer1, 0).hashCode()
        val map2 = composer1.N()
        val modifier5 = ComposedModifierKt.n(composer1, baseModifier)
        val function2 = nodeCompanion.b()
        if (composer1.C() == null) {
            ComposablesKt.r()
        }
        composer1.j0()
        if (composer1.w()) {
            composer1.n0(function2)
        } else {
            composer1.O()
        }
        val rowComposer = Updater.d(composer1)
        Updater.o(rowComposer, policy3, nodeCompanion.f())
        Updater.o(rowComposer, map2, nodeCompanion.h())
        Updater.i(rowComposer, hashCode2, nodeCompanion.c())
        Updater.l(rowComposer, nodeCompanion.a())
        Updater.o(rowComposer, modifier5, nodeCompanion.g())
        val rowScope = RowScopeInstance.a
        val title = group.title
        val size = TextUnitKt.m(14)
        val lineHeight = TextUnitKt.m(20)
        val color = ColorKt.d(4289110003L)
        val weight = FontWeight.b.c()
        // The controller's bits move from 0x30 down to 0x06, the slot of the first parameter of
        // errNotebookTextStyle_VLBIcBY. For example, 0x20 shr 3 = 0x4.
        val textBits = (dirty shr 3) and 0xe
        TextKt.t(
            title, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
            0, null,
            errNotebookTextStyle_VLBIcBY(controller, size, color, lineHeight, weight, false, composer1, textBits or 0x6db0, 32),
            composer1, 0, 0, 131070
        )
        // The count is wrapped in fullwidth parentheses, so a count of 3 shows as "（3）".
        val s = "\uff08" + group.count + "\uff09"
        val size2 = TextUnitKt.m(14)
        val lineHeight2 = TextUnitKt.m(20)
        val color999 = color_999
        val countBits = textBits or 0xdb0
        TextKt.t(
            s, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
            0, null,
            errNotebookTextStyle_VLBIcBY(controller, size2, color999, lineHeight2, null, false, composer1, countBits, 48),
            composer1, 0, 0, 131070
        )
        // The hint is shown only when it is not blank, set 10dp after the count.
        if (!group.hint.isBlank()) {
            composer1.F0(558587245)
            val hint = group.hint
            val size3 = TextUnitKt.m(14)
            val lineHeight3 = TextUnitKt.m(20)
            val style = errNotebookTextStyle_VLBIcBY(
                controller, size3, color_999, lineHeight3, null, false,
                composer1, countBits, 48
            )
            TextKt.t(
                hint, PaddingKt.v(baseModifier, Dp.j(10f), 0.0f, 0.0f, 0.0f, 14, null), 0L, null, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, style, composer1, 48, 0, 131068
            )
            composer1.x0()
        } else {
            composer1.F0(558961508)
            composer1.x0()
        }
        composer1.S()
        composer1.S()
        if (ComposerKt.H()) {
            ComposerKt.Q()
        }
    } else {
        composer1.r0()
    }
    val scope = composer1.D()
    if (scope != null) {
        scope.a { composer4, _ ->
            MathGroupHeaderRow(group, controller, composer4, RecomposeScopeImplKt.a(changed or 1))
        }
    }
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun MathItemRow(
    item: MathQuestionRowDisplayItem,
    isLast: Boolean,
    controller: ShareUiErrNotebookController,
    composer: Composer,
    changed: Int
) {
    var dirty = changed
    val composer1 = composer.z(851830130)
    if ((changed and 6) == 0) {
        dirty = (if (composer1.f0(item)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or if (composer1.m(isLast)) 32 else 16
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or if (composer1.f0(controller)) 256 else 128
    }
    // (dirty and 0x93) != 146 is false only when bits 0x02, 0x10 and 0x80 are set and bit 0 is
    // clear.
    if (composer1.J((dirty and 0x93) != 146, dirty and 1)) {
        if (ComposerKt.H()) {
            ComposerKt.R(
                851830130, dirty, -1,
                "com.tortetra.zalretia.errnotebook.MathItemRow (ErrNoteBookView.kt:1646)"
            )
        }
        val baseModifier = Modifier.d0
        val modifier2 = BackgroundKt.d(
            SizeKt.h(baseModifier, 0.0f, 1, null),
            Color.b.w(), null, 2, null
        )
        val paddingDp = 20f
        val startPadding = Dp.j(paddingDp)
        val endPadding = Dp.j(paddingDp)
        val smallDp = 10f
        // Top padding is always 10dp. Bottom padding is 16dp only on the last row and 0 otherwise,
        // so rows in a section sit flush against each other.
        val modifier3 = PaddingKt.u(modifier2, startPadding, Dp.j(smallDp), endPadding, Dp.j(if (isLast) 16f else 0f))
        val policy = BoxKt.k(Alignment.a.C(), false)
        val hashCode = ComposablesKt.l(composer1, 0).hashCode()
        val map1 = composer1.N()
        val modifier4 = ComposedModifierKt.n(composer1, modifier3)
        val nodeCompanion = ComposeUiNode.g0
        val function = nodeCompanion.b()
        if (composer1.C() == null) {
            ComposablesKt.r()
        }
        composer1.j0()
        if (composer1.w()) {
            composer1.n0(function)
        } else {
            composer1.O()
        }
        val boxComposer = Updater.d(composer1)
        Updater.o(boxComposer, policy, nodeCompanion.f())
        Updater.o(boxComposer, map1, nodeCompanion.h())
        Updater.i(boxComposer, hashCode, nodeCompanion.c())
        Updater.l(boxComposer, nodeCompanion.a())
        Updater.o(boxComposer, modifier4, nodeCompanion.g())
        val boxScope = BoxScopeInstance.a
        val modifier5 = SizeKt.h(baseModifier, 0.0f, 1, null)
        // Top corners are always 10dp. Bottom corners grow to 16dp on the last row so the card
        // closes the section.
        val bottomStart = if (isLast) Dp.j(16f) else Dp.j(smallDp)
        val bottomEnd = if (isLast) Dp.j(16f) else Dp.j(smallDp)
        val shape = RoundedCornerShapeKt.i(Dp.j(smallDp), Dp.j(smallDp), bottomEnd, bottomStart)
        MathQuestionCard(
            item, controller,
            ClipKt.a(modifier5, shape),
            composer1,
            ((dirty shr 3) and 0x70) or (dirty and 0xe), 0
        )
        composer1.S()
        if (ComposerKt.H()) {
            ComposerKt.Q()
        }
    } else {
        composer1.r0()
    }
    val scope = composer1.D()
    if (scope != null) {
        scope.a { composer3, _ ->
            MathItemRow(item, isLast, controller, composer3, RecomposeScopeImplKt.a(changed or 1))
        }
    }
}
