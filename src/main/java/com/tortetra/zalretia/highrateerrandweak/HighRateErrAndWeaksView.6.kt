package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Content drawn for each row of the view's lazy list.
@Composable
private fun LazyItemScope.highRateListRow(
    controller: ShareUiHighRateErrAndWeakController,
    index: Int,
    item: HighRateErrAndWeakListRow,
) {
    when (item) {
        HighRateErrAndWeakListRow.VipTabBar -> HighRateVipTabBar(controller::openReviewConfig)
        HighRateErrAndWeakListRow.TodayBar -> HighRateFilterBar(controller)
        is HighRateErrAndWeakListRow.MathTopKnowledge -> {
            HighRateMathTopKnowledgeCard(controller, item.isLast)
        }

        HighRateErrAndWeakListRow.MathTypicalHeader -> {
            HighRateMathTypicalHeaderRow(controller.mistakeStyle())
        }

        is HighRateErrAndWeakListRow.MathSubSectionHeader -> {
            HighRateMathSubSectionHeaderRow(
                controller.mistakeStyle(),
                item.title,
                item.count,
            )
        }

        is HighRateErrAndWeakListRow.MathItem -> {
            HighRateMathItemRow(
                controller.mistakeStyle(),
                item.item,
                item.isLastInList,
            )
        }

        is HighRateErrAndWeakListRow.MathWeakItem -> {
            HighRateMathWeakItemRow(controller, item.item, item.isLastInList)
        }

        HighRateErrAndWeakListRow.LessonsScope -> HighRateLessonsScopeView(controller)
        is HighRateErrAndWeakListRow.Group -> {
            // A group is flagged last when it equals (==) the final entry of displayGroups, so a
            // group equal to that entry is flagged too, and an empty list flags none.
            HighRateGroupCard(
                item.group,
                item.group == controller.displayGroups.lastOrNull(),
                controller.mistakeStyle(),
            )
        }
    }
}

private val noOp: () -> Unit = {}

private fun isDateSelected(controller: ShareUiHighRateErrAndWeakController): Boolean {
    // A blank selectedDate, whether empty or whitespace only, counts as no date selected.
    return controller.selectedDate.isNotBlank()
}

private fun bottomActionClick(controller: ShareUiHighRateErrAndWeakController): () -> Unit {
    // The returned lambda keeps the controller and calls it again on every click.
    return {
        controller.onBottomActionClick()
    }
}

private fun textbookSelected(
    controller: ShareUiHighRateErrAndWeakController,
): (ShareUiHighRateErrAndWeakDropdownOption) -> Unit {
    // Only the option's key reaches the controller; its other fields are dropped.
    return { option ->
        controller.onTextbookSelected(option.key)
    }
}
