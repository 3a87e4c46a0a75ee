/*
 * Shows the plan-creation flow as a full-screen white box whose content follows the controller's
 * current step, sliding horizontally between the three step screens. Each step screen gets the
 * same controller, and a back press reaches the controller only while Step2 is showing.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.tortetra.zalretia.base.ShareUiBackHandler

@Composable
fun PlanCreateView(
    controller: ShareUiPlanCreateController,
    modifier: Modifier = Modifier,
) {
    // Disabled on Step1 and Step3, so back presses there are not passed to onBackClick.
    ShareUiBackHandler(
        enabled = controller.currentStep == ShareUiPlanCreateStep.Step2,
        onBack = controller::onBackClick,
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedContent(
            targetState = controller.currentStep,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val towardsRight = initialState.value > targetState.value
                (slideInHorizontally(animationSpec = tween(280)) { fullWidth ->
                    if (towardsRight) fullWidth else -fullWidth
                } togetherWith slideOutHorizontally(animationSpec = tween(280)) { fullWidth ->
                    if (towardsRight) -fullWidth else fullWidth
                })
            },
            label = "PlanCreateStepSwitch",
        ) { step ->
            when (step) {
                ShareUiPlanCreateStep.Step1 -> PlanCreateStep1(controller = controller)
                ShareUiPlanCreateStep.Step2 -> PlanCreateStep2(controller = controller)
                ShareUiPlanCreateStep.Step3 -> PlanCreateStep3(controller = controller)
            }
        }
    }
}
