/*
 * Fetches the daily question list for the subject of the current pager page and turns each
 * question into a print item. It renders those items to bitmaps inside a coroutine launched on the
 * given scope, waits for that job, and then hands the bitmaps to the view model for printing. The
 * print dialog flag is raised before any work starts. It is lowered again when rendering produces
 * no bitmaps, after a failure message is shown.
 */
package com.drarevik.pratices.ui.todayerr

import com.drarevik.pratices.R
import android.app.Activity
import android.graphics.Bitmap

import androidx.compose.foundation.pager.PagerState

import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.PracticeQuestionManager
import com.tortetra.base.views.print.HighRateErrItemBean
import com.tortetra.base.views.print.generateBitmaps
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString
import com.tortetra.common.util.getString2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 打印错题本操作
 */
suspend fun printErrBookAction(viewModel: TodayErrNoteBookViewModel, pageState: PagerState, scope: CoroutineScope, activity: Activity) {
    //多次重试打印
    viewModel.printDialogShown.value = true
    // The printing flag is reset while the dialog is shown, before a new attempt starts.
    viewModel.printing.value = false

    // Page 0 maps to Chinese and 1 to English, and any other index, such as 2, maps to math.
    val errBookType=when(pageState.currentPage){
        0-> CategoryType.CHINESE
        1-> CategoryType.ENGLISH
        else -> CategoryType.MATH
    }

    val dailyListFeedback = PracticeQuestionManager.getDailyQuestionList(errBookType.value, Interfaces.getUserProvider().getAvatarState().value, sessionId = "")

    val printErrBookQuestions = if(dailyListFeedback?.isSuccess == true){
        // A successful result is taken to carry a non-null question list. Each question becomes
        // one item with a fixed count of 1 and a rate of 1f, and its type is 1 for English and 2
        // for Chinese or math.
        dailyListFeedback.questions!!.map {
            HighRateErrItemBean(
                feature = it.answer,
                mistakeCount = 1,
                mistakeRate = 1f,
                displayText = it.displayText,
                type = if(errBookType == CategoryType.ENGLISH) 1 else 2
            )
        }
    }else{
        // A failed or null result shows a short message and ends the action before any bitmaps are
        // generated.
        showShortAppText(R.string.s3.getString())
        return
    }


    // Stays empty until the launched coroutine's generateBitmaps call returns.
    var bitmaps = listOf<Bitmap>()

    // launch returns at once, so the result is awaited below with join.
    val generateJob = scope.launch {
        // English gets its own subject label, while Chinese and math share the other one.
        val subjectTxt = (if (errBookType == CategoryType.ENGLISH) R.string.M0.getString() else R.string.L0.getString())
        val practiceType= R.string.K0.getString2(R.string.we.getString())
        bitmaps = generateBitmaps(activity, printErrBookQuestions , subjectTxt, practiceType, isErrorList = true)
    }


    // join suspends until the launched job ends, so bitmaps is read only after generateBitmaps has
    // assigned it. If the job is cancelled, bitmaps stays empty and the failure path below runs.
    generateJob.join()
    if (bitmaps.isNotEmpty()) {
        viewModel.printBitmaps(bitmaps)
        return
    }

    // 生成失败
    showShortAppText("打印失败")
    // Only reached when generation ended without producing bitmaps.
    viewModel.printDialogShown.value = false
}
