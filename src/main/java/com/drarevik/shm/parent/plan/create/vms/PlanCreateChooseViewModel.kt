/*
 * Holds the plan-type choice screen's state as Compose snapshot values and loads it from the plan
 * tab endpoint. getPlanTab bumps requestSeq, cancels the previous call under the shared tag, posts
 * the kid id and hands the call to PlanTabCallback. The callback writes groups, showError and
 * loading only while its captured sequence still matches requestSeq. The first load runs from init
 * without the loading indicator, so the first refresh() call is swallowed and later calls reload
 * quietly. PlanTypeRes is turned into subject groups with legacy pet plans removed.
 */
package com.drarevik.shm.parent.plan.create.vms

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.base.model.PlanType

class PlanCreateChooseViewModel(private val kidId: String) : ViewModel() {

    /**
     * The in-flight call is stored in RetrofitUtil.callMap under this tag and cancelled by it, and
     * the identity hash ties the tag to this instance.
     */
    private val requestTag = "plan_create_tabs_${System.identityHashCode(this)}"
    // Bumped on every request and on clear; responses carrying an older value are ignored
    internal var requestSeq: Int = 0
        private set
    /**
     * Set by the first refresh() call, which the init load already covers.
     */
    private var initialized = false

    val groups: SnapshotStateList<PlanTypeGroup> = mutableStateListOf()
    val loading = mutableStateOf(false)
    val refreshing = mutableStateOf(false)
    val showError = mutableStateOf(false)
    var selectedItem: PlanTypeItem? = null

    init {
        getPlanTab(false)
    }

    override fun onCleared() {
        // Bumped before cancelling, so a callback that still arrives after clearing fails its
        // sequence check and leaves state untouched.
        requestSeq++
        RetrofitUtil.cancel(requestTag)
        super.onCleared()
    }

    fun getPlanTab(showLoading: Boolean = true) {
        // Taken before the cancel, so the cancelled call's failure callback carries an older id
        // and is dropped.
        val requestId = ++requestSeq
        RetrofitUtil.cancel(requestTag)
        if (showLoading) {
            loading.value = true
        }
        val call = RetrofitUtil.apiService.post(
            "api/app/v2/plan/tab",
            mapOf("kidId" to resolveKidId())
        )
        RetrofitUtil.callMap[requestTag] = call
        call.enqueue(PlanTabCallback(requestTag, refreshUser = true, requestId = requestId, viewModel = this))
    }

    /**
     * A blank kidId falls back to the current kid from the user provider, so both "" and "  "
     * resolve there.
     */
    internal fun resolveKidId(): String = kidId.takeIf { it.isNotBlank() }.orEmpty().ifBlank {
        Interfaces.userProvider.currentKidId.value
    }

    /** Loads the plan types again, showing the loading state (the retry of the error view). */
    fun loadData() = getPlanTab(showLoading = true)

    fun refresh() {
        if (initialized) {
            getPlanTab(showLoading = false)
        } else {
            initialized = true
        }
    }
}

fun PlanTypeRes.toPlanTypeGroups(): List<PlanTypeGroup> {
    return buildPlanTypeGroups(this)
}

private fun MutableList<PlanTypeGroup>.addGroup(
    key: String,
    title: String,
    items: List<PlanTypeItem>?
) {
    // A null or empty subject list adds no group at all, so the screen shows no empty sections.
    if (items.isNullOrEmpty()) return
    add(
        PlanTypeGroup(
            key = key,
            title = title,
            // Legacy pet plans are left out of the choices
            items = items.filterNot { it.planType == PlanType.LEGACY_PET.type }
        )
    )
}

/**
 * Groups always come out in the order Chinese, English, math, each present only when it has items.
 */
private fun buildPlanTypeGroups(res: PlanTypeRes): List<PlanTypeGroup> {
    return buildList {
        addGroup("chinese", "语文", res.chinese)
        addGroup("english", "英语", res.english)
        addGroup("math", "数学", res.math)
    }
}
