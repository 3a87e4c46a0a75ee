/*
 * Hosts the ErrAndWeaks plan creation screen: a view model built from category, kid and plan type
 * drives PlanCreateView. While the view model reports submitting, Step3CreatingView is drawn over
 * it, and when submitting ends the pending result is flushed.
 */
package com.drarevik.shm.parent.plan.create

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.plan.create.vms.ErrAndWeaksPlanCreateVMFactory
import com.drarevik.shm.parent.plan.create.vms.ErrAndWeaksPlanCreateViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.plancreate.PlanCreateView
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType

@Composable
fun ErrAndWeaksPlanCreatePage(
    categoryType: CategoryType,
    kidId: String? = "",
    planType: ShareUiPlanCreatePlanType
) {
    val factory = ErrAndWeaksPlanCreateVMFactory(categoryType, kidId, planType)
    // The key folds in all three inputs, so each combination of category, kid and plan type gets
    // its own view model instance; a null kidId appears as the text null.
    val vm: ErrAndWeaksPlanCreateViewModel = viewModel(
        key = "err_and_weaks_plan_create_${categoryType.value}_${kidId}_${planType.name}",
        factory = factory
    )
    val wasShowingCreatingView = remember { mutableStateOf(false) }

    LaunchedEffect(vm.isSubmitting.value) {
        val isShowingCreatingView = vm.isSubmitting.value
        // Flush only when submitting goes from true to false, so a first composition with
        // submitting already false does not flush.
        if (wasShowingCreatingView.value && !isShowingCreatingView) {
            vm.flushPendingResult()
        }
        wasShowingCreatingView.value = isShowingCreatingView
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        PlanCreateView(vm.controller)
        if (vm.isSubmitting.value) {
            Step3CreatingView(vm.isSubmitting, vm.currentStep, false)
        }
    }
}
