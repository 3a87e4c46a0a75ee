/*
 * Keeps the filter state and result lists for one subject's error notebook and sends the requests
 * that fill them. Construction calls loadData. For any subject other than MATH, loadData first
 * suspends on fetchGradeUnitOptions while unitOptions is empty. It then either shows the no-data
 * hint or calls loadListData, which skips the request when the filters match the last* fields.
 * loadErrList and loadNextPage fetch pages of items, and callback classes that receive this view
 * model handle every response. The isLoading and isLoadingMore flags keep overlapping loads from
 * starting.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.theme.appTheme

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ErrBookViewModel(val category: CategoryType) : ViewModel() {

    /**
     * Sent as pageSize with every page request in loadErrList.
     */
    val pageSize = 20
    /**
     * Ids 0 to 4 match the rangeIndex values that buildDescription turns into day counts.
     */
    val rangeOptions = mutableStateListOf(
        DropDownItem(0, "全部"),
        DropDownItem(1, "最近7天"),
        DropDownItem(2, "最近15天"),
        DropDownItem(3, "最近30天"),
        DropDownItem(4, "最近60天"),
    )
    val gradeOptions = mutableStateListOf<DropDownItem>()
    val unitOptions = mutableStateListOf<DropDownItem>()
    /**
     * Not observable, and selectGrade reads it by position, so an index must be valid for this
     * list.
     */
    val gradeUnitOptions = mutableListOf<UnitOptionsResData>()
    /**
     * Starts at 2, which buildDescription renders as 15 days.
     */
    val rangeIndex = mutableIntStateOf(2)
    /**
     * Starts at -1, and selectGrade and selectUnit return early while it is negative.
     */
    val gradeId = mutableIntStateOf(-1)
    val unitId = mutableIntStateOf(-1)
    val showEmptyState = mutableStateOf(false)
    val isLoading = mutableStateOf(false)

    //年级
    var grade = -1
    //上下册
    var semester = -1
    //教材id
    var textbookId: String = ""

    val showNoDataHint = mutableStateOf(false)
    val labels = mutableStateListOf<String>()
    val showTopSection = mutableStateOf(false)
    val items = mutableStateListOf<ListItemBean>()
    val hasMore = mutableStateOf(false)
    var pageNum = 1
    var isRefreshing = mutableStateOf(false)
    var isLoadingMore = mutableStateOf(false)

    /**
     * loadListData compares these with the current filters. At start rangeIndex is 2 and lastRange
     * is 0, so the first load always sends its request.
     */
    var lastGrade = -1
    var lastSemester = -1
    var lastUnitId = 0
    /**
     * Shown as the total count in buildDescription.
     */
    var itemCount: Int = 0
    var lastCount = 0
    var lastRange = 0

    init {
        loadData()
    }

    fun loadNextPage() {
        // Advances the page only while hasMore is set and no later page is still loading.
        if (!hasMore.value || isLoadingMore.value) {
            return
        }
        pageNum += 1
        loadErrList()
    }


    fun loadErrList() {
        // While a later page is in flight, this call sends nothing and only clears isLoading.
        if (isLoadingMore.value) {
            isLoading.value = false
            return
        }
        showEmptyState.value = false
        // Only pages after the first set isLoadingMore, so a first-page load never trips the guard
        // above.
        if(pageNum > 1){
            isLoadingMore.value = true
        }

        val call = RetrofitUtil.getServer().post(
            "api/app/v1/mistake/notebook/item/page", mapOf(
                "kidId" to Interfaces.userProvider.kidId.value,
                "subject" to category.value,
                "range" to rangeIndex.intValue,
                "unitId" to unitId.intValue,
                "textbookId" to textbookId,
                "pageNum" to pageNum,
                "pageSize" to pageSize
            )
        )
        // Registers the call under its endpoint path.
        RetrofitUtil.getCallMap().put("api/app/v1/mistake/notebook/item/page", call)
        call.enqueue(
            LoadErrListCallback(
                "api/app/v1/mistake/notebook/item/page", true, false, this@ErrBookViewModel
            )
        )
    }

    /**
     * Suspends until GradeUnitOptionsCallback resumes the continuation. loadData treats false as a
     * failure and shows the empty state.
     */
    suspend fun fetchGradeUnitOptions(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val call = RetrofitUtil.getServer().post(
                "api/app/v1/mistake/notebook/selector", mapOf(
                    "kidId" to Interfaces.userProvider.kidId.value,
                    "subject" to category.value
                )
            )
            RetrofitUtil.getCallMap().put("api/app/v1/mistake/notebook/selector", call)
            call.enqueue(
                GradeUnitOptionsCallback(
                    "api/app/v1/mistake/notebook/selector", true, false, this, continuation
                )
            )
        }
    }

    fun selectGrade(index: Int) {
        // MATH has no grade or unit filter.
        if (category == CategoryType.MATH || gradeId.intValue < 0) return
        gradeId.intValue = index
        // The unit defaults to the first lesson's unitId, or 0 when lessonList is null or empty.
        unitId.intValue = gradeUnitOptions[index].lessonList?.firstOrNull()?.unitId ?: 0
        grade = gradeUnitOptions[index].grade
        semester = gradeUnitOptions[index].semester
        textbookId = gradeUnitOptions[index].textbookId ?: ""
        // Filling unitOptions here means the next loadData does not fetch the selector options
        // again.
        unitOptions.clear()
        unitOptions.addAll(gradeUnitOptions[index].lessonList ?: emptyList())
        loadData()

    }

    fun selectRange(index: Int) {
        rangeIndex.intValue = index
        loadData()
    }

    fun selectUnit(index: Int) {
        if (category == CategoryType.MATH || gradeId.intValue < 0) return
        // The argument is stored directly as unitId, and buildDescription later looks the unit up
        // by this value.
        unitId.intValue = index
        loadData()
    }


    fun loadData() {
        // While a load runs, selections only change state, and no new request starts.
        if (isLoading.value) {
            return
        }
        isLoading.value = true
        showEmptyState.value = false
        viewModelScope.launch {
            // Options are fetched only while unitOptions is empty, which is normally the first
            // load.
            if (category != CategoryType.MATH && unitOptions.isEmpty()) {
                if (!fetchGradeUnitOptions()) {
                    isLoading.value = false
                    showEmptyState.value = true
                    return@launch
                }
            }
            // With no grades after the fetch, the list request is skipped and the hint is shown
            // instead.
            if (category != CategoryType.MATH && gradeOptions.isEmpty()) {
                showNoDataHint.value = true
                isLoading.value = false
            } else {
                loadListData()
            }
        }
    }

    private fun loadListData() {
        // 筛选条件与上次加载相同时不重复请求
        if (lastRange == rangeIndex.intValue && lastGrade == grade && lastSemester == semester && lastUnitId == unitId.intValue) {
            // isLoading must be cleared here because no callback will run.
            isLoading.value = false
            return
        }

        val call = RetrofitUtil.getServer().post(
            "api/app/v1/mistake/notebook/top", mapOf(
                "kidId" to Interfaces.userProvider.kidId.value,
                "subject" to category.value,
                "range" to rangeIndex.intValue,
                "unitId" to unitId.intValue,
                "textbookId" to textbookId
            )
        )
        RetrofitUtil.getCallMap().put("api/app/v1/mistake/notebook/top", call)
        call.enqueue(
            LoadListDataCallback(
                "api/app/v1/mistake/notebook/top", true, false, this@ErrBookViewModel
            )
        )
    }


    /**
     * Example: rangeIndex 0 gives no "近" and the highlight "全部". With rangeIndex 2, CHINESE and
     * itemCount 5, the text reads "考察范围为近15天错误的「…」共计5组字词".
     */
    fun buildDescription(): AnnotatedString {
        val builder = AnnotatedString.Builder()
        builder.append("考察范围为")
        if (rangeIndex.intValue != 0) {
            builder.append("近")
        }
        // Each highlighted segment is pushed and popped inside try/finally so the style cannot
        // spill into the plain text that follows.
        var style = builder.pushStyle(
            SpanStyle(
                color = appTheme.highlightColor,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
        )
        try {
            builder.append(
                when (rangeIndex.intValue) {
                    0 -> "全部"
                    1 -> "7天"
                    2 -> "15天"
                    3 -> "30天"
                    4 -> "60天"
                    else -> ""
                }
            )
        } finally {
            builder.pop(style)
        }
        builder.append("错误的")
        if (category != CategoryType.MATH) {
            style = builder.pushStyle(
                SpanStyle(
                    color = appTheme.highlightColor, fontWeight = FontWeight.Bold, fontSize = 12.sp
                )
            )
            try {
                // Grades are matched by unitId against gradeId. A missing match adds an empty
                // string inside the brackets.
                val grade = gradeOptions.firstOrNull { it.unitId == gradeId.intValue }
                val unit = unitOptions.firstOrNull { it.unitId == unitId.intValue }
                builder.append("「${grade?.unitName ?: ""}${unit?.unitName ?: ""}」")
            } finally {
                builder.pop(style)
            }
        }
        builder.append("共计")
        style = builder.pushStyle(
            SpanStyle(
                color = appTheme.highlightColor, fontWeight = FontWeight.Bold, fontSize = 12.sp
            )
        )
        try {
            // MATH counts with "个", and every other subject with "组".
            builder.append("$itemCount${if (category == CategoryType.MATH) "个" else "组"}")
        } finally {
            builder.pop(style)
        }
        builder.append(
            when (category) {
                CategoryType.MATH -> "易错题目特征"
                CategoryType.CHINESE -> "字词"
                CategoryType.ENGLISH -> "单词"
                else -> ""
            }
        )
        return builder.toAnnotatedString()
    }

}
