/*
 * Renders a plan-creation step as a scaffold titled from the controller's category, with three
 * option groups and a brief panel. Each group reads its options and current selection from the
 * controller and sends clicks back to it, so the controller holds all state and this UI only
 * redraws from it. The primary button calls nextStep. The first two groups pass one selected key
 * each, while the date group passes a list of toggled ids.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_create_plan_finish
import zalretia.shareui.generated.resources.share_ui_create_plan_previous

@Composable
fun PlanCreateStep2(
    controller: ShareUiPlanCreateController,
    modifier: Modifier = Modifier,
) {
    // The title is derived from the category, and the subtitle below is left empty.
    val categoryText = planCreateTitle(controller.category)

    PlanCreateStepScaffold(
        controller = controller,
        title = categoryText,
        subtitle = "",
        primaryText = stringResource(Res.string.share_ui_create_plan_finish),
        onPrimaryClick = controller::nextStep,
        modifier = modifier,
        secondaryText = stringResource(Res.string.share_ui_create_plan_previous),
        primaryContainerColor = Color(0xFFFFCC38),
        primaryContentColor = Color(0xFFE9B51D),
    ) {
        // The one selected key is wrapped in a set because the group takes a set of ids.
        PlanCreateOptionsGroup(
            controller = controller,
            group = controller.dailyPracticeGroup,
            selectedOptionIds = setOf(controller.selectedDailyPracticeKey),
            onOptionClick = { controller.selectDailyPracticeOption(it.id) },
        )

        PlanCreateOptionsGroup(
            controller = controller,
            group = controller.cycleCountGroup,
            selectedOptionIds = setOf(controller.selectedCycleCountKey),
            onOptionClick = { controller.selectCycleCountOption(it.id) },
        )

        // Dates are laid out in four columns, and the list is turned into a set for the group.
        PlanCreateOptionsGroup(
            controller = controller,
            group = controller.practiceDateGroup,
            columns = 4,
            selectedOptionIds = controller.selectedPracticeDateIds.toSet(),
            onOptionClick = { controller.togglePracticeDateOption(it.id) },
        )

        PlanCreateBriefPanel(
            controller = controller,
            brief = controller.planBrief,
            modifier = Modifier.padding(horizontal = 35.dp)
        )
        // Leaves 20 dp of space below the brief panel at the end of the content.
        Spacer(modifier = Modifier.size(20.dp))
    }
}
