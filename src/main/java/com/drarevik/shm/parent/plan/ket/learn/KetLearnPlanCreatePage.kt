/*
 * Renders the screen for setting up and starting a KET learn plan, and hands off to the plan
 * detail page once it is created. A ViewModel keyed by plan type and kid supplies the title, the
 * save state and the creation flow. The page stacks a gradient header, a mask that fades in with
 * scrolling, the title bar, the settings content and a bottom button. The button calls
 * onStartPlanClick, the dialog shown while viewModel.creating is true calls createPlan on confirm,
 * and the step view shown while submitting is true leads to the detail page.
 */
package com.drarevik.shm.parent.plan.ket.learn

import Res.R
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.shm.parent.plan.create.Step3CreatingView
import com.drarevik.shm.parent.plan.ket.KetPlanCreateVMFactory
import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanCreateViewModel
import com.tortetra.base.model.PlanType
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.LightColor
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeSystemBarsPadding

import kotlin.math.min

/**
 * KET Learn 方案创建页
 */
@Composable
fun KetLearnPlanCreatePage(
    planType: Int = PlanType.KET.type,
    kidId: String? = ""
) {
    // 按 planType 和 kidId 区分 ViewModel 实例
    val viewModelKey = "KetLearnPlanCreatePage_${planType}_${kidId}"
    // The factory gets kidId with null turned into an empty string, but the key embeds kidId as
    // given. Each planType and kidId pair therefore gets its own ViewModel within the owner; for
    // example, type 3 with kid "a" uses key "KetLearnPlanCreatePage_3_a".
    val viewModelProvider =
        KetPlanCreateVMFactory(
            planType, kidId.orEmpty()
        )
    val viewModel = viewModel<com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanCreateViewModel>(key = viewModelKey, factory = viewModelProvider)
    
    // 管理滚动状态
    val scrollState = rememberScrollState()
    // 遮罩层顶部位置：状态栏高度 + 标题栏高度
    val maskTop = remember {
        // This is the status bar height converted from px to dp, plus 44 dp for the title bar, so
        // a 24 dp status bar gives 68. It is remembered once, so a later change in status bar
        // height is not picked up.
        DensityUtil.px2dp(getStatusBarHeight()) + 44
    }
    // 遮罩透明度，随滚动距离变化
    val maskAlpha = remember {
        // The alpha is held as state so that the mask Spacer's background recomposes whenever the
        // effect below changes it.
        mutableFloatStateOf(0F)
    }
    // Keying on the scroll offset restarts this effect on every scroll change. Alpha rises
    // linearly over the first 300 px and is clamped at 1: 150 px gives 0.5, and 600 px or more
    // gives 1. The mask starts at maskTop and ends at the 408 dp gradient bottom, so the header
    // fades toward the page colour below the title bar.
    LaunchedEffect(scrollState.value) {
        maskAlpha.floatValue = min(1F, scrollState.value.toFloat() / 300)
    }
    
    // Children are drawn in order, so the gradient lies at the bottom and the dialog and step view
    // are painted over the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = PageBackgroundColor),
        contentAlignment = Alignment.TopCenter
    ) {
        // 顶部区域使用渐变背景
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(408.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFAEA8F9),
                            LightColor
                        )
                    )
                )
        )
        
        // 遮罩层，初始为透明，滚动时显示
        Spacer(
            modifier = Modifier
                .padding(top = maskTop.dp)
                .fillMaxWidth()
                .height((408 - maskTop).dp)
                .background(color = PageBackgroundColor.copy(alpha = maskAlpha.floatValue))
        )
        
        // The settings content uses weight(1f, false), so it may take at most the remaining height
        // and scroll inside it without being stretched. This keeps the button visible right below
        // short content and pinned at the bottom for long content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 自定义标题栏
            CommonTitleBar(
                title = getString2(id = R.string.k1,
                    viewModel.planTypeName
                ),
                titleStyle = customTextStyle(
                    color = TitleTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                ),
                onBackClick = {
                    ZNavigator.pop()
                },
                backgroundColor = Color.White
            )
            
            // 滚动内容区域
            KetLearnPlanSettingsContent(
                viewModel,
                modifier = Modifier
                    .padding(horizontal = spacingSize)
                    .fillMaxWidth()
                    .weight(1f, false)
                    .verticalScroll(scrollState)
            )
            // 底部按钮
            CustomButton(
                modifier = Modifier
                    .padding(start = 25.dp, end = 25.dp, bottom = 30.dp)
                    .fillMaxWidth(),
                height = 59,
                5,
                cornerRadius = 16,
                text = getString2(id = R.string.e5),
                textStyle = customTextStyle(
                    color = LightColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.sp,
                ),
                isEnable = viewModel.canSave,
                backgroundColor = Color(0xFFD0D5E1),
                shadowColor = Color(0xFFE0E4ED),
                disabledTextStyle = customTextStyle(
                    color = Color(0xFFA8AEBC),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.sp,
                )
            ) {
                // The button is enabled only while viewModel.canSave is true. Whatever happens on
                // click is decided inside onStartPlanClick.
                viewModel.onStartPlanClick()
            }
        }
        // The dialog is visible exactly while viewModel.creating is true, and outside taps do not
        // dismiss it. This page passes an empty cancel handler, so only confirming, which calls
        // createPlan, triggers anything here.
        CommonVerifyDialog(
            content = getString2(id = R.string.f5),
            confirmText = getString2(id = R.string.X),
            cancelText = getString2(id = R.string.C),
            showDialog = viewModel.creating,
            dismissOnClickOutside = false,
            onCancel = {},
            onConfirm = { viewModel.createPlan() }
        )
        // 步骤view
        if (viewModel.submitting.value) {
            // The view is composed only while submitting.value is true and receives that same
            // state object along with stepState. Its back action leaves for the detail page
            // instead of returning to this form.
            Step3CreatingView(
                isShow = viewModel.submitting,
                createStatus = viewModel.stepState,
                onBackClick = {
                    navigateToPlanDetail(viewModel)
                }
            )
        }
    }
}

/**
 * Replaces the current page with the detail page instead of pushing it. planId is read at the
 * moment this runs and is passed with the ViewModel's kidId.
 */
private fun navigateToPlanDetail(viewModel: com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanCreateViewModel) {
    ZNavigator.navigateReplacingWithArguments(
        url = "parent_ket_learn_plan_detail_page",
        argument = mapOf(
            "planId" to viewModel.planId.value,
            "kidId" to viewModel.kidId
        )
    )
}
