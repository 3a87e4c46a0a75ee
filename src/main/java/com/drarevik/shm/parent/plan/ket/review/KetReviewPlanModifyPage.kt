/*
 * Draws a full-screen page for changing a running plan: a gradient header, a scrolling column of
 * summary, end-date and stress controls, a bottom action area, and a stack of confirmation
 * dialogs. The page reads its state from the passed view model and hands taps, picks and
 * confirmations to its methods, keeping only a scroll state and a header alpha of its own. The
 * modify button and the stress adjust result appear only while changeCount is above zero. Each
 * dialog's visibility is bound to a show flag on the view model.
 */
package com.drarevik.shm.parent.plan.ket.review

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanDetailViewModel
import com.drarevik.shm.parent.plan.view.PlanDateEditView
import com.drarevik.shm.parent.plan.view.PlanProgressSummaryCard
import com.drarevik.shm.parent.plan.view.PlanStressAdjustView
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.resString
import com.tortetra.common.util.statusBarHeight
import com.tortetra.ui.modifier.noRippleClickable
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.TextColorPrimary
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.widget.safeStatusBarPadding
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun KetReviewPlanModifyPage(viewModel: KetReviewPlanDetailViewModel) {
    // System back and the title bar's back icon both call hideModifyPage, so leaving the page goes
    // through the same path.
    BackHandler {viewModel.hideModifyPage()}
    // The block refreshes the preview only while needRefreshPreview is true; when the block runs
    // is decided by ReviewPlanPreviewRefreshEffect.
    ReviewPlanPreviewRefreshEffect(viewModel) {
        if (viewModel.needRefreshPreview.value) {
            viewModel.refreshPreview()
        }
    }
    val scrollState = rememberScrollState()
    // Starts at 1f, but the effect below runs at once with scroll value 0 and sets it to 0.
    val alpha = remember { mutableFloatStateOf(1f) }
    // The header mask fades in between 360px and 720px of scrolling
    LaunchedEffect(scrollState.value) {
        // Keyed on the scroll value, so it reruns on every scroll change. Scroll 540 gives 540/360
        // - 1 = 0.5; scroll 200 gives a negative value, clamped to 0; scroll 900 gives 1.5,
        // clamped to 1.
        alpha.floatValue = max(0f, min(1f, (scrollState.value / 360f - 1)))
    }
    // The empty noRippleClickable takes taps on blank areas so they are handled by this box, with
    // no ripple.
    Box(Modifier.fillMaxSize().background(ColorWhite).noRippleClickable {}) {
        // A 408dp gradient backdrop sits behind the title bar and the top of the content.
        Spacer(Modifier.fillMaxWidth().height(408.dp).background(Brush.verticalGradient(listOf(Color(0x99AEA8F9), ColorWhite.copy(0.4f)))))
        // The white mask begins below the status bar, whose pixel height is converted to dp, and
        // its opacity follows the scroll-driven alpha.
        Spacer(Modifier.padding(top = DensityUtil.px2dp(statusBarHeight()).dp).fillMaxWidth().height(400.dp).background(ColorWhite.copy(alpha = alpha.floatValue)))
        Column(Modifier.fillMaxSize().safeStatusBarPadding(), Arrangement.Top, Alignment.Start) {
            CommonTitleBar(title = R.string.n4.resString, backIcon = R.mipmap.l, backgroundColor = Color.Transparent, titleStyle = textStyle(color = TextColorPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 25.sp), onBackClick = {viewModel.hideModifyPage()})
            // weight(1f) gives the scroll column the leftover height, so the button and stop text
            // below stay at the bottom.
            Column(Modifier.padding(horizontal = spacingSize).fillMaxWidth().weight(1f).verticalScroll(scrollState), Arrangement.Top, Alignment.Start) {
                PlanProgressSummaryCard(viewModel.progressSummaryData, onActionClick = {viewModel.requestStatusAction()})
                PlanDateEditView(R.string.A7.resString, viewModel.planStartDate, viewModel.planEndDate.value, pickerLabel = R.string.A7.resString, supportingText = viewModel.endDateTip) { viewModel.onEndDateSelected(it) }
                // Before any change the adjust result is passed as null.
                PlanStressAdjustView(R.string.C7.resString, viewModel.stressPoints, viewModel.selectedStressIndex.intValue,
                    if (viewModel.changeCount.intValue > 0) viewModel.stressAdjustResult.value else null, R.string.q2.resString){viewModel.onStressSelected(it)}
            }
            if (viewModel.changeCount.intValue > 0) {
                // Enabled state comes from modifyEnabled; the button is only composed once at
                // least one change exists.
                CustomButton(Modifier.padding(bottom = 20.dp, start = spacingSize, end = spacingSize), height = 59, text = R.string.n4.resString, textStyle = textStyle(color = ColorWhite, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp), isEnable = viewModel.modifyEnabled, backgroundColor = Color(0xFFD0D5E1)){viewModel.modifyPlan()}
            }
            // Draws a 1dp underline in the warning colour, 3dp above the text's bottom edge;
            // tapping calls requestStopPlan.
            Text(text = R.string.r4.resString,
                style = textStyle(color = appColors.warning, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 20.dp).drawBehind { drawLine(appColors.warning, Offset(y = size.height - 3.dp.toPx(), x = 0f), Offset(size.width, size.height - 3.dp.toPx()), 1.dp.toPx()) }.noRippleClickable { viewModel.requestStopPlan() })
        }
        // The empty lambda means the page does nothing when this dialog asks to be dismissed.
        LoadingDialog(viewModel.showLoading) {}
        // Confirming sets the plan status to Pause; cancel runs nothing here, and outside taps do
        // not dismiss it.
        CommonVerifyDialog(
            viewModel.showPauseDialog, content = R.string.D7.resString,
            cancelText = R.string.C.resString, confirmText = R.string.X.resString, dismissOnClickOutside = false, onCancel = {}, onConfirm = {viewModel.updatePlanStatus(PlanStatus.Pause)}
        )
        // Same setup as the pause dialog, but confirming sets the status to Doing.
        CommonVerifyDialog(
            viewModel.showResumeDialog, content = R.string.E7.resString,
            cancelText = R.string.C.resString, confirmText = R.string.X.resString, dismissOnClickOutside = false, onCancel = {}, onConfirm = {viewModel.updatePlanStatus(PlanStatus.Doing)}
        )
        // Unlike the pause and resume dialogs, this one leaves dismissOnClickOutside at the
        // dialog's default.
        CommonVerifyDialog(
            viewModel.showStopDialog, content = R.string.F7.resString,
            cancelText = R.string.C.resString, confirmText = R.string.X.resString, onCancel = {}, onConfirm = {viewModel.stopPlan()}
        )
        // A single-button notice whose confirm and cancel callbacks both do nothing in this page.
        CommonVerifyDialog(
            viewModel.showNoticeDialog, content = R.string.U4.resString, confirmText = R.string.Z1.resString, dismissOnClickOutside = false, showCancelButton = false, onCancel = {}, onConfirm = {}
        )
    }
}
