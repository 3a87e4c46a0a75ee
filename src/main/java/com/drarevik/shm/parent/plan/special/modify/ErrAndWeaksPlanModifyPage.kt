/*
 * Composable screen that gets or creates the plan-modify view model from its parameters and
 * centers the shared modify view, which is driven by that view model's controller. The view model
 * is cached per key, so recomposition reuses the same instance and does not rebuild its state.
 */
package com.drarevik.shm.parent.plan.special.modify

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.shm.parent.plan.special.modify.vms.ErrAndWeaksPlanModifyVMFactory
import com.drarevik.shm.parent.plan.special.modify.vms.ErrAndWeaksPlanModifyViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.planmodify.ErrAndWeaksPlanModifyView

@Composable
fun ErrAndWeaksPlanModifyPage(
    categoryType: CategoryType,
    kidId: String = "",
    planId: String,
    planSubType: Int,
    detailJson: String
) {
    // The key combines category value, kid, plan and subtype, so each plan gets its own instance.
    // detailJson is not part of the key, so a new detailJson with the same other values returns
    // the existing view model, and the factory is not called again.
    val viewModel = viewModel<ErrAndWeaksPlanModifyViewModel>(
        key = "err_and_weaks_plan_modify_${categoryType.value}_${kidId}_${planId}_${planSubType}",
        factory = ErrAndWeaksPlanModifyVMFactory(categoryType, kidId, planId, planSubType, detailJson)
    )
    Box(modifier = Modifier.fillMaxWidth(),contentAlignment = Alignment.Center) {
        ErrAndWeaksPlanModifyView(controller = viewModel.controller)
    }
}
