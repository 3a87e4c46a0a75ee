/*
 * Shows a multi-choice card with three fixed English question groups, keyed by the values
 * SPELLING, RECOGNITION and GRAMMAR. The selection lives in the caller's SnapshotStateList and is
 * changed in place, so anything reading that list sees each toggle. Tapping the hint opens the
 * question type settings page with the current selection.
 */
package com.drarevik.shm.parent.plan.daily

import Res.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceItem
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceCard
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator

@Composable
fun EnglishQuesSettingTypeView(modifier: Modifier, selectedGroups: SnapshotStateList<String>) {
    PlanMultiChoiceCard(
        title = getString2(R.string.W5),
        options = listOf(
            PlanMultiChoiceItem("SPELLING", getString2(R.string.F6)),
            PlanMultiChoiceItem("RECOGNITION", getString2(R.string.G6)),
            PlanMultiChoiceItem("GRAMMAR", getString2(R.string.H6))
        ),
        selectedValues = selectedGroups,
        onOptionToggle = { value -> toggleGroup(selectedGroups, value) },
        modifier = modifier,
        hint = getString2(R.string.Y5),
        onHintClick = { openGroupSettings(selectedGroups) }
    )
}

/**
 * Flips membership of one group. For example, toggling GRAMMAR on [SPELLING] gives [SPELLING,
 * GRAMMAR], and toggling SPELLING then gives [GRAMMAR]. This path never adds a value that is
 * already present.
 */
private fun toggleGroup(selectedGroups: SnapshotStateList<String>, groupName: String) {
    if (selectedGroups.contains(groupName)) {
        selectedGroups.remove(groupName)
    } else {
        selectedGroups.add(groupName)
    }
}

/**
 * toList passes a separate copy of the selection, so toggles made after navigating do not change
 * the argument the page received.
 */
private fun openGroupSettings(selectedGroups: SnapshotStateList<String>) {
    ZNavigator.navigateWithArguments(
        url = "parent_english_question_type_setting_page",
        argument = mapOf("groupsToShow" to selectedGroups.toList())
    )
}
