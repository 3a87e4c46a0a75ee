/*
 * Compose-observable state for a screen where English question types are chosen in three groups
 * (Spelling, Recognition, Grammar), each with its own auto switch. Construction triggers
 * loadSettings, which posts a query and hands the result to EnglishQuestionTypeSettingCallback
 * along with this VM. isChanged compares the current switches and selected items against the
 * initial* snapshot, and both back navigation and saveSettings depend on it. pageLoading and
 * saving act as busy flags, so only one query or save runs at a time.
 */
package com.drarevik.shm.parent.plan.daily.vms

import Res.R
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.util.RetrofitUtil

class EnglishQuestionTypeSettingVM(val groupsToShow: List<String>) : ViewModel() {

    val pageLoading = mutableStateOf(false)
    val spellingTypeIds = listOf(306, 307, 308, 309, 310)
    val recognitionTypeIds = listOf(302, 303, 304, 305, 313)
    val spellingAuto = mutableStateOf(false)
    val recognitionAuto = mutableStateOf(false)
    val grammarAuto = mutableStateOf(false)
    val items = mutableStateListOf<EnglishQuestionTypeSettingItem>()
    val showExitDialog = mutableStateOf(false)
    val saving = mutableStateOf(false)
    val tipVisible = mutableStateOf(false)

    //服务器默认同步数据
    val initialSpellingTypes = mutableListOf<Int>()
    val initialRecognitionTypes = mutableListOf<Int>()
    val initialGrammarTypes = mutableListOf<String>()
    var initialSpellingAuto = false
    var initialRecognitionAuto = false
    var initialGrammarAuto = false

    init {
        // The first load uses the page-wide pageLoading flag rather than saving.
        loadSettings(true)
    }

    fun onBackPressed() {
        // With unsaved edits the exit dialog is shown instead of leaving the screen.
        if (isChanged()) showExitDialog.value = true else ZNavigator.navigateBack()
    }

    //保存设置
    fun saveSettings(closePage: Boolean) {
        // Stops a second save while one is still running.
        if (saving.value) return
        // With nothing changed, a toast is shown and no request is sent.
        if (!isChanged()) {
            showShortAppText(getString2(R.string.Tg))
            return
        }
        // Set before the request, so repeated taps stop at the guard above.
        saving.value = true
        // Spelling and recognition send idValue lists, while grammar sends codeText strings, each
        // in the order of items.
        val hashMap = hashMapOf(
            "kidId" to Interfaces.accountService().kidIdState().value,
            "subject" to 3,
            "recognitionAuto" to recognitionAuto.value,
            "recognitionTypes" to items.filter { it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value }.map { it.idValue },
            "spellingAuto" to spellingAuto.value,
            "spellingTypes" to items.filter { it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value }.map { it.idValue },
            "grammarAuto" to grammarAuto.value,
            "grammarTypes" to items.filter { it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value }.map { it.codeText },
        )

        val url = "api/app/v1/plan/regular/english/question-types/update"
        val call = RetrofitUtil.apiService().post(url, hashMap)
        // Registers the call under its url before enqueueing it.
        RetrofitUtil.callMap().put(url, call)
        call.enqueue(SaveSettingsCallback(url, true, false, this, closePage))
    }

    fun setAutoEnabled(type: EnglishQuestionTypeSettingItemType) {
        // Only the three start rows map to a switch; any other row type is ignored.
        when (type) {
            EnglishQuestionTypeSettingItemType.SpellStart -> spellingAuto.value = true
            EnglishQuestionTypeSettingItemType.TranslateStart -> recognitionAuto.value = true
            EnglishQuestionTypeSettingItemType.UseStart -> grammarAuto.value = true
            else -> {}
        }
    }

    fun setAutoDisabled(type: EnglishQuestionTypeSettingItemType) {
        when (type) {
            EnglishQuestionTypeSettingItemType.SpellStart -> spellingAuto.value = false
            EnglishQuestionTypeSettingItemType.TranslateStart -> recognitionAuto.value = false
            EnglishQuestionTypeSettingItemType.UseStart -> grammarAuto.value = false
            else -> {}
        }
    }

    fun toggleItem(item: EnglishQuestionTypeSettingItem) {
        // Only ItemData rows can be toggled.
        if (item.typeValue != EnglishQuestionTypeSettingItemType.ItemData) return
        // Blocks deselecting the last selected item of a group: if it is the only selected one,
        // the count is 1, which is below 2, so a toast is shown. Selecting an item is never
        // blocked.
        if (item.selectedState.value && items.filter { it.groupValue == item.groupValue && it.selectedState.value }.size < 2) {
            showShortAppText(getString2(R.string.X5))
            return
        }
        item.selectedState.value = !item.selectedState.value
    }

    //加载数据
    fun loadSettings(showPageLoading: Boolean = false) {
        // Either flag blocks a new load, so a load never overlaps a save or another load.
        if (saving.value || pageLoading.value) return
        // A non-initial reload shows progress through saving, which also makes saveSettings return
        // early until it ends.
        if (showPageLoading) {
            pageLoading.value = true
        } else {
            saving.value = true
        }

        val hashMap = hashMapOf(
            "kidId" to Interfaces.accountService().kidIdState().value,
            "subject" to 3,
        )

        val url = "api/app/v1/plan/regular/english/question-types/query"
        val call = RetrofitUtil.apiService().post(url, hashMap)
        RetrofitUtil.callMap().put(url, call)
        call.enqueue(EnglishQuestionTypeSettingCallback(url, true, false, showPageLoading, this))
    }

    //数据是否改变
    fun isChanged(): Boolean {
        // List comparison depends on order: an initial [306, 307] against a current [307, 306]
        // counts as changed, and the current order comes from items.
        return spellingAuto.value != initialSpellingAuto || recognitionAuto.value != initialRecognitionAuto || grammarAuto.value != initialGrammarAuto
                || items.filter { it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value }.map { it.idValue }.toList() != initialSpellingTypes.toList()
                || items.filter { it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value }.map { it.idValue }.toList() != initialRecognitionTypes.toList()
                || items.filter { it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value }.map { it.codeText }.toList() != initialGrammarTypes.toList()
    }

    /**
     * Gson type tokens capturing the target type used to parse the save and query responses.
     */
    class SaveSettingsTypeToken : TypeToken<Any>()

    class EnglishQuesTypeSettingDataTypeToken : TypeToken<EnglishQuesTypeResponse>()
}
