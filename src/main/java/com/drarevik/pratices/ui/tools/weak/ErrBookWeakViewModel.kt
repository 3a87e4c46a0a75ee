/*
 * Keeps Compose state for starting an error-book practice: question count, loading and failure
 * flags, filter options and the chosen option id. Construction posts to the practice stats
 * endpoint, and FilterOptionsCallback writes the result back into these fields. startPractice then
 * copies the count and the chosen option into PracticeParams for the practice provider, and
 * printBitmaps sends page images to the system print service.
 */
package com.drarevik.pratices.ui.tools.weak

import Res.R
import android.content.Context
import android.graphics.Bitmap
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarevik.pratices.utils.PrintAdapter
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.IPracticeProvider
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.getString
import com.tortetra.network.util.RetrofitUtil

class ErrBookWeakViewModel(
    val category: CategoryType,
    val grade: Int,
    val semester: Int,
    val textbookId: String? = "",
    val unitId: Int,
    val range: Int,
    val kidId:String
) : ViewModel() {

    /**
     * The default question count depends on the subject: 20 for MATH and 10 for every other
     * category.
     */
    val questionCount = mutableIntStateOf(if (category == CategoryType.MATH) 20 else 10)
    val loading = mutableStateOf(false)
    val failed = mutableStateOf(false)
    val filterOptions = mutableStateListOf<ErrBookWeakFilterOption>()
    /**
     * Id of the chosen filter option. The callback sets it from the server default or from the
     * last listed option, and startPractice sends it as errBookErrCountOption.
     */
    val selectedOptionId = mutableIntStateOf(0)

    init {
        getFilterOptions()
    }

    fun getFilterOptions(showLoading: Boolean=false) {
        // A request already marked as loading blocks a second one. The first load from init passes
        // showLoading=false, so that request never sets the flag.
        if (loading.value) return
        if (showLoading) {
            loading.value = true
        }
        val params = mapOf(
            "subject" to category.value, "kidId" to kidId, "range" to range, "textbookId" to textbookId,
            "unitId" to unitId
        )
        val subscribe = RetrofitUtil.apiService.post("api/app/v1/mistake/notebook/practise/stats", params)
        // The call is registered under its endpoint path in the shared call map, and the callback
        // removes that entry when the request completes or fails.
        RetrofitUtil.callMap["api/app/v1/mistake/notebook/practise/stats"] = subscribe
        subscribe.enqueue(FilterOptionsCallback("api/app/v1/mistake/notebook/practise/stats",true,false, this))
    }

    fun printBitmaps(
        context: Context,
        jobName: String,
        bitmaps: List<Bitmap>
    ) {
        if (bitmaps.isEmpty()) {
            return
        }
        // If there is no print service, the safe cast yields null and the print call is skipped.
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        val adapter = PrintAdapter(context, bitmaps)
        printManager?.print(jobName, adapter, PrintAttributes.Builder().build())
    }

    fun startPractice() {
        val practiceProvider: IPracticeProvider = Interfaces.practiceProvider
        val params = PracticeParams(
            categoryId = category.value,
            childId = kidId,
            practiceType = PracticeType.ERROR_BOOK,
            title = when(category) {
                CategoryType.MATH -> getString(R.string.N1)
                CategoryType.CHINESE -> getString(R.string.I1)
                else -> getString(R.string.L1)
            },
            grade = grade,
            semester = semester,
            textbookId = textbookId,
            errBookUnit = unitId,
            errBookRange = range,
            errBookQuestionCount = questionCount.intValue,
            errBookErrCountOption = selectedOptionId.intValue
        )
        practiceProvider.startPractice(params, viewModelScope)
    }
}
