/*
 * Builds the Compose screen where a parent sets up a review plan: start and end dates, question
 * types and an intensity level, followed by a start button. All state and actions live in
 * KetReviewPlanCreateViewModel; the page reads its state holders and passes each user choice back
 * to it. Pressing start goes through onStartPlanClick, and the confirmation dialog bound to
 * creatingPlanState calls createPlan when confirmed. While planCreatingState is true, a progress
 * view covers the page, and its back action replaces this page with the plan detail page. A header
 * gradient is gradually covered by white as the content scrolls.
 */
package com.drarevik.shm.parent.plan.ket.review

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.R
import com.drarevik.shm.parent.plan.create.Step3CreatingView
import com.drarevik.shm.parent.plan.ket.KetPlanCreateVMFactory
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanCreateViewModel
import com.drarevik.shm.parent.plan.view.PlanStressAdjustView
import com.drarevik.shm.parent.plan.view.PlanDateEditView
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceCard
import com.tortetra.base.spacingSize
import com.tortetra.base.model.PlanType
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlin.math.min

@Composable
fun KetReviewPlanCreatePage(planType: Int = PlanType.KET.type, kidId: String = "") {
    // The key joins planType and kidId, so each pair gets its own ViewModel in the store; planType
    // 1 with kidId "a" gives "KetReviewPlanCreatePage_1_a". The factory supplies both values to
    // the ViewModel.
    val vm = viewModel<KetReviewPlanCreateViewModel>(
        key = "KetReviewPlanCreatePage_" + planType + "_" + kidId,
        factory = KetPlanCreateVMFactory(planType, kidId)
    )
    val scrollState = rememberScrollState()
    // Top offset in dp: the status bar height converted from px, plus 44. It is computed once and
    // marks where the scroll mask begins.
    val safeTopPadding = remember { DensityUtil.px2dp(getStatusBarHeight()) + 44 }
    var maskAlpha by remember { mutableFloatStateOf(0f) }
    // Keyed by vm, so a different ViewModel starts with the info dialog closed.
    val showFirstDialog = remember(vm) { mutableStateOf(false) }
    // Hands reloadIntensityOptions to the refresh effect as its action.
    ReviewPlanPreviewRefreshEffect(vm, vm::reloadIntensityOptions)
    // Fade a solid mask in over the header gradient while the content scrolls
    LaunchedEffect(scrollState.value) { maskAlpha = min(1f, scrollState.value.toFloat() / 300) }
    Box(Modifier.fillMaxSize().background(ColorWhite)) {
        // Static gradient backdrop, 408dp tall, drawn first so everything else sits on top of it.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(408.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFFAEA8F9), ColorWhite)))
        )

        // White mask over the gradient. It starts below the top offset, so the band behind the
        // status and title bar keeps the gradient, and it ends at 408dp with the gradient.
        // scrollState.value is in px: a 150 px scroll gives alpha 0.5, and 300 px or more hides
        // the gradient fully.
        Spacer(
            modifier = Modifier
                .padding(top = safeTopPadding.dp)
                .fillMaxWidth()
                .height((408 - safeTopPadding).dp)
                .background(ColorWhite.copy(alpha = maskAlpha))
        )

        Column(Modifier.fillMaxSize().safeStatusBarsPadding()) {
            CommonTitleBar(
                title = getString2(R.string.m2),
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 18.sp,
                    lineHeight = 25.sp,
                    fontWeight = FontWeight.Medium
                ),
                onBackClick = { ZNavigator.pop() }
            )

            // weight(1f) gives this column the height left between the title bar and the button,
            // so only the form scrolls and the button stays at the bottom.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState)) {
                // Tapping the label's icon sets showFirstDialog, which opens the first
                // CommonVerifyDialog below.
                KetReviewPlanDescriptionLabel(getString2(R.string.o1, vm.planTypeName)) { showFirstDialog.value = true }
                Column(Modifier.padding(horizontal = spacingSize).fillMaxWidth()) {
                    // Each date view shows the ViewModel's text and state, and sends the picked
                    // item back through the ViewModel's handler; only the end date has a hint.
                    PlanDateEditView(getString2(R.string.z2), vm.startDateText, vm.startDateState.value) { item ->
                        vm.onStartDateSelected(item)
                    }
                    PlanDateEditView(getString2(R.string.p2), vm.endDateText, vm.endDateState.value, vm.endDateHint) { item ->
                        vm.onEndDateSelected(item)
                    }
                    // Toggles go to the ViewModel, and the card reads the selection back from
                    // selectedQuestionTypes.
                    PlanMultiChoiceCard(
                        title = getString2(R.string.W5),
                        options = vm.questionTypeOptions,
                        selectedValues = vm.selectedQuestionTypes,
                        onOptionToggle = { item -> vm.onQuestionTypeToggle(item) },
                        modifier = Modifier.padding(top = 30.dp),
                        backgroundColor = Color(0xFFF6F7FB)
                    )
                    // The intensity selector is composed only while loadingIntensityState is
                    // false; while it is true, NetErrorView is drawn over the page.
                    if (!vm.loadingIntensityState.value) {
                        PlanStressAdjustView(
                            label = getString2(R.string.C7),
                            stressPoints = vm.seekBarPoints,
                            selectedValue = vm.intensityLevel.intValue,
                            result = vm.stressResultState.value,
                            expiredHint = getString2(R.string.q2),
                            onStressSelected = { point -> vm.onStressSelected(point) }
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }

            // The button is enabled only while canStartState allows it; a click goes to
            // onStartPlanClick.
            CustomButton(
                Modifier.padding(start = 25.dp, end = 25.dp, bottom = 30.dp)
                    .fillMaxWidth(),
                59,
                5,
                16,
                getString2(R.string.e5),
                customTextStyle(
                    color = ColorWhite,
                    fontSize = 20.sp,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.Medium
                ),
                isEnable = vm.canStartState,
                backgroundColorDisabled = Color(0xFFD0D5E1),
                shadowColorDisabled = Color(0xFFE0E4ED),
                onClick = { vm.onStartPlanClick() }
            )
        }

        // Declared after the Column inside the Box, so it draws over the form. Back leaves the
        // page, and retry calls reloadIntensityOptions.
        if (vm.loadingIntensityState.value) {
            NetErrorView(onBack = { ZNavigator.pop() }) { vm.reloadIntensityOptions() }
        }

        // Count shown in the info text: 3500 for PET plans, 1500 for any other type.
        val maxCount = if (vm.planType == PlanType.PET.type) 3500 else 1500
        // Info dialog with no cancel button that cannot be closed by back press or an outside tap.
        // Its callbacks do nothing here.
        CommonVerifyDialog(
            showDialog = showFirstDialog,
            content = getString2(R.string.n1, vm.planTypeName, maxCount),
            confirmText = getString2(R.string.Z1),
            warningText = getString2(R.string.o1, vm.planTypeName),
            dismissOnBackPress = false,
            showCancelButton = false,
            dismissOnClickOutside = false,
            onCancel = {},
            onConfirm = {}
        )

        // Confirmation dialog driven by creatingPlanState; confirming calls createPlan.
        CommonVerifyDialog(
            showDialog = vm.creatingPlanState,
            content = getString2(R.string.f5),
            confirmText = getString2(R.string.X),
            cancelText = getString2(R.string.C),
            showWarning = false,
            onCancel = {},
            onConfirm = vm::createPlan
        )

        // Notice driven by showFewDialogState with a single button; both callbacks are empty.
        CommonVerifyDialog(
            showDialog = vm.showFewDialogState,
            content = getString2(R.string.U4),
            confirmText = getString2(R.string.Z1),
            showWarning = false,
            showCancelButton = false,
            onCancel = {},
            onConfirm = {}
        )

        // Composed only while planCreatingState is true. The button of its completed view replaces
        // this page by the detail page, and remarkState is passed as the planId.
        if (vm.planCreatingState.value) {
            // createStepState drives which stage the creating view shows.
            Step3CreatingView(
                isShow = vm.planCreatingState,
                createStatus = vm.createStepState,
                onBackClick = {
                    ZNavigator.navigateReplacingWithArguments(
                        url = "parent_ket_review_plan_detail_page",
                        argument = mapOf(
                            "planId" to vm.remarkState.value,
                            "kidId" to vm.kidId,
                            "showPracticeButton" to true
                        )
                    )
                }
            )
        }
    }
}

/**
 * Draws a pill label with rounded right corners and a purple horizontal gradient. Only the
 * trailing icon responds to taps, and it calls onClick; the text does not.
 */
@Composable
fun KetReviewPlanDescriptionLabel(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(0.dp, 100.dp, 100.dp, 0.dp))
            .background(
                brush = Brush.horizontalGradient(listOf(Color(0xFFD3D0F9), Color(0xFFA7A3F1)))
            )
            .padding(start = 16.dp, top = 8.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            style = customTextStyle(
                color = ColorWhite,
                fontSize = 18.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.Medium
            )
        )
        // The icon reuses the label text as its content description and takes taps without a
        // ripple.
        Image(
            painter = painterResource(id = R.mipmap.E),
            contentDescription = text,
            modifier =
                (Modifier.padding(start = 6.dp).size(20.dp)).clickableNoRipple { onClick() }
        )
    }
}
