/*
 * Shows the detail page for an error or weak-point plan. It gets a ViewModel built from the route
 * arguments and has its controller refresh on each resume. It then hands that controller and the
 * bottom action to ErrOrWeaksPlanDetailView, centered on a full-screen Box.
 */
package com.drarevik.shm.parent.plan.special

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.shm.parent.plan.special.vms.ErrAndWeaksPlanDetailVMFactory
import com.drarevik.shm.parent.plan.special.vms.ErrAndWeaksPlanDetailViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.plandetail.ErrOrWeaksPlanDetailView
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailBottomActionType

@Composable
fun ErrAndWeaksPlanDetailPage(
  categoryType: CategoryType,
  kidId: String? = "",
  planId: String,
  planSubType: Int,
  bottomActionType: ShareUiErrOrWeaksPlanDetailBottomActionType? = ShareUiErrOrWeaksPlanDetailBottomActionType.ViewFullStudyRecord
) {
  // The key holds every argument, so each category, kid, plan and subtype gets its own ViewModel.
  // The factory receives kidId.orEmpty(), but the key embeds kidId raw, so a null kidId yields
  // "_null_" in the key while the factory sees an empty string.
  val viewModel = viewModel<ErrAndWeaksPlanDetailViewModel>(
    factory = ErrAndWeaksPlanDetailVMFactory(
      categoryType,
      kidId.orEmpty(),
      planId,
      planSubType
    ),
    key = "err_and_weaks_plan_detail_${categoryType.value}_${kidId}_${planId}_${planSubType}",
  )

  // Keyed on the ViewModel, so recomposition restarts the effect only when the ViewModel changes.
  // onPageResume runs on every resume, including the first.
  LifecycleResumeEffect(viewModel) {
    viewModel.controller.onPageResume()
    // Nothing is undone on pause or dispose, but LifecycleResumeEffect's block must end with
    // onPauseOrDispose, so the empty block is required.
    onPauseOrDispose {
    }
  }
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // bottomActionType may be null and is passed through unchanged.
    ErrOrWeaksPlanDetailView(
      controller = viewModel.controller,
      bottomActionTye = bottomActionType,
    )
  }
}
