package com.drarevik.shm.parent.plan.special

import android.app.Activity
import android.graphics.Bitmap
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.print.generateBitmaps
import com.tortetra.common.extension.showShortAppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun printReviewPlanWithRetry(
    vm: ReviewPlanDetailViewModel,
    categoryType: CategoryType,
    scope: CoroutineScope,
    activity: Activity
) {
    val allErrorItems = vm.buildHighRateErrItems(categoryType)
    // No error items means nothing to print, so the dialog is never opened.
    if (allErrorItems.isEmpty()) return

    // 打开打印对话框
    vm.isPrintDialogShown.value = true
    vm.isPrinting.value = false

    // The launched coroutine fills this and the polling below reads it. The wait is 2 s plus 3 × 1
    // s, so 5 s in total before giving up.
    var bitmaps: List<Bitmap> = emptyList()

    // 在另一个协程中生成位图，这里轮询结果：先等 2 秒，之后每秒再检查一次，共 3 次
    scope.launch {
        val planNameTitle = vm.planDetail.value?.planName ?: ""
        val applyBtnStr = vm.note.value

        bitmaps = generateBitmaps(activity, allErrorItems, planNameTitle, applyBtnStr)
    }

    delay(2000)
    if (bitmaps.isNotEmpty()) {
        vm.printReport(bitmaps)
        return
    }

    repeat(3) {
        delay(1000)          // 每轮等待 1 秒
        if (bitmaps.isNotEmpty()) {
            vm.printReport(bitmaps)
            return
        }
    }

    showShortAppText("打印失败")   // 多次检查后仍未生成
    vm.isPrintDialogShown.value = false
}
