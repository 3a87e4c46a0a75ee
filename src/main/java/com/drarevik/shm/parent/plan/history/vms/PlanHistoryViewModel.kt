/*
 * Loads the plan history for the selected kid page by page and exposes the list and loading flags
 * as Compose state. getHistoryList posts the request, and PlanHistoryCallback later writes the
 * result straight into planList, page, hasMore and the flags here. Each request takes a new
 * requestSeq value, and replies that carry an older value are dropped.
 */
package com.drarevik.shm.parent.plan.history.vms

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.drarevik.shm.parent.plan.home.PlanItem
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil

/**
 * 历史计划页面的业务加载模型。
 *
 * 该模型将“请求发起、结果回调、列表去重、分页状态”集中管理。
 */
class PlanHistoryViewModel : ViewModel() {

    /** 列表页码从 1 开始，每次加载成功后更新为下一页。 */
    internal var page = 1

    /** 每页数量。 */
    private val pageSize = 10

    /** 当前宝贝 ID，作为请求参数。 */
    private val kidId: String = Interfaces.getUserProvider().getSelectedKidId().value

    /** 历史记录列表数据。 */
    val planList = mutableStateListOf<PlanItem>()

    /** 非下拉触发的首屏加载进行中。 */
    val refreshing = mutableStateOf(false)

    /** 分页加载中的标记位。 */
    val loadingMore = mutableStateOf(false)

    /** 下拉刷新状态位，独立于常规加载。 */
    val pullRefreshing = mutableStateOf(false)

    /** 页面当前是否具备继续拉取分页的能力。 */
    val hasMore = mutableStateOf(false)

    /** 首屏请求失败且列表为空时为 true。 */
    val emptyState = mutableStateOf(false)

    /** 标记分页请求是否发生错误。 */
    val loadFailed = mutableStateOf(false)

    /** 每次请求及页面销毁时自增，确保异步回调与当前轮次匹配。 */
    internal var requestSeq = 0

    /** 为当前 ViewModel 生成唯一请求标识，避免多个页面实例互相覆盖。 */
    private val requestTag = "plan_history_${System.identityHashCode(this)}"

    init {
        loadFirstPage()
    }

    override fun onCleared() {
        // Bumping the sequence first makes any reply still in flight stale, so it cannot touch
        // state after clearing.
        requestSeq++
        RetrofitUtil.cancelRequest(requestTag)
        super.onCleared()
    }

    /**
     * 发起历史列表请求。
     *
     * reset 为 true 时从第一页重新加载，fromPull 表示由下拉刷新触发。
     */
    fun getHistoryList(reset: Boolean, fromPull: Boolean = false) {
        // Any request is dropped while a first-page or pull load runs. For example, a pull during
        // the initial load does nothing.
        if (refreshing.value || pullRefreshing.value) return
        if (!reset && loadingMore.value) return
        val targetPage = if (reset) 1 else page
        // The new value is taken before the cancel below, so the callback of the cancelled page
        // request sees an old value and is ignored.
        val currentSeq = ++requestSeq
        if (reset && loadingMore.value) {
            RetrofitUtil.cancelRequest(requestTag)
            loadingMore.value = false
        }
        loadFailed.value = false

        if (reset) {
            refreshing.value = !fromPull
            pullRefreshing.value = fromPull
            emptyState.value = false
        } else {
            loadingMore.value = true
        }

        val params = mapOf(
            "kidId" to kidId,
            "page" to targetPage,
            "pageSize" to pageSize
        )

        val call = RetrofitUtil.getApiService().post("api/app/v2/plan/history",params)
        RetrofitUtil.getCallMap()[requestTag] = call
        call.enqueue(PlanHistoryCallback(requestTag, true, false, currentSeq, this, reset, targetPage))

    }

    /** Pull to refresh: the first page again, with the pull indicator. */
    fun pullRefresh() = getHistoryList(reset = true, fromPull = true)

    fun loadMore() {
        // hasMore starts false, so this does nothing until a page reply sets it.
        if (!hasMore.value || planList.isEmpty()) return
        getHistoryList(false)
    }

    fun refresh() {
        getHistoryList(true, fromPull = true)
    }

    /**
     * 初次进入页面时加载第一页。
     */
    fun loadFirstPage() {
        getHistoryList(true)
    }

}
