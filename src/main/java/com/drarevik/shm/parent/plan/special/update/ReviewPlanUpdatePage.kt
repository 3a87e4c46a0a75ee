/*
 * Shows a proposed update to a review plan and lets the user confirm it, all driven by the shared
 * ReviewPlanDetailViewModel. ReviewPlanUpdatePage builds the screen, and it only shows the summary
 * card and the old-versus-new table once the view model is neither loading nor refreshing. The
 * summary card and the table read the view model's state directly and never write to it. The page
 * itself writes three flags: isModifyMode to leave the update view, isProcessing to open the
 * confirm dialog, and confirmUpdate, loadPlanDetail and onBottomTextClick to hand actions back to
 * the view model.
 */
package com.drarevik.shm.parent.plan.special.update

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.shm.parent.plan.estimatedTimeMinutes
import com.drarevik.shm.parent.plan.create.LabelItem
import com.drarevik.shm.parent.plan.special.ReviewPlanDetailViewModel
import com.drarevik.shm.parent.plan.view.PlanProgressView
import com.tortetra.base.spacingSize
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.ColorTextHeading
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.ColorTextSecondary
import com.tortetra.ui.theme.ColorTitleBarText
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.roundedFontFamily
import com.tortetra.ui.widget.safeSystemBarsPadding

/**
 * 复习计划更新页
 *
 * @param vm 复习计划详情 ViewModel
 */
@Composable
fun ReviewPlanUpdatePage(vm: ReviewPlanDetailViewModel) {
    // 拦下安卓返回键
    BackHandler {
        // When vm.isUpdate is true, back leaves the destination. Otherwise it only clears
        // vm.isModifyMode and leaves the navigation stack alone, so whatever observes that flag
        // decides what appears next. The title bar's back arrow repeats this branch, so change
        // both together.
        if (vm.isUpdate) {
            ZNavigator.popBackStack()
        } else {
            vm.isModifyMode.value = false
        }
    }

    // The scroll state is remembered here, outside the conditional content column, so the list
    // keeps its position across recompositions while that column is shown.
    val state = rememberScrollState()

    // Children stack in declaration order: the gradient first, then the content column, then the
    // verify dialog, and the network error view last, so it covers everything else. The empty
    // clickableNoRipple handler makes the whole page a click target that does nothing.
    Box(
        modifier = Modifier.fillMaxSize().background(ColorWhite).clickableNoRipple { }
    ) {
        // 背景渐变
        Spacer(
            modifier = Modifier.fillMaxWidth().height(408.dp).background(
                brush = Brush.verticalGradient(
                    listOf(Color(0x99AEA8F9), ColorWhite.copy(alpha = 0.4f))
                )
            )
        )

        // ==区域1：标题栏区域==
        Column(
            modifier = Modifier.fillMaxSize().safeSystemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title bar sits outside the loading check, so it stays on screen, with its back
            // action, during loading and network errors.
            CommonTitleBar(
                title = getString2(R.string.n8),
                backIcon = R.mipmap.l,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(ColorTitleBarText, 18.sp, FontWeight.Bold, lineHeight = 25.sp),
                onBackClick = {
                    if (vm.isUpdate) {
                        ZNavigator.popBackStack()
                    } else {
                        vm.isModifyMode.value = false
                    }
                }
            )

            // The scrollable content, the confirm button and the bottom text are only composed
            // when both flags are false. When isRefreshing is true, this block is skipped and
            // NetErrorView is drawn instead, so the two states never show together. The scrolling
            // column takes weight(1f), which pushes the button and text to the bottom of the
            // screen.
            if (!vm.isLoading.value && !vm.isRefreshing.value) {
                // ==区域2：主要内容区域==
                Column(
                    modifier = Modifier.padding(horizontal = spacingSize).fillMaxWidth().weight(1f)
                        .verticalScroll(state),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 摘要
                    ReviewPlanUpdateSummaryCard(vm)

                    // 新老对比
                    ReviewPlanUpdateNewPlanView(vm)
                }

                // ==区域3：底部操作区域==
                CustomButton(
                    modifier = Modifier.padding(start = spacingSize, end = spacingSize),
                    height = 59,
                    text = getString2(R.string.p4),
                    textStyle = customTextStyle(ColorWhite, 20.sp, FontWeight.Bold, lineHeight = 28.sp),
                    onClick = { vm.isProcessing.value = true }
                )

                // The button above only sets vm.isProcessing to true. Because that same state
                // object is passed as showDialog to CommonVerifyDialog, the press opens the
                // dialog, and vm.confirmUpdate runs only from the dialog's confirm. This text link
                // goes straight to vm.onBottomTextClick, with no dialog.
                Text(
                    text = getString2(R.string.d8),
                    modifier = Modifier.padding(top = 15.dp, bottom = 30.dp)
                        .align(Alignment.CenterHorizontally)
                        .clickableNoRipple { vm.onBottomTextClick() },
                    style = customTextStyle(Color(0xFF9D9D9D), 14.sp, lineHeight = 20.sp)
                )
            }
        }

        // ==区域4：弹窗区域==
        // 验证
        CommonVerifyDialog(
            showDialog = vm.isProcessing,
            content = getString2(R.string.f8),
            dismissOnClickOutside = false,
            onCancel = { },
            onConfirm = { vm.confirmUpdate() }
        )

        // ==区域5：网络异常弹窗区域==
        if (vm.isRefreshing.value) {
            // Back here always pops the stack, whatever vm.isUpdate holds. Retry calls
            // vm.loadPlanDetail, and the normal content comes back once isRefreshing is false
            // again.
            NetErrorView(
                onBack = { ZNavigator.popBackStack() },
                onRetry = { vm.loadPlanDetail() }
            )
        }
    }
}

