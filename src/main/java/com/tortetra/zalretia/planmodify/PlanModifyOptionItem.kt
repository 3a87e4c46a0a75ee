/*
 * Adds the option list to a lazy grid, one PlanModifyDataItem per option in list order. Each cell
 * takes its text from planCreateOptionName with the group and option, and its sub text from
 * planCreateOptionHint. It counts as selected when the option id is in selectedOptionIds.
 * isMultiple only decides whether the icon is shown.
 */
package com.tortetra.zalretia.planmodify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.Modifier

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroup
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroupOption
import com.tortetra.zalretia.plancreate.planCreateOptionHint
import com.tortetra.zalretia.plancreate.planCreateOptionName

// One full-width grid cell per option; clicking a cell reports its option.
internal fun LazyGridScope.planModifyOptionItems(
    options: List<ShareUiPlanCreateGroupOption>,
    group: ShareUiPlanCreateGroup,
    selectedOptionIds: Set<String>,
    isMultiple: Boolean,
    onOptionClick: (ShareUiPlanCreateGroupOption) -> Unit,
) {
    // An empty options list adds no grid items.
    items(options) { option ->
        PlanModifyDataItem(
            text = planCreateOptionName(group, option),
            isSelected = option.id in selectedOptionIds,
            modifier = Modifier.fillMaxWidth(),
            subText = planCreateOptionHint(option),
            showIcon = isMultiple,
            onClick = {
                onOptionClick(option)
            },
        )
    }
}
