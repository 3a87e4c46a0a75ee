/*
 * Turns the completion of one Retrofit call for English question-type settings into state on
 * EnglishQuestionTypeSettingVM. onResponse reads the raw body, parses it with Gson into
 * NetWorkResponse, records the server date and then branches on the result code: 1001 and 2007 are
 * always failures, as are 103 and 105 outside the sign-in tag, and these can log the user out or
 * force them offline through Interfaces.userProvider. Any other code has its data converted to
 * EnglishQuesTypeResponse. Both callbacks first remove the call's tag from RetrofitUtil.callMap,
 * and every branch then clears either pageLoading or saving before touching the rest of the VM. A
 * successful result with data appends the ordered item list and the initial snapshots; any other
 * outcome, including an exception while parsing, sets tipVisible.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for a single settings request, built with the request's tag and three
 * switches. tag is the key removed from RetrofitUtil.callMap, appears in the log line and exempts
 * the sign-in tag from the 103/105 failure rule. clearUser decides whether codes 1001, 103 and 105
 * log the user out. needRawData makes the success path also keep the data member as a JSON string.
 * isPageLoad selects which busy flag on vm is cleared. All results are written into vm, which this
 * callback mutates directly.
 */
class EnglishQuestionTypeSettingCallback(
    private val tag: String,
    private val clearUser: Boolean,
    private val needRawData: Boolean,
    private val isPageLoad: Boolean,
    private val vm: EnglishQuestionTypeSettingVM,
) : Callback<ResponseBody> {

    /**
     * Called when the request produced no HTTP response at all; the throwable is not inspected, so
     * every such failure is reported alike with code -1000 and the network_error string.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed before anything else, so the callMap entry is gone even if updating
        // vm below throws; the safe call skips removal when callMap is null.
        RetrofitUtil.callMap?.remove(tag)
        val dataResult = NetWorkResponse<Any>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
        // isPageLoad tells a page load apart from a save, so only the flag matching this request's
        // kind is set to false and the other is left as it is.
        if (isPageLoad) {
            vm.pageLoading.value = false
        } else {
            vm.saving.value = false
        }
        // The list is built only when the response reports success and also carries data;
        // otherwise tipVisible is raised instead and items keeps whatever it already held.
        if (dataResult.isSuccess() && dataResult.data != null) {
            // The cast expects the data to be an EnglishQuesTypeResponse; on the onResponse
            // success path that type is produced by the TypeToken conversion.
            val serverResult = dataResult.data as EnglishQuesTypeResponse
            // Each auto flag is written twice: to the observable value the screen can change, and
            // to a plain initial field that keeps the value as loaded.
            vm.spellingAuto.value = serverResult.spellingAuto
            vm.recognitionAuto.value = serverResult.recognitionAuto
            vm.grammarAuto.value = serverResult.grammarAuto
            vm.initialSpellingAuto = serverResult.spellingAuto
            vm.initialRecognitionAuto = serverResult.recognitionAuto
            vm.initialGrammarAuto = serverResult.grammarAuto
            // Items are appended to vm.items, never cleared here, in a fixed layout: id 301
            // NewWord, then the spelling rows between 401 SpellStart and 402 SpellEnd, the
            // recognition rows between 501 TranslateStart and 502 TranslateEnd, and the grammar
            // rows between 601 UseStart and 602 UseEnd. A second successful callback on the same
            // vm would append a second copy of the whole layout.
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 301,
                type = EnglishQuestionTypeSettingItemType.NewWord,
            ))
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 401,
                type = EnglishQuestionTypeSettingItemType.SpellStart,
            ))
            // Spelling rows come from the VM's own spellingTypeIds, not from the server, so the
            // server list only decides which rows start selected. Example: spellingTypeIds [1, 2,
            // 3] with spellingTypes [2] gives three rows with only id 2 selected; an id the server
            // sends that is not in spellingTypeIds gets no row.
            vm.spellingTypeIds.forEach { id ->
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = id,
                    type = EnglishQuestionTypeSettingItemType.ItemData,
                    selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                    group = EnglishQuestionTypeGroup.Spelling
                ))
            }
            // The closing marker has to follow the last spelling row, since the layout relies on
            // start and end markers bracketing each group.
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 402,
                type = EnglishQuestionTypeSettingItemType.SpellEnd,
            ))
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 501,
                type = EnglishQuestionTypeSettingItemType.TranslateStart,
            ))
            // Recognition rows follow the same rule as spelling, using recognitionTypeIds for the
            // rows and recognitionTypes for the initial selection, grouped as Recognition.
            vm.recognitionTypeIds.forEach { id ->
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = id,
                    type = EnglishQuestionTypeSettingItemType.ItemData,
                    selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                    group = EnglishQuestionTypeGroup.Recognition
                ))
            }
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 502,
                type = EnglishQuestionTypeSettingItemType.TranslateEnd,
            ))
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 601,
                type = EnglishQuestionTypeSettingItemType.UseStart,
            ))
            // Grammar rows, unlike the other two groups, come entirely from the server: code,
            // name, description, example and the selected flag are copied from each grammarTypes
            // entry. Their ids are the list index plus 100000, so three entries get 100000, 100001
            // and 100002, and the ids follow server order rather than the code.
            serverResult.grammarTypes.forEachIndexed { index, item ->
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = index + 100000,
                    type = EnglishQuestionTypeSettingItemType.ItemData,
                    code = item.code,
                    title = item.name,
                    selected = mutableStateOf(item.selected),
                    desc = item.description,
                    example = item.example,
                    group = EnglishQuestionTypeGroup.Grammar
                ))
            }
            vm.items.add(EnglishQuestionTypeSettingItem(
                id = 602,
                type = EnglishQuestionTypeSettingItemType.UseEnd,
            ))
            // The snapshots are filled with addAll without clearing, and take the server lists
            // whole, so initialSpellingTypes may hold ids that have no row in items.
            vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
            vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
            // For grammar the snapshot keeps codes rather than the index-based ids, and only for
            // entries sent as selected. Example: entries A (selected), B (not) and C (selected)
            // leave the codes of A and C.
            vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
        } else {
            // Reached whenever the gate fails; the tip is raised and the items and snapshots are
            // left untouched.
            vm.tipVisible.value = true
        }
    }

    /**
     * Called for any HTTP response. A non-2xx status, an empty body, each special result code and
     * any exception while parsing each end in their own branch, and every branch repeats the same
     * flag reset and data gate used in onFailure.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // As in onFailure, the tag is dropped from callMap before any parsing, so a later
        // exception cannot leave the entry behind.
        RetrofitUtil.callMap?.remove(tag)
        // enWord and trWord start empty and are filled only just before the data is converted, so
        // the catch block reports the server's message and code only for exceptions thrown from
        // that point on; earlier exceptions fall back to its defaults.
        var enWord: String? = ""
        var trWord: String? = ""
        // isSuccessful covers status codes 200 to 299; any other status skips parsing and goes to
        // the else at the end of the method.
        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with an empty body is treated like a transport failure: code
            // -1000, the network_error message and Failure status.
            if (body == null) {
                val dataResult = NetWorkResponse<Any>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
                if (isPageLoad) {
                    vm.pageLoading.value = false
                } else {
                    vm.saving.value = false
                }
                // This gate behaves as in onFailure, since the failure response here is built the
                // same way.
                if (dataResult.isSuccess() && dataResult.data != null) {
                    val serverResult = dataResult.data as EnglishQuesTypeResponse
                    vm.spellingAuto.value = serverResult.spellingAuto
                    vm.recognitionAuto.value = serverResult.recognitionAuto
                    vm.grammarAuto.value = serverResult.grammarAuto
                    vm.initialSpellingAuto = serverResult.spellingAuto
                    vm.initialRecognitionAuto = serverResult.recognitionAuto
                    vm.initialGrammarAuto = serverResult.grammarAuto
                    // The blocks inside each gate are identical copies, so a change to the layout
                    // has to be made in all ten of them, across both callbacks, to keep the screen
                    // consistent.
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 301,
                        type = EnglishQuestionTypeSettingItemType.NewWord,
                    ))
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 401,
                        type = EnglishQuestionTypeSettingItemType.SpellStart,
                    ))
                    vm.spellingTypeIds.forEach { id ->
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = id,
                            type = EnglishQuestionTypeSettingItemType.ItemData,
                            selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                            group = EnglishQuestionTypeGroup.Spelling
                        ))
                    }
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 402,
                        type = EnglishQuestionTypeSettingItemType.SpellEnd,
                    ))
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 501,
                        type = EnglishQuestionTypeSettingItemType.TranslateStart,
                    ))
                    vm.recognitionTypeIds.forEach { id ->
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = id,
                            type = EnglishQuestionTypeSettingItemType.ItemData,
                            selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                            group = EnglishQuestionTypeGroup.Recognition
                        ))
                    }
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 502,
                        type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                    ))
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 601,
                        type = EnglishQuestionTypeSettingItemType.UseStart,
                    ))
                    serverResult.grammarTypes.forEachIndexed { index, item ->
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = index + 100000,
                            type = EnglishQuestionTypeSettingItemType.ItemData,
                            code = item.code,
                            title = item.name,
                            selected = mutableStateOf(item.selected),
                            desc = item.description,
                            example = item.example,
                            group = EnglishQuestionTypeGroup.Grammar
                        ))
                    }
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 602,
                        type = EnglishQuestionTypeSettingItemType.UseEnd,
                    ))
                    vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                    vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                    vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                } else {
                    vm.tipVisible.value = true
                }
                // The early return keeps a null body away from body.string() below.
                return
            }
            try {
                // string() consumes the body, which OkHttp allows only once, so the text is kept
                // in json and reused for the needRawData parse instead of reading the body again.
                val json = body.string()
                val gson = Gson()
                // Parsed against the raw NetWorkResponse class with no type argument, so
                // result.data holds Gson's generic maps, lists and primitives rather than an
                // EnglishQuesTypeResponse; the conversion happens further down. A body that is not
                // valid JSON throws here and is handled by the catch.
                val result = gson.fromJson(json, NetWorkResponse::class.java)
                // The server date is stored before any code is checked, so error responses update
                // it too.
                ServerDateStore.setServerDate(result.serverDate)
                // Every parsed response logs its tag and code at error level, whatever the code
                // turns out to be.
                com.tortetra.common.util.Logger.error("-----", "---tag:::$tag---code::::" + result.code)
                // 1001 is checked first, ahead of the 103/105 and 2007 checks; it always ends as a
                // failure, and clearUser decides whether the user is also logged out.
                if (result.code == "1001") {
                    if (clearUser) {
                        // For 1001 the logout runs before the VM is touched, whereas the 103/105
                        // branch logs out only after updating the VM.
                        Interfaces.userProvider.logout()
                    }
                    // data is passed explicitly as null, while the server's code, message and date
                    // are carried along.
                    val dataResult = NetWorkResponse<Any>(result.code, result.msg ?: "", null, serverDate = result.serverDate, status = NetWorkStatus.Failure)
                    if (isPageLoad) {
                        vm.pageLoading.value = false
                    } else {
                        vm.saving.value = false
                    }
                    // Because data was passed as null, this condition is false, so a 1001 response
                    // always ends with tipVisible set.
                    if (dataResult.isSuccess() && dataResult.data != null) {
                        // Same list construction as in every other gate; on this branch it is not
                        // reached because data is null.
                        val serverResult = dataResult.data as EnglishQuesTypeResponse
                        vm.spellingAuto.value = serverResult.spellingAuto
                        vm.recognitionAuto.value = serverResult.recognitionAuto
                        vm.grammarAuto.value = serverResult.grammarAuto
                        vm.initialSpellingAuto = serverResult.spellingAuto
                        vm.initialRecognitionAuto = serverResult.recognitionAuto
                        vm.initialGrammarAuto = serverResult.grammarAuto
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 301,
                            type = EnglishQuestionTypeSettingItemType.NewWord,
                        ))
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 401,
                            type = EnglishQuestionTypeSettingItemType.SpellStart,
                        ))
                        vm.spellingTypeIds.forEach { id ->
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = id,
                                type = EnglishQuestionTypeSettingItemType.ItemData,
                                selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                                group = EnglishQuestionTypeGroup.Spelling
                            ))
                        }
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 402,
                            type = EnglishQuestionTypeSettingItemType.SpellEnd,
                        ))
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 501,
                            type = EnglishQuestionTypeSettingItemType.TranslateStart,
                        ))
                        vm.recognitionTypeIds.forEach { id ->
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = id,
                                type = EnglishQuestionTypeSettingItemType.ItemData,
                                selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                                group = EnglishQuestionTypeGroup.Recognition
                            ))
                        }
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 502,
                            type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                        ))
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 601,
                            type = EnglishQuestionTypeSettingItemType.UseStart,
                        ))
                        serverResult.grammarTypes.forEachIndexed { index, item ->
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = index + 100000,
                                type = EnglishQuestionTypeSettingItemType.ItemData,
                                code = item.code,
                                title = item.name,
                                selected = mutableStateOf(item.selected),
                                desc = item.description,
                                example = item.example,
                                group = EnglishQuestionTypeGroup.Grammar
                            ))
                        }
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 602,
                            type = EnglishQuestionTypeSettingItemType.UseEnd,
                        ))
                        vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                        vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                        vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                    } else {
                        vm.tipVisible.value = true
                    }
                } else if ((result.code != "103" && result.code != "105") || tag == "api/app/v1/user/signIn") {
                    // 2007 forces the user offline whatever clearUser says, and is always reported
                    // as a failure.
                    if (result.code == "2007") {
                        // onForceOffline runs before the busy flag is cleared, so the user
                        // provider acts first on this branch.
                        Interfaces.userProvider.onForceOffline()
                        // The code is written as 2007, the same value result.code has on this
                        // branch; data is null.
                        val dataResult = NetWorkResponse<Any>("2007", result.msg ?: "", null, serverDate = result.serverDate, status = NetWorkStatus.Failure)
                        if (isPageLoad) {
                            vm.pageLoading.value = false
                        } else {
                            vm.saving.value = false
                        }
                        // With null data this condition is false, so after going offline the
                        // screen only shows the tip.
                        if (dataResult.isSuccess() && dataResult.data != null) {
                            val serverResult = dataResult.data as EnglishQuesTypeResponse
                            vm.spellingAuto.value = serverResult.spellingAuto
                            vm.recognitionAuto.value = serverResult.recognitionAuto
                            vm.grammarAuto.value = serverResult.grammarAuto
                            vm.initialSpellingAuto = serverResult.spellingAuto
                            vm.initialRecognitionAuto = serverResult.recognitionAuto
                            vm.initialGrammarAuto = serverResult.grammarAuto
                            // The marker items carry only an id and a type; selection state exists
                            // only on ItemData rows.
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 301,
                                type = EnglishQuestionTypeSettingItemType.NewWord,
                            ))
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 401,
                                type = EnglishQuestionTypeSettingItemType.SpellStart,
                            ))
                            vm.spellingTypeIds.forEach { id ->
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = id,
                                    type = EnglishQuestionTypeSettingItemType.ItemData,
                                    selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                                    group = EnglishQuestionTypeGroup.Spelling
                                ))
                            }
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 402,
                                type = EnglishQuestionTypeSettingItemType.SpellEnd,
                            ))
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 501,
                                type = EnglishQuestionTypeSettingItemType.TranslateStart,
                            ))
                            vm.recognitionTypeIds.forEach { id ->
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = id,
                                    type = EnglishQuestionTypeSettingItemType.ItemData,
                                    selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                                    group = EnglishQuestionTypeGroup.Recognition
                                ))
                            }
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 502,
                                type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                            ))
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 601,
                                type = EnglishQuestionTypeSettingItemType.UseStart,
                            ))
                            serverResult.grammarTypes.forEachIndexed { index, item ->
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = index + 100000,
                                    type = EnglishQuestionTypeSettingItemType.ItemData,
                                    code = item.code,
                                    title = item.name,
                                    selected = mutableStateOf(item.selected),
                                    desc = item.description,
                                    example = item.example,
                                    group = EnglishQuestionTypeGroup.Grammar
                                ))
                            }
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = 602,
                                type = EnglishQuestionTypeSettingItemType.UseEnd,
                            ))
                            vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                            vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                            vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                        } else {
                            vm.tipVisible.value = true
                        }
                    } else {
                        // The badge check runs before, and independently of, the data check, so
                        // one response can both show the medal dialog and fill the list, or show
                        // the dialog with no settings data at all.
                        if (result.extra?.type == "badge") {
                            val data = result.extra?.data
                            // The medal list is replaced only when the extra data is non-empty; an
                            // empty or missing list keeps the previous medals and shows no dialog.
                            if (!data.isNullOrEmpty()) {
                                // clear followed by addAll replaces the contents of the provider's
                                // existing list in place rather than giving it a new list.
                                Interfaces.userProvider.medalList.clear()
                                Interfaces.userProvider.medalList.addAll(result.extra?.data as Collection<MedalBean>)
                                // The dialog is shown only after the list has been refilled, so it
                                // sees the medals from this response.
                                Interfaces.userProvider.showMedalDialog()
                            }
                        }
                        // Only a non-null data member reaches the conversion; a null one goes to
                        // the else near the end with Success status but nothing to show.
                        if (result.data != null) {
                            // Recording msg and code here lets the catch report them if the
                            // conversion below fails; enWord takes the message and trWord the
                            // code.
                            enWord = result.msg
                            trWord = result.code
                            // The anonymous TypeToken subclass captures EnglishQuesTypeResponse as
                            // a reflected type that Gson can use.
                            val type = object : TypeToken<EnglishQuesTypeResponse>() {}.type
                            // The generic data is written back to JSON and read again as
                            // EnglishQuesTypeResponse. A value Gson cannot read as that type
                            // throws, and a null result is turned into an exception by !!; both
                            // are caught below with enWord and trWord already set.
                            val data = gson.fromJson<EnglishQuesTypeResponse>(gson.toJson(result.data), type)!!
                            // needRawData additionally keeps the data member as text in the
                            // response's rawData.
                            if (needRawData) {
                                // The stored json string is parsed a second time to get at the
                                // data member exactly as sent; result.data was non-null, so the
                                // member is present.
                                val value = JsonParser.parseString(json).asJsonObject.get("data")
                                // Objects and arrays come back as compact JSON text from a fresh
                                // Gson, a primitive is taken as its string form so the number 5
                                // becomes the text 5 and a string value loses its quotes, and a
                                // JSON null becomes an empty string.
                                val rawData = when {
                                    value.isJsonObject -> {
                                        val jsonObject = value.asJsonObject
                                        Gson().toJson(jsonObject)
                                    }

                                    value.isJsonArray -> {
                                        val jsonArray = value.asJsonArray
                                        Gson().toJson(jsonArray)
                                    }

                                    value.isJsonPrimitive -> {
                                        value.asString
                                    }

                                    value.isJsonNull -> {
                                        ""
                                    }

                                    else -> {
                                        ""
                                    }
                                }
                                // Built with Success status and the converted data; the code falls
                                // back to -1000 only when the server sent none.
                                val dataResult = NetWorkResponse(result.code ?: "-1000", result.msg ?: "", data, rawData = rawData, serverDate = result.serverDate, status = NetWorkStatus.Success)
                                // The flag is cleared before the gate, so the busy indicator ends
                                // whether the list gets built or the tip is shown.
                                if (isPageLoad) {
                                    vm.pageLoading.value = false
                                } else {
                                    vm.saving.value = false
                                }
                                // This is the branch where data is actually present; whether the
                                // list is built still depends on dataResult.isSuccess() for the
                                // server's code.
                                if (dataResult.isSuccess() && dataResult.data != null) {
                                    // No cast is needed here, because dataResult is typed by the
                                    // converted data.
                                    val serverResult = dataResult.data
                                    // The editable auto values are set before the rows exist, so
                                    // anything observing both sees the flags first.
                                    vm.spellingAuto.value = serverResult.spellingAuto
                                    vm.recognitionAuto.value = serverResult.recognitionAuto
                                    vm.grammarAuto.value = serverResult.grammarAuto
                                    vm.initialSpellingAuto = serverResult.spellingAuto
                                    vm.initialRecognitionAuto = serverResult.recognitionAuto
                                    vm.initialGrammarAuto = serverResult.grammarAuto
                                    // The list is appended in the same fixed order as onFailure's
                                    // copy, starting with the NewWord marker.
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 301,
                                        type = EnglishQuestionTypeSettingItemType.NewWord,
                                    ))
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 401,
                                        type = EnglishQuestionTypeSettingItemType.SpellStart,
                                    ))
                                    // Row selection reflects the server's spellingTypes as sent in
                                    // this response.
                                    vm.spellingTypeIds.forEach { id ->
                                        vm.items.add(EnglishQuestionTypeSettingItem(
                                            id = id,
                                            type = EnglishQuestionTypeSettingItemType.ItemData,
                                            selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                                            group = EnglishQuestionTypeGroup.Spelling
                                        ))
                                    }
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 402,
                                        type = EnglishQuestionTypeSettingItemType.SpellEnd,
                                    ))
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 501,
                                        type = EnglishQuestionTypeSettingItemType.TranslateStart,
                                    ))
                                    // The recognition group reuses the VM's fixed id list; only
                                    // selection comes from the server.
                                    vm.recognitionTypeIds.forEach { id ->
                                        vm.items.add(EnglishQuestionTypeSettingItem(
                                            id = id,
                                            type = EnglishQuestionTypeSettingItemType.ItemData,
                                            selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                                            group = EnglishQuestionTypeGroup.Recognition
                                        ))
                                    }
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 502,
                                        type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                                    ))
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 601,
                                        type = EnglishQuestionTypeSettingItemType.UseStart,
                                    ))
                                    // Grammar titles, descriptions and examples shown on screen
                                    // are exactly the strings from this response; nothing here
                                    // fills in missing ones.
                                    serverResult.grammarTypes.forEachIndexed { index, item ->
                                        vm.items.add(EnglishQuestionTypeSettingItem(
                                            id = index + 100000,
                                            type = EnglishQuestionTypeSettingItemType.ItemData,
                                            code = item.code,
                                            title = item.name,
                                            selected = mutableStateOf(item.selected),
                                            desc = item.description,
                                            example = item.example,
                                            group = EnglishQuestionTypeGroup.Grammar
                                        ))
                                    }
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 602,
                                        type = EnglishQuestionTypeSettingItemType.UseEnd,
                                    ))
                                    // The snapshots are taken after all rows are added, from the
                                    // same serverResult, so they match the rows' initial
                                    // selections.
                                    vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                                    vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                                    vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                                } else {
                                    vm.tipVisible.value = true
                                }
                            } else {
                                // Same as the needRawData branch except that no rawData is stored.
                                val dataResult = NetWorkResponse(result.code ?: "-1000", result.msg ?: "", data, serverDate = result.serverDate, status = NetWorkStatus.Success)
                                // The flag is cleared here for the same reason as in the raw
                                // branch: the busy state ends before the gate decides between the
                                // list and the tip.
                                if (isPageLoad) {
                                    vm.pageLoading.value = false
                                } else {
                                    vm.saving.value = false
                                }
                                // The gate passes only for a code that isSuccess() accepts, since
                                // the data here is non-null.
                                if (dataResult.isSuccess() && dataResult.data != null) {
                                    // The typed data feeds the auto flags, the three row groups
                                    // and the snapshots, in the same order as the raw branch.
                                    val serverResult = dataResult.data
                                    vm.spellingAuto.value = serverResult.spellingAuto
                                    vm.recognitionAuto.value = serverResult.recognitionAuto
                                    vm.grammarAuto.value = serverResult.grammarAuto
                                    vm.initialSpellingAuto = serverResult.spellingAuto
                                    vm.initialRecognitionAuto = serverResult.recognitionAuto
                                    vm.initialGrammarAuto = serverResult.grammarAuto
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 301,
                                        type = EnglishQuestionTypeSettingItemType.NewWord,
                                    ))
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 401,
                                        type = EnglishQuestionTypeSettingItemType.SpellStart,
                                    ))
                                    // Spelling rows are generated from vm.spellingTypeIds, so that
                                    // list has to be ready on the VM before this callback runs.
                                    vm.spellingTypeIds.forEach { id ->
                                        vm.items.add(EnglishQuestionTypeSettingItem(
                                            id = id,
                                            type = EnglishQuestionTypeSettingItemType.ItemData,
                                            selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                                            group = EnglishQuestionTypeGroup.Spelling
                                        ))
                                    }
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 402,
                                        type = EnglishQuestionTypeSettingItemType.SpellEnd,
                                    ))
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 501,
                                        type = EnglishQuestionTypeSettingItemType.TranslateStart,
                                    ))
                                    vm.recognitionTypeIds.forEach { id ->
                                        vm.items.add(EnglishQuestionTypeSettingItem(
                                            id = id,
                                            type = EnglishQuestionTypeSettingItemType.ItemData,
                                            selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                                            group = EnglishQuestionTypeGroup.Recognition
                                        ))
                                    }
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 502,
                                        type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                                    ))
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 601,
                                        type = EnglishQuestionTypeSettingItemType.UseStart,
                                    ))
                                    // Grammar ids start again at 100000 for each build, so rows
                                    // appended by an earlier callback would share ids with these.
                                    serverResult.grammarTypes.forEachIndexed { index, item ->
                                        vm.items.add(EnglishQuestionTypeSettingItem(
                                            id = index + 100000,
                                            type = EnglishQuestionTypeSettingItemType.ItemData,
                                            code = item.code,
                                            title = item.name,
                                            selected = mutableStateOf(item.selected),
                                            desc = item.description,
                                            example = item.example,
                                            group = EnglishQuestionTypeGroup.Grammar
                                        ))
                                    }
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = 602,
                                        type = EnglishQuestionTypeSettingItemType.UseEnd,
                                    ))
                                    // Duplicate ids or codes are kept as they come, because addAll
                                    // appends without checking.
                                    vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                                    vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                                    vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                                } else {
                                    // Reached when isSuccess() rejects the code even though data
                                    // was present.
                                    vm.tipVisible.value = true
                                }
                            }
                        } else {
                            // A code that is none of the special ones but has null data is
                            // reported with Success status; the gate still requires data, so the
                            // screen shows the tip.
                            val dataResult = NetWorkResponse<Any>(result.code ?: "-1000", result.msg ?: "", null, serverDate = result.serverDate, status = NetWorkStatus.Success)
                            if (isPageLoad) {
                                vm.pageLoading.value = false
                            } else {
                                vm.saving.value = false
                            }
                            // This condition is false because data was passed as null.
                            if (dataResult.isSuccess() && dataResult.data != null) {
                                val serverResult = dataResult.data as EnglishQuesTypeResponse
                                vm.spellingAuto.value = serverResult.spellingAuto
                                vm.recognitionAuto.value = serverResult.recognitionAuto
                                vm.grammarAuto.value = serverResult.grammarAuto
                                vm.initialSpellingAuto = serverResult.spellingAuto
                                vm.initialRecognitionAuto = serverResult.recognitionAuto
                                vm.initialGrammarAuto = serverResult.grammarAuto
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 301,
                                    type = EnglishQuestionTypeSettingItemType.NewWord,
                                ))
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 401,
                                    type = EnglishQuestionTypeSettingItemType.SpellStart,
                                ))
                                vm.spellingTypeIds.forEach { id ->
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = id,
                                        type = EnglishQuestionTypeSettingItemType.ItemData,
                                        selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                                        group = EnglishQuestionTypeGroup.Spelling
                                    ))
                                }
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 402,
                                    type = EnglishQuestionTypeSettingItemType.SpellEnd,
                                ))
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 501,
                                    type = EnglishQuestionTypeSettingItemType.TranslateStart,
                                ))
                                vm.recognitionTypeIds.forEach { id ->
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = id,
                                        type = EnglishQuestionTypeSettingItemType.ItemData,
                                        selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                                        group = EnglishQuestionTypeGroup.Recognition
                                    ))
                                }
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 502,
                                    type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                                ))
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 601,
                                    type = EnglishQuestionTypeSettingItemType.UseStart,
                                ))
                                serverResult.grammarTypes.forEachIndexed { index, item ->
                                    vm.items.add(EnglishQuestionTypeSettingItem(
                                        id = index + 100000,
                                        type = EnglishQuestionTypeSettingItemType.ItemData,
                                        code = item.code,
                                        title = item.name,
                                        selected = mutableStateOf(item.selected),
                                        desc = item.description,
                                        example = item.example,
                                        group = EnglishQuestionTypeGroup.Grammar
                                    ))
                                }
                                vm.items.add(EnglishQuestionTypeSettingItem(
                                    id = 602,
                                    type = EnglishQuestionTypeSettingItemType.UseEnd,
                                ))
                                vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                                vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                                vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                            } else {
                                vm.tipVisible.value = true
                            }
                        }
                    }
                } else {
                    // codes 103 and 105 fail every request except sign-in
                    val dataResult = NetWorkResponse<Any>(result.code, result.msg ?: "", null, serverDate = result.serverDate, status = NetWorkStatus.Failure)
                    // For 103 and 105 the flag is cleared before the gate and the optional logout,
                    // so the VM is settled first.
                    if (isPageLoad) {
                        vm.pageLoading.value = false
                    } else {
                        vm.saving.value = false
                    }
                    // Data was passed as null, so a 103 or 105 outside sign-in ends with the tip.
                    if (dataResult.isSuccess() && dataResult.data != null) {
                        val serverResult = dataResult.data as EnglishQuesTypeResponse
                        vm.spellingAuto.value = serverResult.spellingAuto
                        vm.recognitionAuto.value = serverResult.recognitionAuto
                        vm.grammarAuto.value = serverResult.grammarAuto
                        vm.initialSpellingAuto = serverResult.spellingAuto
                        vm.initialRecognitionAuto = serverResult.recognitionAuto
                        vm.initialGrammarAuto = serverResult.grammarAuto
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 301,
                            type = EnglishQuestionTypeSettingItemType.NewWord,
                        ))
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 401,
                            type = EnglishQuestionTypeSettingItemType.SpellStart,
                        ))
                        vm.spellingTypeIds.forEach { id ->
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = id,
                                type = EnglishQuestionTypeSettingItemType.ItemData,
                                selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                                group = EnglishQuestionTypeGroup.Spelling
                            ))
                        }
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 402,
                            type = EnglishQuestionTypeSettingItemType.SpellEnd,
                        ))
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 501,
                            type = EnglishQuestionTypeSettingItemType.TranslateStart,
                        ))
                        vm.recognitionTypeIds.forEach { id ->
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = id,
                                type = EnglishQuestionTypeSettingItemType.ItemData,
                                selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                                group = EnglishQuestionTypeGroup.Recognition
                            ))
                        }
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 502,
                            type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                        ))
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 601,
                            type = EnglishQuestionTypeSettingItemType.UseStart,
                        ))
                        serverResult.grammarTypes.forEachIndexed { index, item ->
                            vm.items.add(EnglishQuestionTypeSettingItem(
                                id = index + 100000,
                                type = EnglishQuestionTypeSettingItemType.ItemData,
                                code = item.code,
                                title = item.name,
                                selected = mutableStateOf(item.selected),
                                desc = item.description,
                                example = item.example,
                                group = EnglishQuestionTypeGroup.Grammar
                            ))
                        }
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = 602,
                            type = EnglishQuestionTypeSettingItemType.UseEnd,
                        ))
                        vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                        vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                        vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                    } else {
                        vm.tipVisible.value = true
                    }
                    // Here the logout happens after the VM update, and clearUser still decides
                    // whether it happens at all.
                    if (clearUser) {
                        Interfaces.userProvider.logout()
                    }
                }
            } catch (e: Exception) {
                // Any exception from reading, parsing, converting or updating the VM lands here;
                // the log gets the exception message or an empty string.
                com.tortetra.common.util.Logger.error("RetrofitUtil", e.message ?: "")
                // Example: if the conversion fails after the server sent code 200 and a message,
                // the failure carries code 200 and that message; if parsing failed earlier, trWord
                // is still empty and the defaults -1001 and network_error are used. An empty
                // server message also falls back to network_error.
                val dataResult = NetWorkResponse<Any>(if (trWord.isNullOrEmpty()) "-1001" else trWord, if (enWord.isNullOrEmpty()) getString2(R.string.network_error) else enWord, status = NetWorkStatus.Failure)
                // An exception thrown midway through building the list also ends here, leaving the
                // rows added so far in items while the flag is cleared and the gate runs again.
                if (isPageLoad) {
                    vm.pageLoading.value = false
                } else {
                    vm.saving.value = false
                }
                // The catch builds its response with Failure status and no data argument, then
                // applies the same gate as the other branches.
                if (dataResult.isSuccess() && dataResult.data != null) {
                    val serverResult = dataResult.data as EnglishQuesTypeResponse
                    vm.spellingAuto.value = serverResult.spellingAuto
                    vm.recognitionAuto.value = serverResult.recognitionAuto
                    vm.grammarAuto.value = serverResult.grammarAuto
                    vm.initialSpellingAuto = serverResult.spellingAuto
                    vm.initialRecognitionAuto = serverResult.recognitionAuto
                    vm.initialGrammarAuto = serverResult.grammarAuto
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 301,
                        type = EnglishQuestionTypeSettingItemType.NewWord,
                    ))
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 401,
                        type = EnglishQuestionTypeSettingItemType.SpellStart,
                    ))
                    vm.spellingTypeIds.forEach { id ->
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = id,
                            type = EnglishQuestionTypeSettingItemType.ItemData,
                            selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                            group = EnglishQuestionTypeGroup.Spelling
                        ))
                    }
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 402,
                        type = EnglishQuestionTypeSettingItemType.SpellEnd,
                    ))
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 501,
                        type = EnglishQuestionTypeSettingItemType.TranslateStart,
                    ))
                    vm.recognitionTypeIds.forEach { id ->
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = id,
                            type = EnglishQuestionTypeSettingItemType.ItemData,
                            selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                            group = EnglishQuestionTypeGroup.Recognition
                        ))
                    }
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 502,
                        type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                    ))
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 601,
                        type = EnglishQuestionTypeSettingItemType.UseStart,
                    ))
                    serverResult.grammarTypes.forEachIndexed { index, item ->
                        vm.items.add(EnglishQuestionTypeSettingItem(
                            id = index + 100000,
                            type = EnglishQuestionTypeSettingItemType.ItemData,
                            code = item.code,
                            title = item.name,
                            selected = mutableStateOf(item.selected),
                            desc = item.description,
                            example = item.example,
                            group = EnglishQuestionTypeGroup.Grammar
                        ))
                    }
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = 602,
                        type = EnglishQuestionTypeSettingItemType.UseEnd,
                    ))
                    vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                    vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                    vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
                } else {
                    // After an exception the tip is raised, whatever was or was not appended to
                    // items before the throw.
                    vm.tipVisible.value = true
                }
            }
        } else {
            // For a non-2xx status, enWord carries the HTTP status number as text and trWord the
            // reason phrase, and they become the failure's code and message. Example: a 404
            // becomes code 404 with the response's reason phrase, and the body is never read.
            enWord = response.code().toString()
            trWord = response.message() ?: ""
            val dataResult = NetWorkResponse<Any>(enWord, trWord, status = NetWorkStatus.Failure)
            // The same flag reset as every other branch, so a failed HTTP status also ends the
            // busy state.
            if (isPageLoad) {
                vm.pageLoading.value = false
            } else {
                vm.saving.value = false
            }
            // This gate uses the same rule as every other branch; when it fails, the HTTP error
            // ends at the tip without parsing any body.
            if (dataResult.isSuccess() && dataResult.data != null) {
                val serverResult = dataResult.data as EnglishQuesTypeResponse
                vm.spellingAuto.value = serverResult.spellingAuto
                vm.recognitionAuto.value = serverResult.recognitionAuto
                vm.grammarAuto.value = serverResult.grammarAuto
                vm.initialSpellingAuto = serverResult.spellingAuto
                vm.initialRecognitionAuto = serverResult.recognitionAuto
                vm.initialGrammarAuto = serverResult.grammarAuto
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 301,
                    type = EnglishQuestionTypeSettingItemType.NewWord,
                ))
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 401,
                    type = EnglishQuestionTypeSettingItemType.SpellStart,
                ))
                vm.spellingTypeIds.forEach { id ->
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = id,
                        type = EnglishQuestionTypeSettingItemType.ItemData,
                        selected = mutableStateOf(serverResult.spellingTypes.contains(id)),
                        group = EnglishQuestionTypeGroup.Spelling
                    ))
                }
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 402,
                    type = EnglishQuestionTypeSettingItemType.SpellEnd,
                ))
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 501,
                    type = EnglishQuestionTypeSettingItemType.TranslateStart,
                ))
                vm.recognitionTypeIds.forEach { id ->
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = id,
                        type = EnglishQuestionTypeSettingItemType.ItemData,
                        selected = mutableStateOf(serverResult.recognitionTypes.contains(id)),
                        group = EnglishQuestionTypeGroup.Recognition
                    ))
                }
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 502,
                    type = EnglishQuestionTypeSettingItemType.TranslateEnd,
                ))
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 601,
                    type = EnglishQuestionTypeSettingItemType.UseStart,
                ))
                serverResult.grammarTypes.forEachIndexed { index, item ->
                    vm.items.add(EnglishQuestionTypeSettingItem(
                        id = index + 100000,
                        type = EnglishQuestionTypeSettingItemType.ItemData,
                        code = item.code,
                        title = item.name,
                        selected = mutableStateOf(item.selected),
                        desc = item.description,
                        example = item.example,
                        group = EnglishQuestionTypeGroup.Grammar
                    ))
                }
                vm.items.add(EnglishQuestionTypeSettingItem(
                    id = 602,
                    type = EnglishQuestionTypeSettingItemType.UseEnd,
                ))
                vm.initialSpellingTypes.addAll(serverResult.spellingTypes)
                vm.initialRecognitionTypes.addAll(serverResult.recognitionTypes)
                vm.initialGrammarTypes.addAll(serverResult.grammarTypes.filter { it.selected }.map { it.code })
            } else {
                // The tip is the only visible result of an HTTP error status; the user provider is
                // not called on this path.
                vm.tipVisible.value = true
            }
        }
    }
}