/**
 * 摘要视图
 *
 * @param vm 复习计划详情 ViewModel
 */
@Composable
fun ReviewPlanUpdateSummaryCard(vm: ReviewPlanDetailViewModel) {
    // 摘要
    Column(
        modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).fillMaxWidth()
            .background(ColorWhite).padding(start = 29.dp, end = 29.dp, top = 24.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row has a fixed height of 28dp and bottom alignment, so the 20sp plan name and the
        // smaller stage badge share a baseline edge. SpaceBetween pushes the badge to the far end.
        // When planDetail is null, the name is an empty string.
        Row(
            modifier = Modifier.fillMaxWidth().height(28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // 文本-计划名称
            Text(
                text = vm.planDetail.value?.planName ?: "",
                style = customTextStyle(ColorTextHeading, 20.sp, FontWeight.Bold, lineHeight = 24.sp)
            )
            // 文本-状态
            Text(
                text = when (vm.reviewStage.intValue) {
                    // vm.reviewStage is matched three times in this Text: once for the label, once
                    // for the badge fill and once for the text color. Each match uses the same
                    // cases, 0, 2 and everything else, so a new stage value must be added to all
                    // three. The same value is also passed to PlanProgressView as
                    // progressLagLevel.
                    0 -> getString2(R.string.P7)
                    2 -> getString2(R.string.S7)
                    else -> getString2(R.string.N7)
                },
                modifier = Modifier.padding(bottom = 2.dp).clip(RoundedCornerShape(4.dp))
                    .background(
                        Color(
                            when (vm.reviewStage.intValue) {
                                // Each fill reuses the RGB of the matching text color with alpha
                                // byte 0x33 instead of 0xFF. For example, 0xFF85D64E text sits on
                                // a 0x3385D64E background, a tint of about 20 percent of the same
                                // color.
                                0 -> 0x3385D64E
                                2 -> 0x33FF5656
                                else -> 0x33FF9552
                            }
                        )
                    )
                    .padding(start = 6.dp, top = 1.dp, end = 6.dp, bottom = 3.dp),
                style = customTextStyle(
                    Color(
                        when (vm.reviewStage.intValue) {
                            0 -> 0xFF85D64E
                            2 -> 0xFFFF5656
                            else -> 0xFFFF9552
                        }
                    ),
                    12.sp
                )
            )
        }
        // 进度
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 文本-进度描述
            Text(
                text = getString2(R.string.d7),
                style = customTextStyle(ColorTextSecondary, 14.sp, lineHeight = 20.sp)
            )

            // 自定义组件-进度条
            PlanProgressView(
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                currentProgress = vm.selectedCount.intValue,
                expectedProgress = vm.unitCount.intValue,
                progressLagLevel = vm.reviewStage.intValue
            )
        }
        // 文本-结束日期
        Text(
            text = getString2(R.string.z7, vm.planDetail.value?.endDate ?: ""),
            modifier = Modifier.padding(top = 10.dp),
            style = customTextStyle(ColorTextSecondary, 14.sp, lineHeight = 20.sp)
        )
        // 文本-预计完成时间
        Text(
            text = getString2(R.string.g8, vm.planDetail.value?.expectedDate ?: ""),
            modifier = Modifier.padding(top = 6.dp),
            style = customTextStyle(ColorTextSecondary, 14.sp, lineHeight = 20.sp)
        )
        // 文本-延期时间，从第 5 个字符起高亮
        Text(
            text = buildAnnotatedString {
                // delayTime falls back to 0 when planDetail is null, so the string is always
                // formatted. The highlight span runs from character index 5 to the end of that
                // string. A formatted result of 9 characters, for example, restyles indices 5 to 8
                // in red with the rounded font. The range expects the formatted text to be at
                // least five characters long.
                val time = getString2(R.string.e8, vm.planDetail.value?.delayTime ?: 0)
                append(time)
                addStyle(
                    SpanStyle(color = Color(0xFFFD5D5E), fontSize = 14.sp, fontFamily = roundedFontFamily),
                    5,
                    time.length
                )
            },
            modifier = Modifier.padding(top = 6.dp),
            style = customTextStyle(ColorTextSecondary, 14.sp)
        )
    }
}

