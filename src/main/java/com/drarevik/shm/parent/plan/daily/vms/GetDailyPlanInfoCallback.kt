/*
 * Turns the plan query answer into the state of DailyPlanViewViewModel. Both callbacks first drop
 * the call's tag from RetrofitUtil's call map and end by calling finish, which sets the
 * load-failed flag and turns off one of two loading indicators. onResponse parses the body as a
 * NetWorkResponse, records its server date, and lets the login codes return before any plan data
 * is read. Only code "200" with data reaches apply, which converts result.data into a
 * DailyPlanInfoBean and copies it field by field into the view model; failed stays true on any
 * other path.
 */
package com.drarevik.shm.parent.plan.daily.vms

import Res.R
import com.google.gson.Gson
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of "api/app/v1/plan/regular/query": fills the daily plan page from the saved plan. Codes
 * 1001/103/105 (not on sign-in) end the login, 2007 is refused, a "badge" extra replaces the
 * medals; every outcome clears the loading flags.
 */
class GetDailyPlanInfoCallback(
    private val tag: String,
    private val showMsg: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: DailyPlanViewViewModel,
    private val showPageLoading: Boolean,
) : Callback<ResponseBody> {

    /**
     * No response at all counts as a failed load, so the retry view shows; the toast shows only
     * when showMsg was asked for.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap().remove(tag)
        finish(failed = true)
        if (showMsg) showShortAppText(getString2(R.string.fe))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The tag is removed before anything else, so it is gone on every path below, including
        // the early returns.
        RetrofitUtil.getCallMap().remove(tag)
        val body = response.body()
        // An HTTP error or an empty body is treated as failed without parsing anything.
        if (!response.isSuccessful || body == null) {
            finish(failed = true)
            if (showMsg) showShortAppText(getString2(R.string.fe))
            return
        }
        // Starts as true and becomes false only after apply has finished, so an exception in
        // parsing or in apply still ends in finish(true).
        var failed = true
        try {
            val gson = Gson()
            val result = gson.fromJson(body.string(), NetWorkResponse::class.java)
            ServerDateStore.setServerDate(result.serverDate)
            Logger.error("-----", "---tag:::" + tag + "---code::::" + result.code)
            when {
                // Example: code "103" on this plan query ends the login, while the same code only
                // ends it on other tags. These branches call finish() with failed false, so no
                // retry view shows while the login ends.
                result.code == "1001" || ((result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn") -> {
                    finish()
                    Interfaces.getUserProvider().onLoginExpired()
                    return
                }
                result.code == "2007" -> {
                    finish()
                    Interfaces.getUserProvider().onAccountDenied()
                    return
                }
            }
            // The badge extra is read for any code that gets this far, not only "200".
            result.extra?.let {
                if (it.type == "badge" && !it.data.isNullOrEmpty()) {
                    Interfaces.getUserProvider().getMedalList().clear()
                    Interfaces.getUserProvider().getMedalList().addAll(it.data!!)
                    Interfaces.getUserProvider().notifyMedalsChanged()
                }
            }
            if (result.code == "200" && result.data != null) {
                // result.data is an untyped parsed value, so it is written back to JSON and read
                // again as DailyPlanInfoBean.
                apply(gson.fromJson(gson.toJson(result.data), DailyPlanInfoBean::class.java))
                failed = false
            } else if (showMsg) {
                showShortAppText(result.msg.ifEmpty { getString2(R.string.fe) })
            }
        } catch (e: Exception) {
            Logger.logException(e)
            if (showMsg) showShortAppText(getString2(R.string.fe))
        }
        // Reached after success, after a non-200 answer and after a caught exception; only the
        // login branches return before it.
        finish(failed)
    }

    /**
     * Missing fields fall back to defaults: planStatus, settingType and flashcardMode to 1, the
     * counts and scopeLevel to 0, and lists to empty.
     */
    private fun apply(plan: DailyPlanInfoBean) = with(viewModel) {
        inputText.value = plan.planName.orEmpty()
        titleText.value = plan.currentProgress.orEmpty()
        selectedIndex.intValue = plan.historyPracticeCount ?: 0
        sliderProgress.intValue = plan.estimatedTime ?: 0
        pageIndex.intValue = plan.planStatus ?: 1
        // Each list is cleared before addAll, so a repeated load replaces the old entries instead
        // of adding to them.
        practiceDays.clear()
        practiceDays.addAll(plan.practiceDays.orEmpty())
        val count = plan.dailyProblemCount ?: 0
        // A saved count outside the default options becomes an option of its own.
        if (count > 0 && count !in getSeekBarOptions()) updateSeekBarLimit(count) else updateSeekBarLimit(0)
        dailyProblemCount.intValue = count
        difficultyIndex.intValue = count
        // Example: if no seek bar point has the saved count, indexOfFirst gives -1, which
        // coerceAtLeast turns into 0, the first point.
        selectedCount.intValue = seekBarPoints.indexOfFirst { it.value == count }.coerceAtLeast(0)
        settingType.intValue = plan.settingType ?: 1
        // copy replaces only the text and keeps the value's other fields.
        maxNewWordsInput.value = maxNewWordsInput.value.copy(text = (plan.maxNewWords ?: 0).toString())
        flashcardMode.intValue = plan.flashcardMode ?: 1
        scopeLevel.intValue = plan.scopeLevel ?: 0
        applyChineseConfig(plan.chineseConfig)
        excludeOptions.clear()
        excludeOptions.addAll(plan.excludeOptions.orEmpty())
        enabledCategories.clear()
        enabledCategories.addAll(plan.enabledCategories.orEmpty())
        // Set last, after every field has been filled.
        initialized.value = true
    }

    /** refreshing is the page's load-failed flag: it shows the retry view. */
    private fun finish(failed: Boolean = false) = with(viewModel) {
        fetching.value = false
        refreshing.value = failed
        // showPageLoading picks which indicator is turned off; the other one is left as it is.
        if (showPageLoading) pageLoading.value = false else submitting.value = false
    }
}
