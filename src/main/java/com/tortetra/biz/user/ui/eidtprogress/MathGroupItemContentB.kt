/*
 * Builds one lazy-list row per group index as a MathKnowledgeGroupItem. The view model answers and
 * flips the expansion state for the row's grade-semester key, and the snapshot list goes through
 * unchanged as the selected codes.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tortetra.biz.user.ui.eidtprogress.vm.EditProgressVM
import com.tortetra.biz.user.ui.eidtprogress.vm.MathKnowledgeGroupUi

class MathGroupItemContentB(
    private val groups: List<MathKnowledgeGroupUi>,
    private val vm: EditProgressVM,
    private val expanded: SnapshotStateList<String>,
) {

    @Composable
    fun LazyItemScope.MathGroupItem(index: Int) {
        // An index outside groups throws before anything is drawn. Grade 2 and semester 2 produce
        // "2-2", a key every group with those same values reuses.
        val group = groups[index]
        // 展开状态的键：按“年级-学期”区分。
        val key = "${group.grade}-${group.semester}"
        MathKnowledgeGroupItem(
            vm = vm,
            group = group,
            isExpanded = vm.isGroupExpanded(key),
            onToggleExpanded = { vm.toggleGroupExpanded(key) },
            selectedZsdCodes = expanded,
        )
    }
}
