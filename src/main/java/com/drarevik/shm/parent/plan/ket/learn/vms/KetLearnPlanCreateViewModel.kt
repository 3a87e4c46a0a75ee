/*
 * Holds the state of the plan-creation screen and sends its two requests: a check for an existing
 * learning plan, then the create call. Both requests share requestCounter and one request tag.
 * Each callback compares its captured id with the counter and changes this view model's Compose
 * state only when the two still match. A start check that finds no plan sets creating, and
 * createPlan clears it again.
 */
package com.drarevik.shm.parent.plan.ket.learn.vms

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.drarevik.shm.parent.plan.ket.buildExistingPlanParams
import com.drarevik.shm.parent.plan.ket.createLearnPlanRequest
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil
import retrofit2.Call
import okhttp3.ResponseBody

class KetLearnPlanCreateViewModel(
  val planType: Int = PlanType.KET.type,
  kidId: String = ""
) : KetLearnPlanSettingsViewModel() {
  val planTypeName: String = PlanType.typeNameOf(planType)
  /**
   * A blank kidId argument falls back to the current kid from the user provider.
   */
  val kidId: String = kidId.ifBlank { Interfaces.userProvider.currentKidId.value }

  /**
   * identityHashCode makes the tag distinct per instance; both requests store their call under it,
   * so a later call replaces an earlier one in callMap.
   */
  private val requestTag: String = "ket_learn_create_${System.identityHashCode(this)}"
  val creating: MutableState<Boolean> = mutableStateOf(false)
  val submitting: MutableState<Boolean> = mutableStateOf(false)
  val stepState: MutableIntState = mutableIntStateOf(STATE_LOADING)
  val planId: MutableState<String> = mutableStateOf("")

  // Bumped on every request and on clear, so callbacks of older requests are ignored
  internal var requestCounter: Int = 0
  internal var createPending: Boolean = false
  internal var startPending: Boolean = false

  fun createPlan() {
    updateCanSave()
    // Refuses while a create is in flight or submitting, once a plan id exists, for types other
    // than KET and PET, or without a kid; canSave is refreshed just before.
    if (
      !canSave.value ||
        createPending ||
        submitting.value ||
        planId.value.isNotBlank() ||
        planTypeName !in listOf("KET", "PET") ||
        kidId.isBlank()
    ) return
    val requestId = ++requestCounter
    val params = buildSettings().createLearnPlanRequest(
      kidId = kidId,
      planType = planType
    )
    createPending = true
    creating.value = false
    stepState.intValue = STATE_LOADING
    submitting.value = true
    val call: Call<ResponseBody> = RetrofitUtil.apiService.post("api/app/v2/plan/create", params)
    RetrofitUtil.callMap[requestTag] = call
    // Sign-out on session errors is on and raw data is off; the callback gets the id captured
    // above.
    call.enqueue(CreatePlanCallback(requestTag, true, false, requestId, this))
  }

  fun onStartPlanClick() {
    updateCanSave()
    if (!canSave.value || startPending || createPending) return
    val requestId = ++requestCounter
    startPending = true
    val call: Call<ResponseBody> = RetrofitUtil.apiService.post(
      "api/app/v2/plan/existing",
      buildExistingPlanParams(kidId, planType, ExamVocabPlanSubtype.LEARNING.type)
    )
    RetrofitUtil.callMap[requestTag] = call
    call.enqueue(StartPlanCallback(requestTag, true, false, requestId, this))
  }

  override fun onCleared() {
    // Bumping first makes any callback that still arrives return before touching state.
    requestCounter++
    RetrofitUtil.cancelCall(requestTag)
    super.onCleared()
  }


  companion object {
    const val STATE_LOADING: Int = 1
    const val STATE_SUCCESS: Int = 2
    const val STATE_ERROR: Int = 3
  }
}
