/*
 * Pages mistake-notebook entries from the server into Compose state for a list screen, and passes
 * bitmaps to a global print dialog. Construction starts the first page load. loadData posts the
 * filters with a page number. Every callback outcome (network failure, empty body, special server
 * code, data reply, parse exception, HTTP error) builds a NetWorkResponse and runs the same apply
 * step. That step rebuilds or extends listItems as summary, header, data rows and one footer,
 * mirrors the data items into errItems, and updates hasNext and pageNum. isRequesting and
 * isLoadingMore make loadData refuse a new load while one is pending, and each callback path
 * releases the flag its request set.
 */
package com.drarevik.pratices.ui.tools.errall

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.print.HighRateErrItemBean
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor values are the request filters and are fixed for the ViewModel's life.
 * category.value is sent as "subject", and category also decides the type stamped on each loaded
 * item. textbookId may be null or empty and is sent as given.
 */
class ErrBookAllViewModel(
    val category: CategoryType,
    val grade: Int,
    val semester: Int,
    val textbookId: String? = "",
    val unitId: Int,
    val range: Int,
    val kidId: String,
) : ViewModel() {
    /**
     * Set to true whenever a reply is applied without usable data (any failure path), and back to
     * false when a data reply is applied. It starts false.
     */
    val isLoading: MutableState<Boolean> = mutableStateOf(false)

    /**
     * True only while a refresh (first-page load) is in flight. Together with isLoadingMore it is
     * the guard at the top of loadData, so a load-more is refused while a refresh is pending.
     */
    val isRequesting: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Rows for the list, in the order SUMMARY, HEADER, then one DATA row per item, then a single
     * FOOTER. A refresh whose reply has no items leaves this list empty rather than holding only a
     * summary and header.
     */
    val listItems = mutableStateListOf<ErrBookAllListBean>()

    /**
     * Holds the same items as the DATA rows of listItems, in the same order, each with its type
     * stamped. It is a plain list, not Compose state, so changing it alone does not trigger
     * recomposition.
     */
    val errItems = mutableListOf<HighRateErrItemBean>()

    val bitmaps = mutableStateListOf<Bitmap>()

    /**
     * Sent as "pageSize" with every request. Paging relies on the server's hasNext and page
     * values, not on counting items against this size.
     */
    val pageSize = 200
    /**
     * This is the last page loaded into the lists. After a reply it follows the server's page
     * number.
     */
    var pageNum = 1

    /**
     * Copied from the reply only when a data reply is applied. After a failure it keeps its
     * previous value.
     */
    val hasNext: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Set to true only when a refresh starts. It is cleared at the end of every callback path,
     * whatever the outcome and whichever kind of load it was.
     */
    var isRefreshing = mutableStateOf(false)

    /**
     * True only while a load-more is in flight. A successful reply clears it, and a failed reply
     * clears it only when that request was a load-more.
     */
    var isLoadingMore : MutableState<Boolean> = mutableStateOf(false)

    /**
     * Only ever written false in this class, in printBitmaps.
     */
    val isPrinting: MutableState<Boolean> = mutableStateOf(false)

    /**
     * While true, printBitmaps returns at once and touches neither isPrinting nor the dialog.
     */
    val isPrintBlocked: MutableState<Boolean> = mutableStateOf(false)

    /**
     * The first page request is sent as soon as the ViewModel is built, using the constructor
     * filters. isRequesting is already true before any caller can invoke loadData.
     */
    init {
        loadData()
    }

    /**
     * isMore = true requests the page after pageNum and appends it. The default reloads the
     * first page and replaces both lists.
     */
    fun loadData(isMore: Boolean = false) {
        // A load of either kind that is still in flight makes this call a no-op. pageNum is
        // only changed when a reply is applied.
        if (isLoadingMore.value || isRequesting.value)
            // Example: a second refresh while the first is pending, or a load-more while a refresh
            // is pending, returns here. Nothing is queued for later.
            return
        // A load-more asks for the page after pageNum, a refresh asks for the first page again.
        val requestPage = if (isMore) pageNum + 1 else 1
        // A load-more raises only isLoadingMore. A refresh raises isRequesting and isRefreshing.
        // The callbacks lower these flags asymmetrically to match.
        if (isMore){
            isLoadingMore.value = true
        }
        else{
            isRequesting.value = true
            isRefreshing.value = true
        }

        // The same string is the endpoint path, the key for the pending-call registry, and the log
        // tag used while parsing the reply.
        val apiUrl =  "api/app/v1/mistake/notebook/page"
        // Example: with pageNum 3, a load-more sends pageNum 4, while a refresh always sends 1.
        // textbookId is put into the map as-is, even when null.
        val call = RetrofitUtil
            .service()
            .postBody(apiUrl, mapOf(
                "subject" to category.value,
                "textbookId" to textbookId,
                "unitId" to unitId,
                "range" to range,
                "kidId" to kidId,
                "pageNum" to requestPage,
                "pageSize" to pageSize
            ))
        // The call is registered under apiUrl before it is enqueued. Each callback removes it
        // first, before any state is updated.
        RetrofitUtil.pendingCalls()?.put(apiUrl, call)
        // Both callbacks capture isMore, so each reply is applied as the kind of load that started
        // it.
        call.enqueue(object :
            Callback<ResponseBody> {
            // Retrofit calls this on a network or I/O failure or a cancellation, with no HTTP
            // reply to read.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                RetrofitUtil.pendingCalls()?.remove(apiUrl)
                // Code "-1000" with the string resource as the message and Failure status. No data
                // is passed.
                val response = NetWorkResponse<ErrBookAllResData>("-1000", getString2(R.string.a), status = NetWorkStatus.Failure)
                // The apply step that every outcome runs. With data, it rewrites the lists and
                // paging state and releases both load flags. Otherwise it only marks isLoading and
                // releases the flag this request holds.
                if (response.isSuccess && response.data != null) {
                    // Only a refresh wipes both lists. A load-more keeps what is already shown and
                    // appends to it.
                    if (!isMore) {
                        listItems.clear()
                        errItems.clear()
                    }
                    // An empty or null item list changes no rows. On a load-more this keeps the
                    // existing footer. On a refresh the lists simply stay cleared.
                    if (!response.data!!.items.isNullOrEmpty()) {
                        if (!isMore) {
                            // Summary and header go first, and only on a refresh, so a list built
                            // by several pages has exactly one of each at the top.
                            listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                            listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                        } else
                            listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                        // Each item gets a DATA row and is also added to errItems, so the two
                        // lists grow in step.
                        response.data?.items?.forEach {
                            listItems.add(ErrBookAllListBean(ErrBookAllListItemType.DATA, it))
                            // The item is mutated in place. ENGLISH stamps 1 and every other
                            // category stamps 2. Because the same object sits in the DATA row, the
                            // row sees the stamp too.
                            it.type = if(category==CategoryType.ENGLISH) 1 else 2
                            errItems.add(it)
                        }
                        // Re-adds the footer only when none is present, so there is always exactly
                        // one and it is last. Example: a refresh with 3 items gives 6 rows; a
                        // load-more with 2 more items gives 7.
                        if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                            listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                    }

                    // hasNext comes straight from the reply. It is not derived from pageSize or
                    // from the item count.
                    hasNext.value = response.data!!.hasNext

                    // pageNum follows the server's page, not requestPage. Example: ask for page 4,
                    // the server answers page 3, and the next load-more asks for 4 again.
                    pageNum = response.data!!.page
                    isLoading.value = false
                    isRequesting.value = false
                    isLoadingMore.value = false
                } else {
                    // The lists, hasNext and pageNum are left untouched, so a failed load-more
                    // keeps pageNum and a retry requests the same page. A failed refresh leaves
                    // isLoadingMore as it was.
                    isLoading.value = true
                    if (isMore)
                        isLoadingMore.value = false
                    isRequesting.value = false
                }
                // Cleared in every outcome, including load-more replies.
                isRefreshing.value = false
            }

            // Called whenever an HTTP reply arrives, whatever its status. The status is split into
            // 2xx and other codes below.
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>,
            ) {
                // The pending-call entry is removed before the body is read, so it is gone even if
                // parsing later throws.
                RetrofitUtil.pendingCalls()?.remove(apiUrl)
                // isSuccessful means an HTTP status in the 200–299 range. Any other status goes to
                // the branch at the end.
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx reply with no body is handled exactly like a network failure, with
                    // code "-1000" and no data.
                    if (body == null) {
                        val response =
                            NetWorkResponse<ErrBookAllResData>(
                                code = "-1000",
                                msg = getString2(R.string.a),
                                status = NetWorkStatus.Failure
                            )
                        if (response.isSuccess && response.data != null) {
                            if (!isMore) {
                                listItems.clear()
                                errItems.clear()
                            }
                            if (!response.data!!.items.isNullOrEmpty()) {
                                if (!isMore) {
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                                } else
                                    listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                response.data?.items?.forEach {
                                    listItems.add(
                                        ErrBookAllListBean(
                                            ErrBookAllListItemType.DATA,
                                            it
                                        )
                                    )
                                    it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                    errItems.add(it)
                                }
                                if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                            }

                            hasNext.value = response.data!!.hasNext

                            pageNum = response.data!!.page
                            isLoading.value = false
                            isRequesting.value = false
                            isLoadingMore.value = false
                        } else {
                            isLoading.value = true
                            if (isMore)
                                isLoadingMore.value = false
                            isRequesting.value = false
                        }
                        isRefreshing.value = false
                        return
                    }
                    // These stay empty unless the data branch copies the server's msg and code.
                    // The catch block below falls back to defaults only when they are still empty.
                    var msg: String? = ""
                    var code: String? = ""
                    try {
                        // Reads the whole body as one string. An OkHttp ResponseBody can be
                        // consumed only once, so json is what every later parse uses.
                        val json = body.string()
                        // tag is always this call's apiUrl, autoLogout is always true and
                        // dataAsDataString is always false, so each check on them below has a
                        // fixed result.
                        val tag = apiUrl
                        val autoLogout = true
                        val dataAsDataString = false
                        val gson = Gson()
                        // Parsed into the raw NetWorkResponse class without a type argument, so
                        // its generic data field is not an ErrBookAllResData yet.
                        val myRes = gson.fromJson(json, NetWorkResponse::class.java)
                        // The server date is stored before any code check, so every parsed reply
                        // updates it, including error codes.
                        ServerDateStore.setServerDate(myRes.serverDate)
                        Logger.error("-----","---tag:::$tag---code::::${myRes.code}")
                        // Code "1001" logs the user out before the failure is applied to the list
                        // state, then returns.
                        if (myRes.code == "1001") {
                            if (autoLogout)
                                Interfaces.userProvider.logout()
                            // Carries the server code, the message (or an empty string), and the
                            // server date with Failure status. No data is passed.
                            val response =
                                NetWorkResponse<ErrBookAllResData>(
                                    myRes.code!!,
                                    myRes.msg ?: "",
                                    serverDate = myRes.serverDate,
                                    status = NetWorkStatus.Failure
                                )
                            // Same apply step as the network failure path, run with this failure
                            // response.
                            if (response.isSuccess && response.data != null) {
                                if (!isMore) {
                                    listItems.clear()
                                    errItems.clear()
                                }
                                if (!response.data!!.items.isNullOrEmpty()) {
                                    if (!isMore) {
                                        listItems.add(
                                            ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null)
                                        )
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.HEADER,
                                                null
                                            )
                                        )
                                    } else
                                        listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                    response.data?.items?.forEach {
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.DATA,
                                                it
                                            )
                                        )
                                        it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                        errItems.add(it)
                                    }
                                    if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.FOOTER,
                                                null
                                            )
                                        )
                                }

                                hasNext.value = response.data!!.hasNext

                                pageNum = response.data!!.page
                                isLoading.value = false
                                isRequesting.value = false
                                isLoadingMore.value = false
                            } else {
                                isLoading.value = true
                                if (isMore)
                                    isLoadingMore.value = false
                                isRequesting.value = false
                            }
                            isRefreshing.value = false
                            return
                        } else if ((myRes.code == "103" || myRes.code == "105") && tag != "api/app/v1/user/signIn") {
                            val response =
                                NetWorkResponse<ErrBookAllResData>(
                                    myRes.code!!,
                                    myRes.msg ?: "",
                                    serverDate = myRes.serverDate,
                                    status = NetWorkStatus.Failure
                                )
                            // Same apply step, run with the "103"/"105" failure response.
                            if (response.isSuccess && response.data != null) {
                                if (!isMore) {
                                    listItems.clear()
                                    errItems.clear()
                                }
                                if (!response.data!!.items.isNullOrEmpty()) {
                                    if (!isMore) {
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.SUMMARY,
                                                null
                                            )
                                        )
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.HEADER,
                                                null
                                            )
                                        )
                                    } else
                                        listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                    response.data?.items?.forEach {
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.DATA,
                                                it
                                            )
                                        )
                                        it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                        errItems.add(it)
                                    }
                                    if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                        listItems.add(
                                            ErrBookAllListBean(
                                                ErrBookAllListItemType.FOOTER,
                                                null
                                            )
                                        )
                                }

                                hasNext.value = response.data!!.hasNext

                                pageNum = response.data!!.page
                                isLoading.value = false
                                isRequesting.value = false
                                isLoadingMore.value = false
                            } else {
                                isLoading.value = true
                                if (isMore)
                                    isLoadingMore.value = false
                                isRequesting.value = false
                            }
                            isRefreshing.value = false
                            // Unlike code "1001", here the list state is updated first and the
                            // logout comes after it.
                            if (autoLogout)
                                Interfaces.userProvider.logout()
                            return
                        } else if (myRes.code == "2007") {
                            // Code "2007" asks the user provider for a login before the failure is
                            // applied to the list state.
                            Interfaces.userProvider.onLoginRequired()
                            val response =
                                NetWorkResponse<ErrBookAllResData>("2007", myRes.msg ?: "", serverDate = myRes.serverDate, status = NetWorkStatus.Failure)
                            // Same apply step, run with the "2007" failure response.
                            if (response.isSuccess && response.data != null) {
                                if (!isMore) {
                                    listItems.clear()
                                    errItems.clear()
                                }
                                if (!response.data!!.items.isNullOrEmpty()) {
                                    if (!isMore) {
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                                    } else
                                        listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                    response.data?.items?.forEach {
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.DATA, it))
                                        it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                        errItems.add(it)
                                    }
                                    if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                                }

                                hasNext.value = response.data!!.hasNext

                                pageNum = response.data!!.page
                                isLoading.value = false
                                isRequesting.value = false
                                isLoadingMore.value = false
                            } else {
                                isLoading.value = true
                                if (isMore)
                                    isLoadingMore.value = false
                                isRequesting.value = false
                            }
                            isRefreshing.value = false
                            return
                        }
                        // Reached only for codes not handled above. A non-empty badge list
                        // replaces the provider's medals and triggers refreshMedals. An empty or
                        // missing list leaves the medals unchanged.
                        if (myRes.extra?.type=="badge"){
                            val medalList = myRes.extra?.data
                            if (!medalList.isNullOrEmpty()){
                                Interfaces.userProvider.medals.clear()
                                Interfaces.userProvider.medals.addAll(medalList)
                                Interfaces.userProvider.refreshMedals()
                            }
                        }
                        // Only a reply with a non-null data field can fill the list. msg and code
                        // are captured first so that the catch block can reuse them if the
                        // conversion below throws.
                        if (myRes.data != null) {
                            msg = myRes.msg
                            code = myRes.code
                            // myRes.data is turned back into JSON and parsed again with a
                            // TypeToken to get a typed ErrBookAllResData. The !! makes a null
                            // parse result throw into the catch block.
                            val type = object : TypeToken<ErrBookAllResData>() {}.type
                            val dataObj = gson.fromJson<ErrBookAllResData>(gson.toJson(myRes.data), type)!!
                            // dataAsDataString is false, so the else constructor is the one used.
                            // The first would also carry the raw "data" element as text.
                            val response = if(dataAsDataString){
                                val jsonObject: JsonObject = JsonParser.parseString(json).asJsonObject
                                val element=jsonObject.get("data")
                                // Objects and arrays are re-serialised, a primitive is read as its
                                // string, and a JSON null becomes an empty string.
                                val data = when {
                                    element.isJsonObject -> {
                                        Gson().toJson(element.asJsonObject)
                                    }
                                    element.isJsonArray -> {
                                        // 处理数组
                                        Gson().toJson(element.asJsonArray)
                                    }
                                    element.isJsonPrimitive -> {
                                        // 处理基本类型（字符串、数字等）
                                        element.asString
                                    }
                                    element.isJsonNull -> {
                                        ""
                                    }
                                    else -> ""
                                }
                                NetWorkResponse<ErrBookAllResData>(
                                    code ?: "-1000", msg ?: "",
                                    data = dataObj,
                                    stringData = data,
                                    serverDate = myRes.serverDate,
                                    status = NetWorkStatus.Success
                                )
                            } else {
                                // Success status with the typed data and the server code and
                                // message. A missing code falls back to "-1000".
                                NetWorkResponse<ErrBookAllResData>(
                                    code ?: "-1000", msg ?: "",
                                    data = dataObj,
                                    serverDate = myRes.serverDate,
                                    status = NetWorkStatus.Success
                                )
                            }
                            // The apply step for a data reply. It is the only path in the shown
                            // code that passes data into the response.
                            if (response.isSuccess && response.data != null) {
                                if (!isMore){
                                    listItems.clear()
                                    errItems.clear()
                                }
                                if (!response.data!!.items.isNullOrEmpty()) {
                                    if (!isMore) {
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                                    } else
                                        listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                    response.data?.items?.forEach {
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.DATA, it))
                                        it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                        errItems.add(it)
                                    }
                                    if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                        listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                                }

                                hasNext.value = response.data!!.hasNext

                                // pageNum takes the server's page here as well, so paging stays
                                // aligned with what the server reports it returned.
                                pageNum = response.data!!.page

                                isLoading.value = false
                                isRequesting.value = false
                                isLoadingMore.value = false
                            } else {
                                isLoading.value = true
                                if (isMore)
                                    isLoadingMore.value = false
                                isRequesting.value = false
                            }
                            isRefreshing.value = false
                            return
                        }

                        // For a reply with no data field, the response gets Success status but no
                        // data.
                        val response =
                            NetWorkResponse<ErrBookAllResData>(
                                myRes.code ?: "-1000", myRes.msg ?: "",
                                serverDate = myRes.serverDate,
                                status = NetWorkStatus.Success
                            )
                        // Same apply step as above, run with the data-less response.
                        if (response.isSuccess && response.data != null) {
                            if (!isMore){
                                listItems.clear()
                                errItems.clear()
                            }
                            if (!response.data!!.items.isNullOrEmpty()) {
                                if (!isMore) {
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                                } else
                                    listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                response.data?.items?.forEach {
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.DATA, it))
                                    it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                    errItems.add(it)
                                }
                                if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                            }

                            hasNext.value = response.data!!.hasNext

                            pageNum = response.data!!.page

                            isLoading.value = false
                            isRequesting.value = false
                            isLoadingMore.value = false
                        } else {
                            isLoading.value = true
                            if (isMore)
                                isLoadingMore.value = false
                            isRequesting.value = false
                        }
                        isRefreshing.value = false
                    } catch (e: Exception) {
                        // Any exception from reading, parsing, the code checks or the apply step
                        // ends here. List changes already made before the throw are kept.
                        Logger.error("RetrofitUtil", e.message ?: "")
                        // Example: malformed JSON throws at the first parse while code is still
                        // empty, giving "-1001". If the typed re-parse throws after code was
                        // copied from the server, that code is kept instead.
                        code = if (code.isNullOrEmpty()) "-1001" else code
                        msg = if (msg.isNullOrEmpty()) getString2(R.string.a) else msg
                        val myRes =
                            NetWorkResponse<ErrBookAllResData>(code!!, msg!!, status = NetWorkStatus.Failure)
                        // Same apply step, run with the catch block's failure response.
                        if (myRes.isSuccess && myRes.data != null) {
                            if (!isMore){
                                listItems.clear()
                                errItems.clear()
                            }
                            if (!myRes.data!!.items.isNullOrEmpty()) {
                                if (!isMore) {
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                                } else
                                    listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                                myRes.data?.items?.forEach {
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.DATA, it))
                                    it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                    errItems.add(it)
                                }
                                if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                    listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                            }

                            hasNext.value= myRes.data!!.hasNext

                            pageNum = myRes.data!!.page

                            isLoading.value = false
                            isRequesting.value = false
                            isLoadingMore.value = false
                        } else {
                            isLoading.value = true
                            if (isMore)
                                isLoadingMore.value = false
                            isRequesting.value = false
                        }
                        // The catch path does not return early, but nothing follows it in this
                        // callback.
                        isRefreshing.value = false
                    }
                } else {
                    // The HTTP status becomes the code. Example: a 500 reply gives code "500" with
                    // the reply's reason phrase as the message.
                    val code = response.code().toString()
                    val msg = response.message() ?: ""
                    val myRes =
                        NetWorkResponse<ErrBookAllResData>(code, msg, status = NetWorkStatus.Failure)
                    // Same apply step, run with the HTTP-error failure response.
                    if (myRes.isSuccess && myRes.data != null) {
                        if (!isMore){
                            listItems.clear()
                            errItems.clear()
                        }
                        if (!myRes.data!!.items.isNullOrEmpty()) {
                            if (!isMore) {
                                listItems.add(ErrBookAllListBean(ErrBookAllListItemType.SUMMARY, null))
                                listItems.add(ErrBookAllListBean(ErrBookAllListItemType.HEADER, null))
                            } else
                                listItems.removeIf { it.type == ErrBookAllListItemType.FOOTER }
                            myRes.data?.items?.forEach {
                                listItems.add(ErrBookAllListBean(ErrBookAllListItemType.DATA, it))
                                it.type = if(category==CategoryType.ENGLISH) 1 else 2
                                errItems.add(it)
                            }
                            if (listItems.find { it.type == ErrBookAllListItemType.FOOTER } == null)
                                listItems.add(ErrBookAllListBean(ErrBookAllListItemType.FOOTER, null))
                        }

                        hasNext.value = myRes.data!!.hasNext

                        pageNum = myRes.data!!.page

                        isLoading.value = false
                        isRequesting.value = false
                        isLoadingMore.value = false
                    } else {
                        isLoading.value = true
                        if (isMore)
                            isLoadingMore.value = false
                        isRequesting.value = false
                    }
                    // isRefreshing is cleared for non-2xx replies too, matching every other path.
                    isRefreshing.value = false
                }
            }
        })
    }

    /**
     * 使用Compose全局弹窗系统显示打印确认对话框
     * @param bitmaps 要打印的图片列表
     */
    fun printBitmaps(bitmaps: List<Bitmap>) {
        // A blocked state returns before isPrinting is touched.
        if (isPrintBlocked.value) return
        // isPrinting is cleared even when the list turns out to be empty and no dialog is shown.
        isPrinting.value = false
        if (bitmaps.isEmpty()) return
        // Shows the list passed in as the argument; the bitmaps field is not read here. onDismiss
        // is empty, so closing the dialog changes no state in this ViewModel.
        GlobalDialogController.show(GlobalDialogContent.PrintDialogContent(
            bitmaps = bitmaps,
            onDismiss = {}
        ))
    }

}
