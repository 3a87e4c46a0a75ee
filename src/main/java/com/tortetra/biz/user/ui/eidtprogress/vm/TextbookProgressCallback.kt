/*
 * Handles the Retrofit result of a textbook-progress request. It reads the body as text, parses it
 * with Gson into NetWorkResponse, and branches on the server code (1001, 103/105, 2007, or any
 * other) before deciding whether to write Chinese and English textbook state into EditProgressVM.
 * Every outcome, including an HTTP error, an empty body, a thrown exception and onFailure, builds
 * a NetWorkResponse and resumes the suspended caller's continuation with true only when that
 * response reports isSuccess() and carries data, otherwise with false. Both callbacks first remove
 * the request's tag from RetrofitUtil.callMap. The vm writes all follow one pattern: for each
 * subject present, the visible values are replaced, the original baseline is replaced only when it
 * is empty or overwrite is set, and a summary update is launched in viewModelScope without being
 * awaited.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type
import kotlin.coroutines.resume

// Applies the common textbook progress response to the view model and resumes with whether it succeeded.
class TextbookProgressCallback(
    private val tag: String,
    private val logoutOnExpire: Boolean,
    private val parseExtra: Boolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val vm: EditProgressVM,
    private val overwrite: Boolean,
) : Callback<ResponseBody> {

    /**
     * Branches first on HTTP success, then on whether a body exists, then on the parsed server
     * code. Each branch ends in exactly one continuation.resume call, and the early returns stop
     * later code from resuming the continuation a second time, which CancellableContinuation
     * rejects with an IllegalStateException.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Drops this request's entry, keyed by tag, before any parsing, so the entry is gone
        // whatever the outcome; the safe call skips this when callMap is null.
        RetrofitUtil.callMap?.remove(tag)
        // Retrofit counts HTTP 200 to 299 as successful; any other status goes to the final else,
        // which builds a failure from the status code.
        if (response.isSuccessful) {
            // body() can be null even for a successful status; that case falls through to the run
            // block below, which reports a -1000 failure.
            response.body()?.apply {
                // code and msg start empty and are set only in the normal branch when the server
                // sent data. The catch block reads them, so an exception after they are set
                // reports the server's code, while an earlier one falls back to -1001.
                var code: String? = ""
                var msg: String? = ""
                try {
                    // string() reads the one-shot body stream once; the text is kept in
                    // responseString so that the parseExtra step reparses this string instead of
                    // reading the body again.
                    val responseString = string()
                    val gson = Gson()
                    // Parsing against the raw NetWorkResponse class leaves the generic data field
                    // as untyped Gson structures such as maps and lists, which is why the normal
                    // branch later converts it back to JSON and parses it again as
                    // TextbookProgressData.
                    val result = gson.fromJson(
                        responseString,
                        NetWorkResponse::class.java
                    )
                    // The server date is stored for every response that parses, whichever code it
                    // carries, before any branching.
                    ServerDateStore.setServerDate(result.serverDate)
                    Logger.error("-----", "---tag:::${tag}---code::::${result.code}")
                    // For code 1001 the user is logged out first, and only when logoutOnExpire is
                    // set; r is then built from the server's code, msg and serverDate with a
                    // Failure status.
                    if (result.code == "1001") {
                        if (logoutOnExpire) Interfaces.userProvider.logout()
                        val r = NetWorkResponse<TextbookProgressData>(
                            code = result.code,
                            msg = result.msg ?: "",
                            serverDate = result.serverDate,
                            netStatus = NetWorkStatus.Failure
                        )
                        // The trace logs math fields, but only Chinese and English are written to
                        // the vm in this file.
                        Logger.error("EditProgressTrace", "listall response success=${r.isSuccess()} math.textbookId=${r.data?.math?.textbookId} math.textbookName=${r.data?.math?.textbookName}")
                        // Only a response that reports success and carries data updates the vm;
                        // anything else logs its msg and resumes false.
                        if (r.isSuccess() && r.data != null) {
                            val data = r.data!!
                            // currentGrade takes this subject's grade when it is non-null and
                            // otherwise keeps its old value. Because English is applied after
                            // Chinese, a response with Chinese grade 3 and English grade 4 leaves
                            // currentGrade at 4.
                            data.chinese?.let { cn ->
                                vm.currentGrade = cn.grade ?: vm.currentGrade
                                // The original textbook id is a baseline: it is taken from the
                                // first load and kept on later loads unless overwrite is set.
                                // Example: a first load sets it to A; a later load with B and
                                // overwrite false leaves the original at A while the visible id
                                // becomes B.
                                if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                                    vm.originalChineseTextbookId = cn.textbookId ?: ""
                                }
                                // Visible id, name and lesson combine id are always replaced, with
                                // a null server value turned into an empty string rather than
                                // leaving the old one.
                                vm.chineseTextbookId.value = cn.textbookId ?: ""
                                vm.chineseTextbookName.value = cn.textbookName ?: ""
                                vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                                cn.currentUnits?.let { units ->
                                    val list = units.toList()
                                    // Clearing before addAll makes the original ids mirror exactly
                                    // the latest list, with no entries left from an earlier load;
                                    // a null currentUnits leaves both id lists and the flag
                                    // untouched.
                                    if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                                    // Selected ids are always replaced by the server list.
                                    // showMathGroups becomes true only when that list is empty,
                                    // for example units [] gives true and units [u1, u2] gives
                                    // false.
                                    vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list); vm.showMathGroups.value = list.isEmpty()
                                }
                                // The summary update is launched, not awaited, so the continuation
                                // can resume before it finishes.
                                vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                            }
                            // English mirrors the Chinese steps on its own fields and runs second,
                            // so its grade overrides the Chinese one when both are non-null.
                            data.english?.let { en ->
                                vm.currentGrade = en.grade ?: vm.currentGrade
                                // Same baseline rule as Chinese: the original English textbook id
                                // changes only when it is empty or overwrite is true.
                                if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                                    vm.originalEnglishTextbookId = en.textbookId ?: ""
                                }
                                vm.englishTextbookId.value = en.textbookId ?: ""
                                vm.englishTextbookName.value = en.textbookName ?: ""
                                vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                                en.currentUnits?.let { units ->
                                    val list = units.toList()
                                    // Original English ids are replaced only when empty or
                                    // overwrite is set; the selected ids below are replaced every
                                    // time.
                                    if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                                    // englishEnabled is set to true exactly when the English unit
                                    // list is empty.
                                    vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                            }
                            // The explicit return leaves onResponse after the single resume.
                            continuation.resume(true)
                            return
                        } else {
                            // Any 1001 response that does not qualify for the vm update ends here
                            // with false.
                            Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${r.msg}")
                            continuation.resume(false)
                        }
                    } else if ((result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn") {
                        // Built like the 1001 response: server code, msg and serverDate with a
                        // Failure status.
                        val r = NetWorkResponse<TextbookProgressData>(
                            code = result.code,
                            msg = result.msg ?: "",
                            serverDate = result.serverDate,
                            netStatus = NetWorkStatus.Failure
                        )
                        Logger.error("EditProgressTrace", "listall response success=${r.isSuccess()} math.textbookId=${r.data?.math?.textbookId} math.textbookName=${r.data?.math?.textbookName}")
                        if (r.isSuccess() && r.data != null) {
                            val data = r.data!!
                            // Same Chinese update as in the 1001 branch, with the same baseline
                            // rule for the original ids.
                            data.chinese?.let { cn ->
                                vm.currentGrade = cn.grade ?: vm.currentGrade
                                if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                                    vm.originalChineseTextbookId = cn.textbookId ?: ""
                                }
                                vm.chineseTextbookId.value = cn.textbookId ?: ""
                                vm.chineseTextbookName.value = cn.textbookName ?: ""
                                vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                                cn.currentUnits?.let { units ->
                                    val list = units.toList()
                                    if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                                    vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list); vm.showMathGroups.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                            }
                            // Same English update, applied after Chinese so its grade wins.
                            data.english?.let { en ->
                                vm.currentGrade = en.grade ?: vm.currentGrade
                                if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                                    vm.originalEnglishTextbookId = en.textbookId ?: ""
                                }
                                vm.englishTextbookId.value = en.textbookId ?: ""
                                vm.englishTextbookName.value = en.textbookName ?: ""
                                vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                                en.currentUnits?.let { units ->
                                    val list = units.toList()
                                    if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                                    vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                            }
                            // The continuation is resumed before the logout below runs.
                            continuation.resume(true)
                        } else {
                            Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${r.msg}")
                            continuation.resume(false)
                        }
                        // Unlike the 1001 branch, the logout here happens after the result is
                        // reported, and again only when logoutOnExpire is set.
                        if (logoutOnExpire) Interfaces.userProvider.logout()
                        // Returns so that nothing after this branch runs.
                        return
                    } else if (result.code == "2007") {
                        // For 2007 the provider hook runs before the response is built; no logout
                        // happens here, whatever logoutOnExpire is.
                        Interfaces.userProvider.onCode2007()
                        // The code is written as the literal 2007, the same value the condition
                        // just matched.
                        val r = NetWorkResponse<TextbookProgressData>(
                            code = "2007",
                            msg = result.msg ?: "",
                            serverDate = result.serverDate,
                            netStatus = NetWorkStatus.Failure
                        )
                        Logger.error("EditProgressTrace", "listall response success=${r.isSuccess()} math.textbookId=${r.data?.math?.textbookId} math.textbookName=${r.data?.math?.textbookName}")
                        // The vm update below is the same pattern as in the other branches and
                        // runs only on success with data.
                        if (r.isSuccess() && r.data != null) {
                            val data = r.data!!
                            data.chinese?.let { cn ->
                                vm.currentGrade = cn.grade ?: vm.currentGrade
                                if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                                    vm.originalChineseTextbookId = cn.textbookId ?: ""
                                }
                                vm.chineseTextbookId.value = cn.textbookId ?: ""
                                vm.chineseTextbookName.value = cn.textbookName ?: ""
                                vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                                cn.currentUnits?.let { units ->
                                    val list = units.toList()
                                    if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                                    vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list); vm.showMathGroups.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                            }
                            data.english?.let { en ->
                                vm.currentGrade = en.grade ?: vm.currentGrade
                                if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                                    vm.originalEnglishTextbookId = en.textbookId ?: ""
                                }
                                vm.englishTextbookId.value = en.textbookId ?: ""
                                vm.englishTextbookName.value = en.textbookName ?: ""
                                vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                                en.currentUnits?.let { units ->
                                    val list = units.toList()
                                    if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                                    vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                            }
                            // One resume per branch; the if-else chain ends here, so no return is
                            // needed.
                            continuation.resume(true)
                        } else {
                            Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${r.msg}")
                            continuation.resume(false)
                        }
                    } else {
                        // Runs for every code not handled above, before the textbook data is
                        // looked at.
                        if (result.extra != null) {
                            // Only an extra of type badge with a non-empty data list touches the
                            // medals; any other extra is ignored.
                            if (result.extra!!.type == "badge") {
                                if (!result.extra!!.data.isNullOrEmpty()) {
                                    val userProvider = Interfaces.userProvider
                                    // Clearing first makes medalList hold only this response's
                                    // badges, not ones from earlier responses.
                                    userProvider.medalList.clear()
                                    userProvider.medalList.addAll(result.extra!!.data!!)
                                    // showMedals is called only after the list has been filled.
                                    userProvider.showMedals()
                                }
                            }
                        }
                        // data stays null when the server sent no data, which makes the response
                        // below fail the data check and resume false.
                        var data: TextbookProgressData? = null
                        // Besides converting data, this block records the server's msg and code so
                        // that the catch block can report them if a later step throws.
                        result.data?.let {
                            msg = result.msg
                            code = result.code
                            // Round-tripping through JSON turns the untyped Gson structure into a
                            // typed TextbookProgressData using the TypeToken.
                            val dataStr = gson.toJson(result.data)
                            val type: Type = object : TypeToken<TextbookProgressData>() {}.type
                            // The !! throws when the conversion yields null; the catch block then
                            // reports the server code already stored above instead of -1001.
                            data = gson.fromJson<TextbookProgressData>(dataStr, type)!!
                            // With parseExtra, the raw text of the data member is also kept on the
                            // response as rawData.
                            if (parseExtra) {
                                // Reparses the stored responseString, because the body stream has
                                // already been read.
                                val jsonElement = JsonParser.parseString(responseString)
                                val dataJson = jsonElement.asJsonObject.get("data")
                                // Objects and arrays are written back as JSON text, while a
                                // primitive gives its bare value: a data of 5 yields 5 and a data
                                // of "abc" yields abc without quotes.
                                val extraString: String = when {
                                    dataJson.isJsonObject -> Gson().toJson(dataJson.asJsonObject)
                                    dataJson.isJsonArray -> Gson().toJson(dataJson.asJsonArray)
                                    dataJson.isJsonPrimitive -> dataJson.asString
                                    dataJson.isJsonNull -> ""
                                    else -> ""
                                }
                                // A missing server code becomes -1000 here, and the status is
                                // Success whatever the code was.
                                val newResult = NetWorkResponse(
                                    code = result.code ?: "-1000",
                                    msg = result.msg ?: "",
                                    data = data,
                                    netStatus = NetWorkStatus.Success,
                                    serverDate = result.serverDate,
                                    rawData = extraString
                                )
                                // From here on the same success check and vm update as the other
                                // branches, on the typed data.
                                Logger.error("EditProgressTrace", "listall response success=${newResult.isSuccess()} math.textbookId=${newResult.data?.math?.textbookId} math.textbookName=${newResult.data?.math?.textbookName}")
                                if (newResult.isSuccess() && newResult.data != null) {
                                    val d = newResult.data!!
                                    // Chinese fields are written first, in the same order and with
                                    // the same baseline rule as elsewhere.
                                    d.chinese?.let { cn ->
                                        vm.currentGrade = cn.grade ?: vm.currentGrade
                                        if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                                            vm.originalChineseTextbookId = cn.textbookId ?: ""
                                        }
                                        vm.chineseTextbookId.value = cn.textbookId ?: ""
                                        vm.chineseTextbookName.value = cn.textbookName ?: ""
                                        vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                                        cn.currentUnits?.let { units ->
                                            val list = units.toList()
                                            if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                                            vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list)
                                            vm.showMathGroups.value = list.isEmpty()
                                        }
                                        vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                                    }
                                    // English fields follow, so English's grade wins when both
                                    // subjects carry one.
                                    d.english?.let { en ->
                                        vm.currentGrade = en.grade ?: vm.currentGrade
                                        if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                                            vm.originalEnglishTextbookId = en.textbookId ?: ""
                                        }
                                        vm.englishTextbookId.value = en.textbookId ?: ""
                                        vm.englishTextbookName.value = en.textbookName ?: ""
                                        vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                                        en.currentUnits?.let { units ->
                                            val list = units.toList()
                                            if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                                            vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                                        }
                                        vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                                    }
                                    // Reports success only after both subjects have been written.
                                    continuation.resume(true)
                                } else { Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${newResult.msg}"); continuation.resume(false) }
                                // Leaves the apply block so the non-parseExtra response below is
                                // not built and the continuation is not resumed a second time.
                                return@apply
                            }
                        }
                        // Reached when parseExtra is false or when the server sent no data; in the
                        // second case data is null and the check below resumes false.
                        val newResult = NetWorkResponse(
                            code = result.code ?: "-1000",
                            msg = result.msg ?: "",
                            data = data,
                            netStatus = NetWorkStatus.Success,
                            serverDate = result.serverDate
                        )
                        Logger.error("EditProgressTrace", "listall response success=${newResult.isSuccess()} math.textbookId=${newResult.data?.math?.textbookId} math.textbookName=${newResult.data?.math?.textbookName}")
                        // Success with data writes the vm; any other result is logged and reported
                        // as false.
                        if (newResult.isSuccess() && newResult.data != null) {
                            val d = newResult.data!!
                            // Chinese update with the same rules: grade fallback, baseline only
                            // when empty or overwrite, visible values always replaced.
                            d.chinese?.let { cn ->
                                vm.currentGrade = cn.grade ?: vm.currentGrade
                                if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                                    vm.originalChineseTextbookId = cn.textbookId ?: ""
                                }
                                vm.chineseTextbookId.value = cn.textbookId ?: ""
                                vm.chineseTextbookName.value = cn.textbookName ?: ""
                                vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                                cn.currentUnits?.let { units ->
                                    val list = units.toList()
                                    if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                                    vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list)
                                    vm.showMathGroups.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                            }
                            // English update, run second.
                            d.english?.let { en ->
                                vm.currentGrade = en.grade ?: vm.currentGrade
                                if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                                    vm.originalEnglishTextbookId = en.textbookId ?: ""
                                }
                                vm.englishTextbookId.value = en.textbookId ?: ""
                                vm.englishTextbookName.value = en.textbookName ?: ""
                                vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                                en.currentUnits?.let { units ->
                                    val list = units.toList()
                                    if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                                    vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                                }
                                vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                            }
                            // Reports true after both subjects are applied.
                            continuation.resume(true)
                        } else {
                            Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${newResult.msg}")
                            continuation.resume(false)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or the vm writes in the try block ends
                    // here, and the message is logged under the RetrofitUtil tag.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Example: if the body is not valid JSON, code is still empty, so the failure
                    // code is -1001; if the typed conversion threw after code had been set to the
                    // server value, that value is used instead.
                    val code = code.let {
                        if (it.isNullOrEmpty()) "-1001" else it
                    }
                    // An empty or null msg is replaced by the network_error string resource.
                    val msg = msg.let {
                        if (it.isNullOrEmpty()) getString(R.string.network_error) else it
                    }
                    // The failure carries no serverDate and no data, and its status is Failure.
                    val r = NetWorkResponse<TextbookProgressData>(
                        code = code!!,
                        msg = msg!!,
                        netStatus = NetWorkStatus.Failure
                    )
                    Logger.error("EditProgressTrace", "listall response success=${r.isSuccess()} math.textbookId=${r.data?.math?.textbookId} math.textbookName=${r.data?.math?.textbookName}")
                    // Same success check as every other branch before the vm writes.
                    if (r.isSuccess() && r.data != null) {
                        val d = r.data!!
                        // Chinese update with the shared rules.
                        d.chinese?.let { cn ->
                            vm.currentGrade = cn.grade ?: vm.currentGrade
                            if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                                vm.originalChineseTextbookId = cn.textbookId ?: ""
                            }
                            vm.chineseTextbookId.value = cn.textbookId ?: ""
                            vm.chineseTextbookName.value = cn.textbookName ?: ""
                            vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                            cn.currentUnits?.let { units ->
                                val list = units.toList()
                                if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                                vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list)
                                vm.showMathGroups.value = list.isEmpty()
                            }
                            vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                        }
                        // English update with the shared rules.
                        d.english?.let { en ->
                            vm.currentGrade = en.grade ?: vm.currentGrade
                            if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                                vm.originalEnglishTextbookId = en.textbookId ?: ""
                            }
                            vm.englishTextbookId.value = en.textbookId ?: ""
                            vm.englishTextbookName.value = en.textbookName ?: ""
                            vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                            en.currentUnits?.let { units ->
                                val list = units.toList()
                                if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                                vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                            }
                            vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                        }
                        // Resumes true only if the check above passed.
                        continuation.resume(true)
                    } else { Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${r.msg}"); continuation.resume(false) }
                }
            }
                ?: run {
                // A successful status with no body is reported with code -1000 and the
                // network_error text.
                val failureResponse = NetWorkResponse<TextbookProgressData>(
                    code = "-1000",
                    msg = getString(R.string.network_error),
                    netStatus = NetWorkStatus.Failure
                )
                Logger.error("EditProgressTrace", "listall response success=${failureResponse.isSuccess()} math.textbookId=${failureResponse.data?.math?.textbookId} math.textbookName=${failureResponse.data?.math?.textbookName}")
                // The same check and vm writes as the other branches follow.
                if (failureResponse.isSuccess() && failureResponse.data != null) {
                    val d = failureResponse.data!!
                    // Chinese update, as in the other branches.
                    d.chinese?.let { cn ->
                        vm.currentGrade = cn.grade ?: vm.currentGrade
                        if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                            vm.originalChineseTextbookId = cn.textbookId ?: ""
                        }
                        vm.chineseTextbookId.value = cn.textbookId ?: ""
                        vm.chineseTextbookName.value = cn.textbookName ?: ""
                        vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                        cn.currentUnits?.let { units ->
                            val list = units.toList()
                            if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                            vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list)
                            vm.showMathGroups.value = list.isEmpty()
                        }
                        vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                    }
                    // English update, as in the other branches.
                    d.english?.let { en ->
                        vm.currentGrade = en.grade ?: vm.currentGrade
                        if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                            vm.originalEnglishTextbookId = en.textbookId ?: ""
                        }
                        vm.englishTextbookId.value = en.textbookId ?: ""
                        vm.englishTextbookName.value = en.textbookName ?: ""
                        vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                        en.currentUnits?.let { units ->
                            val list = units.toList()
                            if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                            vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                        }
                        vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                    }
                    // Single resume for the empty-body case.
                    continuation.resume(true)
                } else { Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${failureResponse.msg}"); continuation.resume(false) }
            }
        } else {
            // The HTTP status becomes the code as text, so a 404 status gives code 404 with the
            // status message as msg.
            val errorResponse = NetWorkResponse<TextbookProgressData>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                netStatus = NetWorkStatus.Failure
            )
            Logger.error("EditProgressTrace", "listall response success=${errorResponse.isSuccess()} math.textbookId=${errorResponse.data?.math?.textbookId} math.textbookName=${errorResponse.data?.math?.textbookName}")
            // Same success check and vm update as the other branches.
            if (errorResponse.isSuccess() && errorResponse.data != null) {
                val d = errorResponse.data!!
                // Chinese update, as in the other branches.
                d.chinese?.let { cn ->
                    vm.currentGrade = cn.grade ?: vm.currentGrade
                    if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                        vm.originalChineseTextbookId = cn.textbookId ?: ""
                    }
                    vm.chineseTextbookId.value = cn.textbookId ?: ""
                    vm.chineseTextbookName.value = cn.textbookName ?: ""
                    vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                    cn.currentUnits?.let { units ->
                        val list = units.toList()
                        if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                        vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list)
                        vm.showMathGroups.value = list.isEmpty()
                    }
                    vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
                }
                // English update, as in the other branches.
                d.english?.let { en ->
                    vm.currentGrade = en.grade ?: vm.currentGrade
                    if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                        vm.originalEnglishTextbookId = en.textbookId ?: ""
                    }
                    vm.englishTextbookId.value = en.textbookId ?: ""
                    vm.englishTextbookName.value = en.textbookName ?: ""
                    vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                    en.currentUnits?.let { units ->
                        val list = units.toList()
                        if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                        vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                    }
                    vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
                }
                // Single resume for the HTTP error case.
                continuation.resume(true)
            } else { Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${errorResponse.msg}"); continuation.resume(false) }
        }
    }

    /**
     * Transport failures such as a timeout land here; the throwable is not inspected or logged,
     * and the result is always code -1000 with the network_error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed here too, so the callMap entry is cleared whether the call failed or
        // got a response.
        RetrofitUtil.callMap?.remove(tag)
        val r = NetWorkResponse<TextbookProgressData>(
            code = "-1000",
            msg = getString(R.string.network_error),
            netStatus = NetWorkStatus.Failure
        )
        Logger.error("EditProgressTrace", "listall response success=${r.isSuccess()} math.textbookId=${r.data?.math?.textbookId} math.textbookName=${r.data?.math?.textbookName}")
        // Same success check as the response path; if it fails, the msg is logged and the caller
        // receives false.
        if (r.isSuccess() && r.data != null) {
            val d = r.data!!
            // Chinese update, as in the response branches.
            d.chinese?.let { cn ->
                vm.currentGrade = cn.grade ?: vm.currentGrade
                if (vm.originalChineseTextbookId.isEmpty() || overwrite) {
                    vm.originalChineseTextbookId = cn.textbookId ?: ""
                }
                vm.chineseTextbookId.value = cn.textbookId ?: ""
                vm.chineseTextbookName.value = cn.textbookName ?: ""
                vm.chineseLessonCombineId.value = cn.currentUnitSummary ?: ""
                cn.currentUnits?.let { units ->
                    val list = units.toList()
                    if (vm.originalChineseIds.isEmpty() || overwrite) { vm.originalChineseIds.clear(); vm.originalChineseIds.addAll(list) }
                    vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(list)
                    vm.showMathGroups.value = list.isEmpty()
                }
                vm.viewModelScope.launch { vm.updateChineseSummary(cn) }
            }
            // English update, as in the response branches.
            d.english?.let { en ->
                vm.currentGrade = en.grade ?: vm.currentGrade
                if (vm.originalEnglishTextbookId.isEmpty() || overwrite) {
                    vm.originalEnglishTextbookId = en.textbookId ?: ""
                }
                vm.englishTextbookId.value = en.textbookId ?: ""
                vm.englishTextbookName.value = en.textbookName ?: ""
                vm.englishLessonCombineId.value = en.currentUnitSummary ?: ""
                en.currentUnits?.let { units ->
                    val list = units.toList()
                    if (vm.originalEnglishIds.isEmpty() || overwrite) { vm.originalEnglishIds.clear(); vm.originalEnglishIds.addAll(list) }
                    vm.selectedEnglishIds.clear(); vm.selectedEnglishIds.addAll(list); vm.englishEnabled.value = list.isEmpty()
                }
                vm.viewModelScope.launch { vm.updateEnglishSummary(en) }
            }
            // Single resume for the failure path.
            continuation.resume(true)
        } else { Logger.error("EditProgressTrace", "fetchCommonTextbookProgress failed msg=${r.msg}"); continuation.resume(false) }
    }
}
