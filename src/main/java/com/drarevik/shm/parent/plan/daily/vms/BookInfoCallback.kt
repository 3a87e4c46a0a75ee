/*
 * Turns the reply to a book-info request into the view model's chapter and display lists, and
 * reports the outcome to a suspended coroutine through continuation as a Boolean rather than an
 * exception. Retrofit calls either onFailure or onResponse, and both start by removing tag from
 * RetrofitUtil's call map. onResponse decodes the body with Gson into NetWorkResponse, stores the
 * server date and then branches on the server code. The 1001, 103/105, 2007, catch, empty-body and
 * non-2xx paths all build responses with null data. Only the general branch converts data into a
 * OneBookInfo. Every path that reaches the data block rewrites the view model's searchText,
 * expandedWordItems, chapters and displayItems in the same fixed order, and then resumes with
 * true.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.OneBookInfo
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 获取教材信息请求的回调，结果通过 continuation 返回是否成功
 * @property tag String 请求标识
 * @property hideLoading Boolean
 * @property parseRawData Boolean 为 true 时额外保存原始的 data 字符串
 * @property viewModel ChineseDailyWordsManageViewModel
 * @property continuation CancellableContinuation<Boolean>
 * @constructor
 */
class BookInfoCallback(
    val tag: String,
    val hideLoading: Boolean,
    val parseRawData: Boolean,
    val viewModel: ChineseDailyWordsManageViewModel,
    val continuation: CancellableContinuation<Boolean>
) :
    Callback<ResponseBody> {
    /**
     * Retrofit calls this when the request could not complete; the response built here has null in
     * the data position, so the continuation resumes with false unless isSuccess holds and data is
     * non-null.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes this request's entry under tag before any other work, whatever the outcome; the
        // safe call skips the removal when getCallMap returns null.
        RetrofitUtil.getCallMap()?.remove(tag)
        // -1000 and the network_error string are the code and message reported when no HTTP
        // exchange completed.
        var response = NetWorkResponse<Any>("-1000", getString(R.string.network_error), null, null, null, null, NetWorkStatus.Failure, null)
        // Each branch ends in exactly one resume call, and failure travels as a false result
        // rather than as an exception.
        if (response.isSuccess) {
            // A success flag alone is not enough: data must also be present before it is cast to
            // OneBookInfo below.
            if (response.data != null) {
                //与上次记录的值不一致时，清空已展开的条目
                if (viewModel.searchText != viewModel.bookId.value) {
                    // Expanded rows belong to the book shown before; clearing them only when
                    // searchText differs from bookId.value keeps them when the same book is loaded
                    // again.
                    viewModel.expandedWordItems.clear()
                }
                // Assigned after the comparison so the next response compares against the book
                // shown now; assigning first would make the check above match on every call.
                viewModel.searchText = viewModel.bookId.value
                // The cast assumes data holds a OneBookInfo; any other type throws
                // ClassCastException at this line.
                val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                // Cleared before refilling so chapters from an earlier book are not kept beside
                // the new ones; when units is null the list stays empty.
                viewModel.chapters.clear()
                // Each unit becomes one ChapterInfoBean built from its unitName and lessons, in
                // the order the units arrive.
                oneBookInfo.units?.let {
                    viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                }
                // displayItems is built from chapters, so it is cleared and refilled only after
                // chapters is complete.
                viewModel.displayItems.clear()
                // Flattens chapters into a single list: one CHAPTER row from each chapter's key,
                // followed by one LESSON row per entry in its value. For example, two chapters
                // whose values hold 3 lessons and null give 1 + 3 + 1 = 5 rows.
                viewModel.chapters.forEach { chapter ->
                    viewModel.displayItems.add(DiyWordListItem(
                        type = DiyWordItemType.CHAPTER,
                        content = chapter.key
                    ))
                    // A null value adds no LESSON rows, so that CHAPTER row stands alone; a lesson
                    // with a null chnPhraseCount or chnIndieWordCount gets 0 for that count.
                    chapter.value?.forEach { lesson ->
                        viewModel.displayItems.add(DiyWordListItem(
                            type = DiyWordItemType.LESSON,
                            content = lesson.name,
                            unitId = lesson.combineId,
                            phraseCount = lesson.chnPhraseCount ?: 0,
                            wordCount = lesson.chnIndieWordCount ?: 0
                        ))
                    }
                }
                // true is resumed even when units was null and both lists ended up empty, since
                // only the presence of data is checked.
                continuation.resumeWith(Result.success(true))
            } else {
                continuation.resumeWith(Result.success(false))
            }
        } else {
            continuation.resumeWith(Result.success(false))
        }
    }

    /**
     * Handles a completed HTTP exchange: non-2xx status, missing body, parse errors and every
     * server code each end in one resume of the continuation, and only the general branch passes
     * decoded book data on to the view-model update.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // As in onFailure, the tag entry is removed first.
        RetrofitUtil.getCallMap()?.remove(tag)
        // isSuccessful is Retrofit's HTTP status check (200 to 299); the server's own code inside
        // the JSON is checked separately below.
        if (response.isSuccessful) {
            // A null body skips parsing and goes to the run block at the end, which reports the
            // network_error failure.
            response.body()?.let { it ->

                var msg = ""
                // msg and code stay empty until the general branch with data copies the server's
                // values into them. The catch block reads them, so an exception thrown after that
                // copy reports the server's code and message instead of -1001 and network_error.
                var code = ""
                try {
                    // string() reads the whole body into memory and can be called only once, so
                    // this one responseString feeds both the Gson decode and the raw-data parse
                    // below.
                    val responseString = it.string()
                    // These locals shadow the properties with the same values; the reads in this
                    // block go through them.
                    val tag = tag
                    val hideLoading = hideLoading
                    val parseRawData = parseRawData

                    // This Gson instance serves the first decode and the OneBookInfo conversion;
                    // the raw-data branch makes its own instances.
                    val gson = Gson()
                    // Decoding into the raw NetWorkResponse class lets code, msg, serverDate,
                    // extra and data be inspected before data is given a concrete type; malformed
                    // JSON throws here and goes to the catch block.
                    val lResponse = gson.fromJson(responseString, NetWorkResponse::class.java)
                    // The server date is stored for every body that parses, before any code check,
                    // so failure codes update it too.
                    ServerDateStore.setServerDate(lResponse.serverDate)
                    // Logs tag and the server code at error level for every parsed response.
                    Logger.error("-----", "---tag:::${tag}---code::::${lResponse.code}")
                    // The code checks run in order and only the first match runs; any code that
                    // matches none of them, success codes included, reaches the general branch.
                    if (lResponse.code == "1001") {
                        // For 1001, the loading indicator is hidden before the result is reported,
                        // and only when hideLoading is set.
                        if (hideLoading) {
                            Interfaces.getUserProvider().hideLoading()
                        }
                        // This response carries null data, so the block below resumes with false
                        // unless isSuccess reports success and data reads non-null.
                        var response = NetWorkResponse<Any>(lResponse.code, lResponse.msg ?: "", null, null,null, null, NetWorkStatus.Failure, lResponse.serverDate)
                        if (response.isSuccess) {
                            if (response.data != null) {
                                //与上次记录的值不一致时，清空已展开的条目
                                if (viewModel.searchText != viewModel.bookId.value) {
                                    viewModel.expandedWordItems.clear()
                                }
                                viewModel.searchText = viewModel.bookId.value
                                val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                                viewModel.chapters.clear()
                                oneBookInfo.units?.let { 
                                    viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                                }
                                viewModel.displayItems.clear()
                                viewModel.chapters.forEach { chapter ->
                                    viewModel.displayItems.add(DiyWordListItem(
                                        type = DiyWordItemType.CHAPTER,
                                        content = chapter.key
                                    ))
                                    chapter.value?.forEach { lesson ->
                                        viewModel.displayItems.add(DiyWordListItem(
                                            type = DiyWordItemType.LESSON,
                                            content = lesson.name,
                                            unitId = lesson.combineId,
                                            phraseCount = lesson.chnPhraseCount ?: 0,
                                            wordCount = lesson.chnIndieWordCount ?: 0
                                        ))
                                    }
                                }
                                continuation.resumeWith(Result.success(true))
                            } else {
                                continuation.resumeWith(Result.success(false))
                            }
                        } else {
                            continuation.resumeWith(Result.success(false))
                        }
                    } else if ((lResponse.code == "103" || lResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        //非登录接口返回 103、105 时按失败处理
                        var response = NetWorkResponse<Any>(lResponse.code, lResponse.msg ?: "", null, null,null, null, NetWorkStatus.Failure, lResponse.serverDate)
                        // 103 and 105 take this branch only when tag is not the sign-in path; for
                        // the sign-in path those codes fall through to the general branch.
                        if (response.isSuccess) {
                            if (response.data != null) {
                                //与上次记录的值不一致时，清空已展开的条目
                                if (viewModel.searchText != viewModel.bookId.value) {
                                    viewModel.expandedWordItems.clear()
                                }
                                viewModel.searchText = viewModel.bookId.value
                                val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                                viewModel.chapters.clear()
                                oneBookInfo.units?.let { 
                                    viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                                }
                                viewModel.displayItems.clear()
                                viewModel.chapters.forEach { chapter ->
                                    viewModel.displayItems.add(DiyWordListItem(
                                        type = DiyWordItemType.CHAPTER,
                                        content = chapter.key
                                    ))
                                    chapter.value?.forEach { lesson ->
                                        viewModel.displayItems.add(DiyWordListItem(
                                            type = DiyWordItemType.LESSON,
                                            content = lesson.name,
                                            unitId = lesson.combineId,
                                            phraseCount = lesson.chnPhraseCount ?: 0,
                                            wordCount = lesson.chnIndieWordCount ?: 0
                                        ))
                                    }
                                }
                                continuation.resumeWith(Result.success(true))
                            } else {
                                continuation.resumeWith(Result.success(false))
                            }
                        } else {
                            continuation.resumeWith(Result.success(false))
                        }
                        // Here the loading indicator is hidden after the continuation has been
                        // resumed, whereas the 1001 branch hides it first.
                        if (hideLoading) {
                            Interfaces.getUserProvider().hideLoading()
                        }
                    } else if (lResponse.code == "2007") {
                        // The user provider's handleCode2007 runs before any result is reported to
                        // the continuation.
                        Interfaces.getUserProvider().handleCode2007()
                        // The literal 2007 is the same value lResponse.code held to enter this
                        // branch.
                        var response = NetWorkResponse<Any>("2007", lResponse.msg ?: "", null, null,null, null, NetWorkStatus.Failure, lResponse.serverDate)
                        if (response.isSuccess) {
                            if (response.data != null) {
                                //与上次记录的值不一致时，清空已展开的条目
                                if (viewModel.searchText != viewModel.bookId.value) {
                                    viewModel.expandedWordItems.clear()
                                }
                                viewModel.searchText = viewModel.bookId.value
                                val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                                viewModel.chapters.clear()
                                oneBookInfo.units?.let { 
                                    viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                                }
                                viewModel.displayItems.clear()
                                viewModel.chapters.forEach { chapter ->
                                    viewModel.displayItems.add(DiyWordListItem(
                                        type = DiyWordItemType.CHAPTER,
                                        content = chapter.key
                                    ))
                                    chapter.value?.forEach { lesson ->
                                        viewModel.displayItems.add(DiyWordListItem(
                                            type = DiyWordItemType.LESSON,
                                            content = lesson.name,
                                            unitId = lesson.combineId,
                                            phraseCount = lesson.chnPhraseCount ?: 0,
                                            wordCount = lesson.chnIndieWordCount ?: 0
                                        ))
                                    }
                                }
                                continuation.resumeWith(Result.success(true))
                            } else {
                                continuation.resumeWith(Result.success(false))
                            }
                        } else {
                            continuation.resumeWith(Result.success(false))
                        }
                    } else {
                        // A badge payload in extra is handled before data and apart from it: when
                        // extra.type is badge and its data is a non-empty collection, the
                        // provider's medal list is replaced even if data is null.
                        if (lResponse.extra != null && lResponse.extra.type == "badge"
                            && !(lResponse.extra.data as Collection<MedalBean>?).isNullOrEmpty()
                        ) {
                            // The medal list is cleared and refilled in place, and onMedalsUpdated
                            // is called only after the refill is complete.
                            val userProvider = Interfaces.getUserProvider()
                            userProvider.getMedalList().clear()
                            userProvider.getMedalList().addAll(lResponse.extra.data)
                            userProvider.onMedalsUpdated()
                        }

                        // Only here is data converted into a OneBookInfo; a response whose data is
                        // null goes to the else branch at the end.
                        if (lResponse.data != null) {
                            msg = lResponse.msg
                            code = lResponse.code
                            // The first decode did not give data a concrete type, so it is turned
                            // back into JSON and decoded again with a TypeToken for OneBookInfo.
                            val collectionType: Type =
                                object : TypeToken<OneBookInfo>() {}.type
                            // The !! turns a null result into a NullPointerException, which the
                            // catch block reports as a failure using the code and msg copied
                            // above.
                            val lData: OneBookInfo =
                                gson.fromJson<OneBookInfo>(gson.toJson(lResponse.data), collectionType)!!

                            // parseRawData only adds the raw data string to the response; the view
                            // model is updated the same way with or without it.
                            if (parseRawData) {
                                // The body string is parsed again as a tree so that data is taken
                                // as the server sent it, not as re-serialized from OneBookInfo.
                                val jsonElement = JsonParser.parseString(responseString)
                                val json = jsonElement.asJsonObject.get("data")
                                // Objects and arrays are re-serialized to compact JSON. A
                                // primitive gives its string form: a number 5 gives 5, and a
                                // string gives its text without quotes. JSON null and any other
                                // element give an empty string.
                                val rawData: String = when {
                                    json.isJsonObject -> {
                                        val json = json.asJsonObject
                                        Gson().toJson(json)
                                    }

                                    json.isJsonArray -> {
                                        val json = json.asJsonArray
                                        Gson().toJson(json)
                                    }

                                    // asString works for numbers, booleans and strings alike, so a
                                    // primitive is never re-serialized with quotes.
                                    json.isJsonPrimitive -> {
                                        json.asString
                                    }

                                    json.isJsonNull -> {
                                        ""
                                    }

                                    else -> {
                                        ""
                                    }
                                }

                                // The code falls back to -1000 when absent, msg to an empty
                                // string, and rawData goes in the sixth argument next to the
                                // decoded book, with status Success.
                                val response = NetWorkResponse<Any>(
                                    lResponse.code ?: "-1000",
                                    lResponse.msg ?: "",
                                    lData,
                                    null,
                                    null, rawData, NetWorkStatus.Success, lResponse.serverDate
                                )
                                // Success here still depends on isSuccess, which NetWorkResponse
                                // computes; the book is applied only when it holds and data is
                                // non-null.
                                if (response.isSuccess) {
                                    if (response.data != null) {
                                        //与上次记录的值不一致时，清空已展开的条目
                                        if (viewModel.searchText != viewModel.bookId.value) {
                                            viewModel.expandedWordItems.clear()
                                        }
                                        viewModel.searchText = viewModel.bookId.value
                                        // data here is the lData decoded above, so the cast
                                        // matches the type it was decoded to.
                                        val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                                        viewModel.chapters.clear()
                                        oneBookInfo.units?.let { 
                                            viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                                        }
                                        viewModel.displayItems.clear()
                                        viewModel.chapters.forEach { chapter ->
                                            viewModel.displayItems.add(DiyWordListItem(
                                                type = DiyWordItemType.CHAPTER,
                                                content = chapter.key
                                            ))
                                            chapter.value?.forEach { lesson ->
                                                viewModel.displayItems.add(DiyWordListItem(
                                                    type = DiyWordItemType.LESSON,
                                                    content = lesson.name,
                                                    unitId = lesson.combineId,
                                                    phraseCount = lesson.chnPhraseCount ?: 0,
                                                    wordCount = lesson.chnIndieWordCount ?: 0
                                                ))
                                            }
                                        }
                                        // true is resumed only after displayItems is fully
                                        // rebuilt, so the coroutine awaiting the continuation sees
                                        // the finished lists.
                                        continuation.resumeWith(Result.success(true))
                                    } else {
                                        continuation.resumeWith(Result.success(false))
                                    }
                                } else {
                                    continuation.resumeWith(Result.success(false))
                                }
                            } else {
                                // The same response as in the raw-data branch, but with null in
                                // place of the raw data string.
                                val response = NetWorkResponse<Any>(
                                    lResponse.code ?: "-1000",
                                    lResponse.msg ?: "",
                                    lData,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Success,
                                    lResponse.serverDate
                                )
                                // On success the view model is rewritten in the same order as in
                                // the other branches: expanded items, searchText, chapters, then
                                // displayItems.
                                if (response.isSuccess) {
                                    if (response.data != null) {
                                        //与上次记录的值不一致时，清空已展开的条目
                                        if (viewModel.searchText != viewModel.bookId.value) {
                                            viewModel.expandedWordItems.clear()
                                        }
                                        viewModel.searchText = viewModel.bookId.value
                                        val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                                        viewModel.chapters.clear()
                                        oneBookInfo.units?.let { 
                                            viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                                        }
                                        viewModel.displayItems.clear()
                                        viewModel.chapters.forEach { chapter ->
                                            viewModel.displayItems.add(DiyWordListItem(
                                                type = DiyWordItemType.CHAPTER,
                                                content = chapter.key
                                            ))
                                            chapter.value?.forEach { lesson ->
                                                viewModel.displayItems.add(DiyWordListItem(
                                                    type = DiyWordItemType.LESSON,
                                                    content = lesson.name,
                                                    unitId = lesson.combineId,
                                                    phraseCount = lesson.chnPhraseCount ?: 0,
                                                    wordCount = lesson.chnIndieWordCount ?: 0
                                                ))
                                            }
                                        }
                                        continuation.resumeWith(Result.success(true))
                                    } else {
                                        continuation.resumeWith(Result.success(false))
                                    }
                                } else {
                                    continuation.resumeWith(Result.success(false))
                                }
                            }
                        } else {
                            // Reached when the server sent no data. The response still has status
                            // Success and the server's code, but its data is null, so the view
                            // model's lists stay as they were whenever false is resumed.
                            var response = NetWorkResponse<Any>(
                                lResponse.code ?: "-1000",
                                lResponse.msg ?: "",
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                lResponse.serverDate
                            )
                            if (response.isSuccess) {
                                if (response.data != null) {
                                    //与上次记录的值不一致时，清空已展开的条目
                                    if (viewModel.searchText != viewModel.bookId.value) {
                                        viewModel.expandedWordItems.clear()
                                    }
                                    viewModel.searchText = viewModel.bookId.value
                                    val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                                    viewModel.chapters.clear()
                                    oneBookInfo.units?.let { 
                                        viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                                    }
                                    viewModel.displayItems.clear()
                                    viewModel.chapters.forEach { chapter ->
                                        viewModel.displayItems.add(DiyWordListItem(
                                            type = DiyWordItemType.CHAPTER,
                                            content = chapter.key
                                        ))
                                        chapter.value?.forEach { lesson ->
                                            viewModel.displayItems.add(DiyWordListItem(
                                                type = DiyWordItemType.LESSON,
                                                content = lesson.name,
                                                unitId = lesson.combineId,
                                                phraseCount = lesson.chnPhraseCount ?: 0,
                                                wordCount = lesson.chnIndieWordCount ?: 0
                                            ))
                                        }
                                    }
                                    continuation.resumeWith(Result.success(true))
                                } else {
                                    continuation.resumeWith(Result.success(false))
                                }
                            } else {
                                continuation.resumeWith(Result.success(false))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or converting the body ends here. Its
                    // message, or an empty string when the message is null, is logged under
                    // RetrofitUtil.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // The code is -1001 and msg the network_error string unless the general branch
                    // copied the server's values first. For example, a body that is not JSON
                    // leaves both empty and is reported as -1001.
                    var response = NetWorkResponse<Any>(if (code.isEmpty()) "-1001" else code, if (msg.isEmpty()) getString(R.string.network_error) else msg, null, null,null, null, NetWorkStatus.Failure, null)
                    if (response.isSuccess) {
                        if (response.data != null) {
                            //与上次记录的值不一致时，清空已展开的条目
                            if (viewModel.searchText != viewModel.bookId.value) {
                                viewModel.expandedWordItems.clear()
                            }
                            viewModel.searchText = viewModel.bookId.value
                            val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                            viewModel.chapters.clear()
                            oneBookInfo.units?.let { 
                                viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                            }
                            viewModel.displayItems.clear()
                            viewModel.chapters.forEach { chapter ->
                                viewModel.displayItems.add(DiyWordListItem(
                                    type = DiyWordItemType.CHAPTER,
                                    content = chapter.key
                                ))
                                chapter.value?.forEach { lesson ->
                                    viewModel.displayItems.add(DiyWordListItem(
                                        type = DiyWordItemType.LESSON,
                                        content = lesson.name,
                                        unitId = lesson.combineId,
                                        phraseCount = lesson.chnPhraseCount ?: 0,
                                        wordCount = lesson.chnIndieWordCount ?: 0
                                    ))
                                }
                            }
                            continuation.resumeWith(Result.success(true))
                        } else {
                            continuation.resumeWith(Result.success(false))
                        }
                    } else {
                        continuation.resumeWith(Result.success(false))
                    }
                }
            } ?: run {
                // An HTTP success with no body is reported with -1000 and network_error, the same
                // values onFailure uses.
                var response = NetWorkResponse<Any>("-1000", getString(R.string.network_error), null, null, null, null, NetWorkStatus.Failure, null)
                if (response.isSuccess) {
                    if (response.data != null) {
                        //与上次记录的值不一致时，清空已展开的条目
                        if (viewModel.searchText != viewModel.bookId.value) {
                            viewModel.expandedWordItems.clear()
                        }
                        viewModel.searchText = viewModel.bookId.value
                        val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                        viewModel.chapters.clear()
                        oneBookInfo.units?.let {
                            viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                        }
                        viewModel.displayItems.clear()
                        viewModel.chapters.forEach { chapter ->
                            viewModel.displayItems.add(DiyWordListItem(
                                type = DiyWordItemType.CHAPTER,
                                content = chapter.key
                            ))
                            chapter.value?.forEach { lesson ->
                                viewModel.displayItems.add(DiyWordListItem(
                                    type = DiyWordItemType.LESSON,
                                    content = lesson.name,
                                    unitId = lesson.combineId,
                                    phraseCount = lesson.chnPhraseCount ?: 0,
                                    wordCount = lesson.chnIndieWordCount ?: 0
                                ))
                            }
                        }
                        continuation.resumeWith(Result.success(true))
                    } else {
                        continuation.resumeWith(Result.success(false))
                    }
                } else {
                    continuation.resumeWith(Result.success(false))
                }
            }
        } else {
            // For a non-2xx status the HTTP code becomes the response code as a string (404 gives
            // 404) with the HTTP message, and the body is never read or parsed.
            var response = NetWorkResponse<Any>(response.code().toString(), response.message() ?: "", null, null,null, null, NetWorkStatus.Failure, null)
            if (response.isSuccess) {
                if (response.data != null) {
                    //与上次记录的值不一致时，清空已展开的条目
                    if (viewModel.searchText != viewModel.bookId.value) {
                        viewModel.expandedWordItems.clear()
                    }
                    viewModel.searchText = viewModel.bookId.value
                    val oneBookInfo: OneBookInfo = response.data as OneBookInfo
                    viewModel.chapters.clear()
                    oneBookInfo.units?.let { 
                        viewModel.chapters.addAll(it.map { unit -> ChapterInfoBean(unit.unitName, unit.lessons) })
                    }
                    viewModel.displayItems.clear()
                    viewModel.chapters.forEach { chapter ->
                        viewModel.displayItems.add(DiyWordListItem(
                            type = DiyWordItemType.CHAPTER,
                            content = chapter.key
                        ))
                        chapter.value?.forEach { lesson ->
                            viewModel.displayItems.add(DiyWordListItem(
                                type = DiyWordItemType.LESSON,
                                content = lesson.name,
                                unitId = lesson.combineId,
                                phraseCount = lesson.chnPhraseCount ?: 0,
                                wordCount = lesson.chnIndieWordCount ?: 0
                            ))
                        }
                    }
                    // As in every other branch, each path through this block resumes the
                    // continuation exactly once.
                    continuation.resumeWith(Result.success(true))
                } else {
                    continuation.resumeWith(Result.success(false))
                }
            } else {
                continuation.resumeWith(Result.success(false))
            }
        }
    }

}