/**
 * 新老计划对比表
 *
 * @param vm 复习计划详情 ViewModel
 */
@Composable
fun ReviewPlanUpdateNewPlanView(vm: ReviewPlanDetailViewModel) {
    // The table is one header row and four data rows, each 35dp high. Each row has a 136dp label
    // cell followed by two equal-weight cells, one for the old plan and one for the new plan. No
    // cell draws a full border. Each cell draws its own start and top lines, cells in the new-plan
    // column also draw an end line, and cells in the last row also draw a bottom line, so the grid
    // closes on the right and bottom only through those extra dividers.
    Column(
        modifier = Modifier.padding(top = 30.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // LabelItem is given a top offset of 0.dp because this column already adds 30dp of top
        // padding.
        LabelItem(getString2(R.string.m8), 0.dp)

        // 表头
        Row(
            modifier = Modifier.padding(top = 20.dp).fillMaxWidth().height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The header's label-column cell holds no text. It only carries the grey fill and its
            // left and top lines, so the corner matches the cells below it.
            Box(
                modifier = Modifier.width(136.dp).fillMaxHeight().background(Color(0xFFF3F4FA)),
                contentAlignment = Alignment.TopStart
            ) {
                // A 1dp line aligned to CenterStart at full height draws the cell's left edge. The
                // 1dp passed after the modifier is the stroke thickness.
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                // Aligned to TopCenter at full width, this draws the top edge, which also serves
                // as the line between this row and the one above.
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 原计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color(0xFFF3F4FA)),
                contentAlignment = Alignment.TopStart
            ) {
                // The old-plan header uses a grey fill with primary text. The new-plan header next
                // to it uses an orange fill with white text, marking that column out.
                Text(
                    text = getString2(R.string.h8),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 新计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color(0xFFFFC47F)),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = getString2(R.string.k8),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorWhite, 12.sp, lineHeight = 17.sp)
                )
                // The left line stays grey because it is shared with the grey-bordered old-plan
                // column. The top and end lines of new-plan cells use the yellow 0xFFFFE49A
                // instead.
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFFFE49A)
                )
                // Only new-plan cells draw an end line. This is what closes the table's right
                // edge, since no cell to the right draws a left line.
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterEnd), 1.dp, Color(0xFFFFE49A)
                )
            }
        }

        // 每日题量
        Row(
            modifier = Modifier.fillMaxWidth().height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier.width(136.dp).fillMaxHeight().background(Color(0xFFF3F4FA)),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = getString2(R.string.j8),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 原计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(ColorWhite),
                contentAlignment = Alignment.TopStart
            ) {
                // The old-plan daily count comes from vm.dailyProblemCount, which the view model
                // keeps separately from planDetail.
                Text(
                    text = getString2(R.string.s4, vm.dailyProblemCount.intValue),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 新计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color(0xFFFFF8CD)),
                contentAlignment = Alignment.TopStart
            ) {
                // The new-plan daily count reads updatedDailyProblemCount from planDetail and
                // shows 0 when the detail is not loaded, formatted with the same s4 string as the
                // old value.
                Text(
                    text = getString2(R.string.s4, vm.planDetail.value?.updatedDailyProblemCount ?: 0),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFFFE49A)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterEnd), 1.dp, Color(0xFFFFE49A)
                )
            }
        }

        // selectedIndex 对比行
        Row(
            modifier = Modifier.fillMaxWidth().height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier.width(136.dp).fillMaxHeight().background(Color(0xFFF3F4FA)),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = getString2(R.string.l8),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 原计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(ColorWhite),
                contentAlignment = Alignment.TopStart
            ) {
                // The old-plan and new-plan cells in this row both print vm.selectedIndex.intValue
                // as a raw integer, with no string resource, so the two cells always show the same
                // number.
                Text(
                    text = vm.selectedIndex.intValue.toString(),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 新计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color(0xFFFFF8CD)),
                contentAlignment = Alignment.TopStart
            ) {
                // The text matches the old-plan cell; only the fill and border colors mark it as
                // the new column.
                Text(
                    text = vm.selectedIndex.intValue.toString(),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFFFE49A)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterEnd), 1.dp, Color(0xFFFFE49A)
                )
            }
        }

        // 预计用时
        Row(
            modifier = Modifier.fillMaxWidth().height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier.width(136.dp).fillMaxHeight().background(Color(0xFFF3F4FA)),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = getString2(R.string.i8),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
                // The last row adds a bottom line to each cell, which closes the table's lower
                // edge. No other row draws one.
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.BottomCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 原计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(ColorWhite),
                contentAlignment = Alignment.TopStart
            ) {
                // The old estimate passes the old daily count and planDetail's
                // estimatedTimePerQuestion to estimatedTimeMinutes. The per-question value is
                // passed through as is, and may be null when the detail is missing. The result is
                // formatted with q7.
                Text(
                    text = getString2(
                        R.string.q7,
                        estimatedTimeMinutes(
                            vm.dailyProblemCount.intValue,
                            vm.planDetail.value?.estimatedTimePerQuestion
                        )
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.BottomCenter), 1.dp, Color(0xFFEAEBF1)
                )
            }

            // 新计划
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color(0xFFFFF8CD)),
                contentAlignment = Alignment.TopStart
            ) {
                // The new estimate uses the same per-question time but the updated daily count,
                // which becomes 0 when planDetail is null. The only input that differs between the
                // two columns is the count.
                Text(
                    text = getString2(
                        R.string.q7,
                        estimatedTimeMinutes(
                            vm.planDetail.value?.updatedDailyProblemCount ?: 0,
                            vm.planDetail.value?.estimatedTimePerQuestion
                        )
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(ColorTextPrimary, 12.sp, lineHeight = 17.sp)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterStart), 1.dp, Color(0xFFEAEBF1)
                )
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter), 1.dp, Color(0xFFFFE49A)
                )
                VerticalDivider(
                    Modifier.fillMaxHeight().width(1.dp).align(Alignment.CenterEnd), 1.dp, Color(0xFFFFE49A)
                )
                // The bottom line in the new-plan cell is yellow, so this cell's end and bottom
                // lines together close the table's lower-right corner.
                HorizontalDivider(
                    Modifier.fillMaxWidth().height(1.dp).align(Alignment.BottomCenter), 1.dp, Color(0xFFFFE49A)
                )
            }
        }
    }
}
