/*
 * Stores app settings and per-kid practice state as key-value pairs through SharedPrefUtils, with
 * each getter and setter pair sharing one literal key. Getters apply their own defaults when a key
 * is absent. The sign-in check depends on both sign-in methods formatting the local date with the
 * same pattern. The three unchecked-question methods build the same cache key from kidId and an
 * optional planId, so a change to that key format has to be made in all three or saved entries
 * stop being found.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.util.SharedPrefUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

object SPParamsUtil {

    // 是否同意完隐私协议
    fun isPrivacyChecked(): Boolean{
        return SharedPrefUtils.getBoolean("is_privacy_checked",false)
    }
    fun setPrivacyChecked(isCheck:Boolean){
        SharedPrefUtils.commitBoolean("is_privacy_checked",isCheck)
    }

    fun setChineseAnswerTime(time: Int) {
        SharedPrefUtils.commitInt("chinese_answer_time", time)
    }

    /**
     * Returns 8 when nothing has been stored yet.
     */
    fun getChineseAnswerTime(): Int {
        return SharedPrefUtils.getInt("chinese_answer_time", 8)
    }

    fun setChineseAutomatic(automatic: Boolean) {
        SharedPrefUtils.commitBoolean("chinese_automatic_time", automatic)
    }

    /**
     * Auto mode and push both default to on when the key has never been written.
     */
    fun isChineseAutomatic(): Boolean {
        return SharedPrefUtils.getBoolean("chinese_automatic_time", true)
    }

    fun setPushOpen(isOpen: Boolean) {
        SharedPrefUtils.commitBoolean("is_push_open", isOpen)
    }

    fun isPushOpen(): Boolean {
        return SharedPrefUtils.getBoolean("is_push_open", true)
    }

    /**
     * Stores today's date in the system default zone as yyyy-MM-dd. isSignedInToday formats the
     * current date with the same pattern and compares the two strings, so the patterns must stay
     * identical.
     */
    fun saveSignDay() {
        val currentTime = LocalDate.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val formattedMonth = currentTime.format(formatter)
        SharedPrefUtils.commitString("last_sign_day", formattedMonth)
    }

    fun isSignedInToday(): Boolean {
        val lastSignDay = SharedPrefUtils.getString("last_sign_day", "")
        val currentDay = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        return lastSignDay == currentDay
    }

    /**
     * 保存未提交的题目到sp
     */
    fun saveUncheckedQuestions(kidId: String, questionsJson: String, planId: String? = null) {
        // 对planId进行分段处理，使用统一的分隔方式
        val cacheKey = if (isNullOrBlankText(planId)) {
            "cnPracticeUnCheckCache_$kidId"
        } else {
            "cnPracticeUnCheckCache_${kidId}_${planId}"
        }
        // Example: kidId "k1" with no planId gives the key "cnPracticeUnCheckCache_k1", and with
        // planId "p2" it gives "cnPracticeUnCheckCache_k1_p2". A later save for the same kid and
        // plan overwrites the earlier one.
        SharedPrefUtils.commitString(cacheKey, questionsJson)
    }

    /**
     * 从sp获取未提交的题目
     */
    fun getUncheckedQuestions(kidId: String, planId: String? = null): String? {
        // 对planId进行分段处理，使用统一的分隔方式
        val cacheKey = if (isNullOrBlankText(planId)) {
            "cnPracticeUnCheckCache_$kidId"
        } else {
            "cnPracticeUnCheckCache_${kidId}_${planId}"
        }
        // Passes null as the default, so a key that was never written yields null.
        return SharedPrefUtils.getString(cacheKey, null)
    }

    /**
     * 清除未提交的题目
     */
    fun clearUncheckedQuestions(kidId: String, planId: String? = null) {
        // 对planId进行分段处理，使用统一的分隔方式
        val cacheKey = if (isNullOrBlankText(planId)) {
            "cnPracticeUnCheckCache_$kidId"
        } else {
            "cnPracticeUnCheckCache_${kidId}_${planId}"
        }
        // Clearing writes an empty string under the key instead of deleting it.
        SharedPrefUtils.commitString(cacheKey, "")
    }

    /**
     * 保存提交未成功的练习参数
     */
    fun saveParams(kidId: String, params: Map<String, Any>) {
        // The whole map is serialized to one JSON string with Gson under "submitParams_" plus the
        // kidId, replacing any earlier value for that kid.
        SharedPrefUtils.commitString("submitParams_$kidId", Gson().toJson(params))
    }

    /**
     * 是否展示过pro购买提示框
     */
    fun isProBuyTipShown(): Boolean{
        return SharedPrefUtils.getBoolean("is_pro_buy_tip_shown",false)
    }
    fun setProBuyTipShown(isShown:Boolean){
        SharedPrefUtils.putBoolean("is_pro_buy_tip_shown",isShown)
    }

    /**
     * 应用启动次数加一
     */
    fun incrementAppStartCount() {
        // The count starts from 0 when the key is absent, so the first launch stores 1.
        val currentCount = SharedPrefUtils.getInt("app_start_count", 0)
        SharedPrefUtils.putInt("app_start_count", currentCount + 1)
    }

    /**
     * 获取应用启动次数
     */
    fun getAppStartCount(): Int {
        return SharedPrefUtils.getInt("app_start_count", 0)
    }

    /**
     * 获取所有 SharedPreferences 中的键
     * @return Set<String> 包含所有键的集合
     */
    fun getAllPrefKeys(): Set<String> {
        return SharedPrefUtils.getAll2().keys
    }
}
