/*
 * Prints a plan's high-rate error items for one category. With no items it returns at once;
 * otherwise it opens the print dialog with printing off and renders bitmaps in a coroutine on the
 * given scope. It passes nonempty bitmaps to vm.printReport, or shows a failure text and closes
 * the dialog.
 */
package com.drarevik.shm.parent.plan.special

import android.app.Activity
import android.graphics.Bitmap
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.print.generateBitmaps
import com.tortetra.common.extension.showShortAppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun printReviewPlanWithRetry(
    vm: ReviewPlanDetailViewModel,
    categoryType: CategoryType,
    scope: CoroutineScope,
    activity: Activity
) {
    val allErrorItems = vm.buildHighRateErrItems(categoryType)
    if (allErrorItems.isEmpty()) return

    // 打开打印对话框
    vm.isPrintDialogShown.value = true
    vm.isPrinting.value = false

    // The launched coroutine fills this and it is read once that coroutine has finished.
    var bitmaps: List<Bitmap> = emptyList()

    // 在另一个协程中生成位图，这里等待其完成
    val job = scope.launch {
        val planNameTitle = vm.planDetail.value?.planName ?: ""
        val applyBtnStr = vm.note.value

        bitmaps = generateBitmaps(activity, allErrorItems, planNameTitle, applyBtnStr)
    }

    // Waiting here makes the bitmaps assigned inside the job visible below.
    job.join()
    if (bitmaps.isNotEmpty()) {
        vm.printReport(bitmaps)
        return
    }

    showShortAppText("打印失败")   // 生成结束后仍无位图
    vm.isPrintDialogShown.value = false
}
