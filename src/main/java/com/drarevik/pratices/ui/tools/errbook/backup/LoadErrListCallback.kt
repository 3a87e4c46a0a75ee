/*
 * Two Retrofit callbacks turn the raw body of an error-book request into state on a shared
 * ErrBookViewModel. Each call drops its tag from RetrofitUtil.callMap, reads the body once as
 * text, stores the server date and routes on the envelope code. Codes 1001, 103/105 (except for
 * the sign-in tag) and 2007 run user-provider hooks and end in the empty state; any other code
 * refreshes medals and parses data into a typed payload. LoadErrListCallback appends date and
 * mistake rows page by page and steps pageNum back when a load fails. LoadListDataCallback
 * rebuilds the head of the list (total label, summary card, labels row) and then calls
 * loadErrList() on the view model.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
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
import com.tortetra.base.model.CategoryType

/**
 * Callback for one page of the mistake list. Rows are appended to viewModel.items, never cleared
 * here, so earlier pages stay in place. checkUser decides whether codes 1001, 103 and 105 call
 * logout(). parseData decides whether the raw "data" text is also carried as stringData.
 */
class LoadErrListCallback(
    private val tag: String,
    private val checkUser: Boolean,
    private val parseData: Boolean,
    private val viewModel:ErrBookViewModel

) : Callback<ResponseBody> {
    /**
     * Runs when no HTTP response arrived at all. No data is passed to the envelope built here;
     * while data stays null the else branch runs, so the empty state shows, pageNum steps back and
     * hasMore ends false.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Drops this request's entry from the shared callMap whatever the outcome; the safe call
        // skips the removal when callMap is null.
        RetrofitUtil.callMap?.remove(tag)


        val response = NetWorkResponse<MistakeResData>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )

        // 处理响应状态
        if (response.isSuccess() && response.data != null) {
            // On a usable page, each summary becomes two rows in order: a DATE_LABEL carrying
            // summaryDate, then an ERR_ITEMS row carrying that summary's mistakes. For example, 3
            // summaries append 6 rows after whatever items already holds.
            val listItems = response.data!!.items
            // pageNum is overwritten with the page number the server reports; it is not
            // incremented locally.
            viewModel.pageNum=response.data!!.page
            // A null items list adds no rows but still counts as success, so isLoadingMore is
            // cleared and pageNum keeps the server's value.
            listItems?.forEach { summary ->
                viewModel.items.add(
                    ListItemBean(
                        ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                    )
                )
                viewModel.items.add(
                    ListItemBean(
                        ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                    )
                )
            }

            viewModel.isLoadingMore.value = false
        } else{
            // 处理错误情况
            viewModel.showEmptyState.value = true
            viewModel.isLoadingMore.value = false
            // Moves the page number back by one after a load that added no rows. For example, 3
            // becomes 2. At page 1 it goes to 0, because nothing clamps it.
            viewModel.pageNum -= 1

        }
        // Compared with == true so that a null data or a null hasNext both give false, which stops
        // further paging after any failure.
        viewModel.hasMore.value = response.data?.hasNext==true
        // isLoading is cleared last, after the rows and the other flags, on both branches.
        viewModel.isLoading.value = false

    }

    /**
     * Routes an HTTP response. A non-2xx status goes to the final else. A 2xx response with a null
     * body is treated like a network error. Otherwise the JSON envelope is parsed and dispatched
     * on its code. Every 2xx path returns before the trailing isLoading reset.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        //清除请求队列
        RetrofitUtil.callMap?.remove(tag)

        // msg and code start empty and are filled only once the envelope is known to carry data.
        // The catch block uses them to choose between the server's values and the -1001 /
        // network_error fallback.
        var msg = ""
        var code = ""

        if (response.isSuccessful) {

            val responseBody = response.body()

            // A 2xx response without a body gets the same Failure envelope as onFailure, with code
            // -1000, and returns before any parsing.
            if (responseBody == null) {
                val netWorkResponse = NetWorkResponse<MistakeResData>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )

                // 处理响应状态
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    val listItems = netWorkResponse.data!!.items
                    viewModel.pageNum=netWorkResponse.data!!.page
                    listItems?.forEach { summary ->
                        viewModel.items.add(
                            ListItemBean(
                                ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                            )
                        )
                        viewModel.items.add(
                            ListItemBean(
                                ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                            )
                        )
                    }

                    viewModel.isLoadingMore.value = false
                } else{
                    // 处理错误情况
                    viewModel.showEmptyState.value = true
                    viewModel.isLoadingMore.value = false
                    viewModel.pageNum -= 1

                }
                viewModel.hasMore.value = netWorkResponse.data?.hasNext==true
                viewModel.isLoading.value = false
                // The early return keeps the parsing block below from reading a null body.
                return
            }


            try {
                // OkHttp's ResponseBody can be consumed only once, so the text is read a single
                // time into responseData. It is reused by JsonParser when parseData is set.
                val responseData = responseBody.string() // 获取字符串数据
                val gson = Gson()
                // Parsing against the raw NetWorkResponse class leaves data as an untyped Gson
                // map. That is why data is written back to JSON and parsed again with a TypeToken
                // further down.
                val bodyResponse = gson.fromJson(responseData, NetWorkResponse::class.java)
                // The server date is stored for every envelope that parses, before the code is
                // inspected, so error codes update it too.
                ServerDateStore.setServerDate(bodyResponse.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + bodyResponse.code)
                // Code 1001 optionally logs out, then shows the empty state. The envelope holds
                // data = null, so only the else branch can run. isLoading is cleared by the shared
                // line after the if-chain, not inside this branch.
                if (bodyResponse.code == "1001") {
                    if (checkUser) {
                        // Logout happens before the view model is touched in this branch.
                        Interfaces.userProvider.logout()
                    }
                    val netWorkResponse = NetWorkResponse<MistakeResData>(
                        code = bodyResponse.code ?: "-1000", msg = bodyResponse.msg ?: "",
                        data = null, status = NetWorkStatus.Failure
                        , serverDate = bodyResponse.serverDate
                    )

                    // 处理响应状态
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        val listItems = netWorkResponse.data!!.items
                        viewModel.pageNum=netWorkResponse.data!!.page
                        listItems?.forEach { summary ->
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                                )
                            )
                        }

                        viewModel.isLoadingMore.value = false
                    } else{
                        // 处理错误情况
                        viewModel.showEmptyState.value = true
                        viewModel.isLoadingMore.value = false
                        // With data null this is the path taken: the empty state shows,
                        // isLoadingMore is switched off and pageNum goes back one, for example
                        // from 2 to 1.
                        viewModel.pageNum -= 1

                    }
                    // hasMore is false here, because data is null.
                    viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                } else if ((bodyResponse.code == "103" || bodyResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                    // The envelope keeps the server's code and message but sets data = null, so
                    // only the else branch below runs.
                    val netWorkResponse = NetWorkResponse<MistakeResData>(
                        code = bodyResponse.code ?: "-1000", msg = bodyResponse.msg ?: "",
                        data = null, status = NetWorkStatus.Failure
                        , serverDate = bodyResponse.serverDate
                    )

                    // 处理响应状态
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        val listItems = netWorkResponse.data!!.items
                        viewModel.pageNum=netWorkResponse.data!!.page
                        listItems?.forEach { summary ->
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                                )
                            )
                        }

                        viewModel.isLoadingMore.value = false
                    } else{
                        // 处理错误情况
                        viewModel.showEmptyState.value = true
                        viewModel.isLoadingMore.value = false
                        viewModel.pageNum -= 1

                    }
                    viewModel.hasMore.value = netWorkResponse.data?.hasNext==true
                    // This branch clears isLoading itself because it returns before the shared
                    // reset that follows the if-chain.
                    viewModel.isLoading.value = false

                    // Here logout comes after the view model is updated, the reverse of the 1001
                    // order.
                    if (checkUser) {
                        Interfaces.userProvider.logout()
                    }
                    return
                } else if (bodyResponse.code == "2007") {
                    Interfaces.userProvider.handleCode2007()
                    val netWorkResponse = NetWorkResponse<MistakeResData>(
                        code = bodyResponse.code ?: "-1000", msg = bodyResponse.msg ?: "",
                        data = null, status = NetWorkStatus.Failure
                        , serverDate = bodyResponse.serverDate
                    )

                    // 处理响应状态
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        val listItems = netWorkResponse.data!!.items
                        viewModel.pageNum=netWorkResponse.data!!.page
                        listItems?.forEach { summary ->
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                                )
                            )
                        }

                        viewModel.isLoadingMore.value = false
                    } else{
                        // 处理错误情况
                        viewModel.showEmptyState.value = true
                        viewModel.isLoadingMore.value = false
                        viewModel.pageNum -= 1

                    }
                    viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                } else {
                    // For any other code, a badge extra with a non-empty list replaces the
                    // provider's medalList as a whole and fires onMedalsUpdated. A null or empty
                    // list leaves the current medals untouched.
                    if (bodyResponse.extra != null && bodyResponse.extra!!.type == "badge") {
                        val medals = bodyResponse.extra!!.data
                        if (null != medals && medals.isNotEmpty()) {
                            Interfaces.userProvider.medalList.clear()
                            Interfaces.userProvider.medalList.addAll(bodyResponse.extra!!.data)
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }
                    // Only envelopes with a data field reach the typed path. An envelope without
                    // data goes to the final else, which builds a Success envelope that still
                    // holds no payload.
                    if (bodyResponse.data != null) {
                        // msg and code are recorded before the typed parse. If that parse throws,
                        // the catch reports the server's code and message rather than -1001.
                        msg = bodyResponse.msg ?: ""
                        code = bodyResponse.code ?: ""
                        // The anonymous TypeToken subclass carries MistakeResData to Gson. The
                        // round trip through toJson turns the untyped data map back into JSON and
                        // then into the typed object.
                        val type = object : TypeToken<MistakeResData>() {}.type
                        // The !! turns a null parse result into an exception, which the catch
                        // block below handles.
                        val data = gson.fromJson<MistakeResData>(gson.toJson(bodyResponse.data), type)!!
                        // parseData only adds the raw data text as stringData. Both arms hand the
                        // same typed data to the view model, so the rows built are identical
                        // either way.
                        when (parseData) {
                            true -> {
                                // The data element is parsed again from the original responseData,
                                // so the raw text reflects what the server sent rather than the
                                // typed object.
                                val jsonElement = JsonParser.parseString(responseData).asJsonObject.get("data")
                                // Objects and arrays are written back as JSON text. A primitive
                                // gives its string value without quotes; for example, a data value
                                // of 5 gives "5". JSON null or anything else gives an empty
                                // string.
                                val formattedData = when {
                                    jsonElement.isJsonObject -> {
                                        // 如果是对象，转换为 JSON 字符串
                                        Gson().toJson(jsonElement.asJsonObject)
                                    }

                                    jsonElement.isJsonArray -> {
                                        // 如果是数组，转换为 JSON 字符串
                                        Gson().toJson(jsonElement.asJsonArray)
                                    }

                                    jsonElement.isJsonPrimitive -> {
                                        // 如果是基本类型，直接返回字符串值
                                        jsonElement.asString
                                    }

                                    jsonElement.isJsonNull -> ""

                                    else -> ""
                                }



                                // Success status with typed data routes this envelope into the
                                // row-building branch whenever isSuccess() holds for it.
                                val netWorkResponse = NetWorkResponse<MistakeResData>(
                                    code =bodyResponse.code ?: "-1000",
                                    msg=bodyResponse.msg ?: "",
                                    data = data,
                                    stringData = formattedData,
                                    status = NetWorkStatus.Success,
                                    serverDate=bodyResponse.serverDate
                                )

                                // 处理响应状态
                                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                                    // Same row building as in the other branches: for each
                                    // summary, a date label and then its mistakes, appended after
                                    // the existing rows.
                                    val listItems = netWorkResponse.data!!.items
                                    viewModel.pageNum=netWorkResponse.data!!.page
                                    listItems?.forEach { summary ->
                                        viewModel.items.add(
                                            ListItemBean(
                                                ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                                            )
                                        )
                                        viewModel.items.add(
                                            ListItemBean(
                                                ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                                            )
                                        )
                                    }

                                    viewModel.isLoadingMore.value = false
                                } else{
                                    // 处理错误情况
                                    viewModel.showEmptyState.value = true
                                    viewModel.isLoadingMore.value = false
                                    viewModel.pageNum -= 1

                                }
                                // The page's hasNext decides whether more pages may be requested;
                                // a missing flag counts as false.
                                viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                            }

                            else -> {
                                // Without parseData the envelope omits stringData and otherwise
                                // matches the other arm.
                                val netWorkResponse = NetWorkResponse<MistakeResData>(
                                    code =bodyResponse.code ?: "-1000",
                                    msg=bodyResponse.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success,
                                    serverDate=bodyResponse.serverDate
                                )

                                // 处理响应状态
                                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                                    val listItems = netWorkResponse.data!!.items
                                    viewModel.pageNum=netWorkResponse.data!!.page
                                    listItems?.forEach { summary ->
                                        viewModel.items.add(
                                            ListItemBean(
                                                ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                                            )
                                        )
                                        viewModel.items.add(
                                            ListItemBean(
                                                ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                                            )
                                        )
                                    }

                                    viewModel.isLoadingMore.value = false
                                } else{
                                    // 处理错误情况
                                    viewModel.showEmptyState.value = true
                                    viewModel.isLoadingMore.value = false
                                    viewModel.pageNum -= 1

                                }
                                viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                            }
                        }
                    } else {
                        //处理无data的接口数据
                        val netWorkResponse = NetWorkResponse<MistakeResData>(
                            code =bodyResponse.code ?: "-1000",
                            msg=bodyResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate=bodyResponse.serverDate
                        )

                        // 处理响应状态
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            val listItems = netWorkResponse.data!!.items
                            viewModel.pageNum=netWorkResponse.data!!.page
                            listItems?.forEach { summary ->
                                viewModel.items.add(
                                    ListItemBean(
                                        ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                                    )
                                )
                                viewModel.items.add(
                                    ListItemBean(
                                        ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                                    )
                                )
                            }

                            viewModel.isLoadingMore.value = false
                        } else{
                            // 处理错误情况
                            viewModel.showEmptyState.value = true
                            viewModel.isLoadingMore.value = false
                            // A success without data still ends in the empty state and steps
                            // pageNum back, because the check above needs non-null data.
                            viewModel.pageNum -= 1

                        }
                        viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                    }


                }
                // Reached by the 1001, 2007 and general branches. It clears isLoading and returns,
                // skipping both the catch block and the outer reset.
                viewModel.isLoading.value = false
                return
            } catch (e: Exception) {
                // Any exception raised while parsing ends here and is logged by its message,
                // including a failed !! or a malformed body.
                Logger.error("RetrofitUtil", e.message ?: "")
                // code and msg fall back to -1001 and the network_error text only when they were
                // not recorded. For example, a throw while reading the envelope gives -1001, while
                // a throw during the typed parse keeps the server's code.
                val netWorkResponse = NetWorkResponse<MistakeResData>(
                    code = code.ifEmpty { "-1001" }, msg = msg.ifEmpty { getString2(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )

                // 处理响应状态
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    val listItems = netWorkResponse.data!!.items
                    viewModel.pageNum=netWorkResponse.data!!.page
                    listItems?.forEach { summary ->
                        viewModel.items.add(
                            ListItemBean(
                                ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                            )
                        )
                        viewModel.items.add(
                            ListItemBean(
                                ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                            )
                        )
                    }

                    viewModel.isLoadingMore.value = false
                } else{
                    // 处理错误情况
                    viewModel.showEmptyState.value = true
                    viewModel.isLoadingMore.value = false
                    // The exception path also shows the empty state and steps pageNum back by one.
                    viewModel.pageNum -= 1
                }
                viewModel.hasMore.value = netWorkResponse.data?.hasNext==true
            }

            // Reached only after the catch block, because the try block always returns on its own
            // first.
            viewModel.isLoading.value = false
            return
        } else {
            // 请求失败
            val code = response.code().toString()
            // The HTTP status becomes the code text, for example 404 gives "404". The message is
            // the status message, or an empty string.
            val message = response.message() ?: ""

            val netWorkResponse = NetWorkResponse<MistakeResData>(
                code = code, msg = message, status = NetWorkStatus.Failure
            )

            // 处理响应状态
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                val listItems = netWorkResponse.data!!.items
                viewModel.pageNum=netWorkResponse.data!!.page
                listItems?.forEach { summary ->
                    viewModel.items.add(
                        ListItemBean(
                            ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                        )
                    )
                    viewModel.items.add(
                        ListItemBean(
                            ListItemType.ERR_ITEMS, 0, null, "", summary.mistakes
                        )
                    )
                }

                viewModel.isLoadingMore.value = false
            } else{
                // 处理错误情况
                viewModel.showEmptyState.value = true
                viewModel.isLoadingMore.value = false
                // A non-2xx status also shows the empty state and moves pageNum back one, with
                // hasMore left false.
                viewModel.pageNum -= 1

            }
            viewModel.hasMore.value = netWorkResponse.data?.hasNext==true
        }
        // Only the non-2xx branch reaches this reset; every 2xx path has already returned.
        viewModel.isLoading.value = false
    }
}

/**
 * Variant of [LoadErrListCallback] that fills the summary card, labels and weakness rows.
 *
 * Retrofit callback for one error-list request. Results and failures are written straight into the
 * given view model. tag is the key removed from RetrofitUtil.callMap when the call ends, and it is
 * also compared against the sign-in path. clearUser controls whether codes 1001, 103 and 105 clear
 * the stored user. parseRawData controls whether the raw "data" text is kept alongside the typed
 * payload.
 */
class LoadListDataCallback(
    private val tag: String,
    private val clearUser: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: ErrBookViewModel
) : Callback<ResponseBody> {

    /**
     * Runs when no HTTP response arrived. A code -1000 envelope with no data goes through the
     * summary update. While its data stays null, the empty state shows and isLoading is cleared,
     * and items, labels and paging are left as they were.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        
        // The null check and the safe call both guard callMap. The tag is removed before any
        // view-model update.
        if (RetrofitUtil.callMap !=null){
            RetrofitUtil.callMap?.remove(tag)
        }
       
        val error = NetWorkResponse<HighRateErrResData>(
            code = "-1000",
            msg = R.string.network_error.getString2(),
            status = NetWorkStatus.Failure
        )

        if (error.isSuccess && error.data != null) {
            val data = error.data!!
            // 4. 更新数据状态
            viewModel.lastCount = data.mistakeTotal
            // itemCount takes conditionTotal, and a zero count is what turns on showNoDataHint;
            // lastCount keeps mistakeTotal.
            viewModel.itemCount = data.conditionTotal

            // 5. 控制空状态 | Control empty state
            viewModel.showNoDataHint.value = viewModel.itemCount == 0

            // 6. 填充列表 | Fill list
            viewModel. items.clear()
            // The total text is chosen by subject. MATH, CHINESE and ENGLISH each have their own
            // string, and any other category uses the English one; each is formatted with
            // conditionTotal.
            val totalText = when (viewModel.category) {
                CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

            }
            // The list is rebuilt from scratch: a TOTAL_LABEL row carrying mistakeTotal and the
            // total text, then a SUMMARY_CARD row carrying itemList.
            viewModel. items.add(ListItemBean(ListItemType.TOTAL_LABEL, data.mistakeTotal, null, totalText, null))
            viewModel.items.add(ListItemBean(ListItemType.SUMMARY_CARD, 0, data.itemList, "", null))

            // 6. 更新薄弱环节 | Update weakness problems
            viewModel.labels.clear()
            // labels is replaced by weaknessProblems; a null list leaves it empty.
            viewModel. labels.addAll(data.weaknessProblems ?: emptyList())
            // Blank entries pad labels to a multiple of three. For example, 4 labels give 4 % 3 =
            // 1, so 2 blanks are added to make 6; 3 labels or 0 labels get no padding.
            val fill = if (viewModel. labels.size % 3 > 0) 3 - viewModel. labels.size % 3 else 0
            for (i in 0 until fill) { viewModel. labels.add("") }

            viewModel. showTopSection.value = false
            // The WEAKNESS_PROBLEMS row is added only when labels is non-empty. Padding never
            // changes that, because an empty list gets no blanks.
            if (viewModel. labels.isNotEmpty()) {
                viewModel. items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
            }

            // 7. 触发列表加载 | Trigger list loading
            viewModel. pageNum = 1
            // loadErrList() is called right after pageNum is set to 1. isLoading is not cleared on
            // this success path.
            viewModel.loadErrList(  )

            // 8. 缓存当前筛选条件 | Cache current filters
            viewModel. lastRange = viewModel.rangeIndex.intValue
            // After the list load is started, the current range, grade, semester and unit are
            // copied into the last* fields, recording the filters in force when this summary
            // arrived.
            viewModel. lastGrade = viewModel.grade
            viewModel. lastSemester = viewModel.semester
            viewModel. lastUnitId = viewModel.unitId.intValue

        } else {
            // 4. 请求失败 | Request failed
            viewModel. showEmptyState.value = true
            // In onFailure, only this else branch clears isLoading.
            viewModel. isLoading.value = false
        }
    }

    /**
     * Dispatches on HTTP status, then on body presence, then on the envelope code. Each branch
     * ends one of two ways: the list head is rebuilt and loadErrList() is started, or the empty
     * state shows and isLoading is cleared.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        
        if (RetrofitUtil.callMap !=null){
            RetrofitUtil.callMap?.remove(tag)
        }
        
        if (response.isSuccessful) {
            // 2. 请求成功 | Request successful
            var msg= ""
            // msg and code stay empty until an envelope with data is seen. The catch uses them to
            // choose between the server's values and the -1001 / network_error fallback.
            var code= ""
            val body = response.body()
            // A 2xx response with no body is handled as code -1000 with the network_error text,
            // matching onFailure.
            if (body == null){
                val error = NetWorkResponse<HighRateErrResData>(
                    code = "-1000",
                    msg = R.string.network_error.getString2(),
                    status = NetWorkStatus.Failure
                )

                if (error.isSuccess && error.data != null) {
                    val data = error.data!!
                    // 4. 更新数据状态
                    viewModel.lastCount = data.mistakeTotal
                    viewModel.itemCount = data.conditionTotal
                    viewModel.showNoDataHint.value = viewModel.itemCount == 0
                    viewModel. items.clear()
                    val totalText = when (viewModel.category) {
                        CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                        CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                        CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                        else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                    }
                    viewModel. items.add(ListItemBean(ListItemType.TOTAL_LABEL, data.mistakeTotal, null, totalText, null))
                    viewModel.items.add(ListItemBean(ListItemType.SUMMARY_CARD, 0, data.itemList, "", null))
                    // 4. 更新薄弱环节填充 | Update weakness problems
                    viewModel. labels.clear()
                    viewModel. labels.addAll(data.weaknessProblems ?: emptyList())
                    val fill = if (viewModel. labels.size % 3 > 0) 3 - viewModel. labels.size % 3 else 0
                    for (i in 0 until fill) { viewModel. labels.add("") }

                    viewModel. showTopSection.value = false
                    if (viewModel. labels.isNotEmpty()) {
                        viewModel. items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                    }

                    // 7. 触发列表加载 | Trigger list loading
                    viewModel. pageNum = 1
                    viewModel.loadErrList(    )

                    // 8. 更新筛选条件缓存 | Update filter cache
                    viewModel. lastRange = viewModel.rangeIndex.intValue
                    viewModel. lastGrade = viewModel.grade
                    viewModel. lastSemester = viewModel.semester
                    viewModel. lastUnitId = viewModel.unitId.intValue

                } else {
                    // 3. 响应体为空 | Empty response body
                    viewModel. showEmptyState.value = true
                    viewModel. isLoading.value = false
                }

            }else {
                // 解析 JSON | Parse JSON
                try {

                    // string() consumes the body, so the text is kept in jsonString and reused
                    // when the raw data text is needed.
                    val jsonString = body.string()
                    // Local copies of the constructor values; the rest of the try block reads
                    // these.
                    val tag = this@LoadListDataCallback.tag
                    val clearUser = this@LoadListDataCallback.clearUser
                    val parseRawData = this@LoadListDataCallback.parseRawData
                    val gson = Gson()

                    // This parse leaves data as an untyped Gson tree; the typed
                    // HistogramResData-free path below re-parses it with a TypeToken.
                    val apiResponseError =
                        gson.fromJson(jsonString, NetWorkResponse::class.java)

                    // 记录服务器时间 | Record server date
                    ServerDateStore.setServerDate(apiResponseError.serverDate)

                    Logger.error("-----","---tag:::"+tag+"---code::::"+apiResponseError.code)
                    // For code 1001, the stored user is cleared when clearUser is set, before the
                    // view model sees the failure.
                    if (apiResponseError.code == "1001"){
                        if (clearUser) {
                            Interfaces.userProvider.clearUser()
                        }

                        // No data is passed, so while data stays null the else branch applies: the
                        // empty state shows, isLoading is cleared and the call returns.
                        val apiResponse = NetWorkResponse<HighRateErrResData>(
                            code = apiResponseError.code,
                            msg = apiResponseError.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = apiResponseError.serverDate
                        )
                        if (apiResponse.isSuccess && apiResponse.data != null) {
                            val data = apiResponse.data!!
                            // 4. 更新数据状态
                            viewModel. lastCount = data.mistakeTotal
                            viewModel.itemCount = data.conditionTotal

                            viewModel.showNoDataHint.value = viewModel.itemCount == 0
                            viewModel.items.clear()
                            val totalText = when (viewModel.category) {
                                CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                                CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                                CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                                else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                            }
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.TOTAL_LABEL,
                                    data.mistakeTotal,
                                    null,
                                    totalText,
                                    null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.SUMMARY_CARD,
                                    0,
                                    data.itemList,
                                    "",
                                    null
                                )
                            )
                            // 6. 更新薄弱环节 | Update weakness problems
                            viewModel.labels.clear()
                            viewModel.labels.addAll(data.weaknessProblems ?: emptyList())
                            val fill = if (viewModel.labels.size % 3 > 0) 3 - viewModel.labels.size % 3 else 0
                            for (i in 0 until fill) { viewModel.labels.add("") }

                            viewModel.showTopSection.value = false
                            if (viewModel.labels.isNotEmpty()) {
                                viewModel.items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                            }

                            // 7. 触发列表加载 | Trigger list loading
                            viewModel.pageNum = 1
                            viewModel.loadErrList(  )

                            // 8. 缓存当前筛选条件 | Cache current filters
                            viewModel.lastRange = viewModel.rangeIndex.intValue
                            viewModel.lastGrade = viewModel.grade
                            viewModel.lastSemester = viewModel.semester
                            viewModel.lastUnitId = viewModel.unitId.intValue

                        } else {
                            // 4. 后端返回失败（业务错误）| Backend returns failure (business error)
                            viewModel. showEmptyState.value = true
                            viewModel. isLoading.value = false
                        }

                        return
                    }else if ((apiResponseError.code== "103"|| apiResponseError.code== "105")&& tag != "api/app/v1/user/signIn"){

                        // Codes 103 and 105 on any tag other than the sign-in path show the
                        // failure first, then clear the user if clearUser is set. On the sign-in
                        // tag these codes continue to the general handling below.
                        val apiResponse = NetWorkResponse<HighRateErrResData>(
                            code = apiResponseError.code,
                            msg = apiResponseError.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = apiResponseError.serverDate
                        )

                        if (apiResponse.isSuccess && apiResponse.data != null) {
                            val data = apiResponse.data!!
                            // 4. 更新数据状态
                            viewModel. lastCount = data.mistakeTotal
                            viewModel.itemCount = data.conditionTotal

                            viewModel.showNoDataHint.value = viewModel.itemCount == 0
                            viewModel.items.clear()
                            val totalText = when (viewModel.category) {
                                CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                                CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                                CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                                else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                            }
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.TOTAL_LABEL,
                                    data.mistakeTotal,
                                    null,
                                    totalText,
                                    null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.SUMMARY_CARD,
                                    0,
                                    data.itemList,
                                    "",
                                    null
                                )
                            )
                            // 6. 更新薄弱环节 | Update weakness problems
                            viewModel.labels.clear()
                            viewModel.labels.addAll(data.weaknessProblems ?: emptyList())
                            val fill = if (viewModel.labels.size % 3 > 0) 3 - viewModel.labels.size % 3 else 0
                            for (i in 0 until fill) { viewModel.labels.add("") }

                            viewModel.showTopSection.value = false
                            if (viewModel.labels.isNotEmpty()) {
                                viewModel.items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                            }

                            // 7. 触发列表加载 | Trigger list loading
                            viewModel.pageNum = 1
                            viewModel.loadErrList(  )

                            // 8. 缓存当前筛选条件 | Cache current filters
                            viewModel.lastRange = viewModel.rangeIndex.intValue
                            viewModel.lastGrade = viewModel.grade
                            viewModel.lastSemester = viewModel.semester
                            viewModel.lastUnitId = viewModel.unitId.intValue

                        } else {
                            // 4. 后端返回失败（业务错误）| Backend returns failure (business error)
                            viewModel. showEmptyState.value = true
                            viewModel. isLoading.value = false
                        }

                        // Both returns end the call; clearing the user is the only difference
                        // between them.
                        if (clearUser) {
                            Interfaces.userProvider.clearUser()
                            return
                        }

                        return
                    }else if (apiResponseError.code== "2007"){

                        // For code 2007, handleCode2007 runs on the user provider before the view
                        // model is updated. The envelope code is fixed to "2007".
                        Interfaces.userProvider.handleCode2007()


                        val apiResponse = NetWorkResponse<HighRateErrResData>(
                            code = "2007",
                            msg = apiResponseError.msg ?: "",
                            status = NetWorkStatus.Failure,
                             serverDate = apiResponseError.serverDate
                        )
                        if (apiResponse.isSuccess && apiResponse.data != null) {
                            val data = apiResponse.data!!
                            // 4. 更新数据状态
                            viewModel. lastCount = data.mistakeTotal
                            viewModel.itemCount = data.conditionTotal

                            viewModel.showNoDataHint.value = viewModel.itemCount == 0
                            viewModel.items.clear()
                            val totalText = when (viewModel.category) {
                                CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                                CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                                CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                                else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                            }
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.TOTAL_LABEL,
                                    data.mistakeTotal,
                                    null,
                                    totalText,
                                    null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.SUMMARY_CARD,
                                    0,
                                    data.itemList,
                                    "",
                                    null
                                )
                            )
                            // 6. 更新薄弱环节 | Update weakness problems
                            viewModel.labels.clear()
                            viewModel.labels.addAll(data.weaknessProblems ?: emptyList())
                            val fill = if (viewModel.labels.size % 3 > 0) 3 - viewModel.labels.size % 3 else 0
                            for (i in 0 until fill) { viewModel.labels.add("") }

                            viewModel.showTopSection.value = false
                            if (viewModel.labels.isNotEmpty()) {
                                viewModel.items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                            }

                            // 7. 触发列表加载 | Trigger list loading
                            viewModel.pageNum = 1
                            viewModel.loadErrList(  )

                            // 8. 缓存当前筛选条件 | Cache current filters
                            viewModel.lastRange = viewModel.rangeIndex.intValue
                            viewModel.lastGrade = viewModel.grade
                            viewModel.lastSemester = viewModel.semester
                            viewModel.lastUnitId = viewModel.unitId.intValue

                            return
                        } else {
                            // 4. 后端返回失败（业务错误）| Backend returns failure (business error)
                            viewModel. showEmptyState.value = true
                            viewModel. isLoading.value = false
                        }

                        return
                    }

                    // Any code not handled above reaches here. A badge extra with a non-empty list
                    // replaces medalBeans and calls onMedalsUpdated; otherwise the medals stay as
                    // they were.
                    if (apiResponseError.extra != null && apiResponseError.extra?.type == "badge") {
                        // 2. 存入勋章 | Store medals
                        val medalBeans = apiResponseError.extra?.data

                        // isNullOrEmpty treats a null list and an empty list alike.
                        if (!medalBeans.isNullOrEmpty()) {
                            Interfaces.userProvider.medalBeans.clear()
                            Interfaces.userProvider.medalBeans.addAll(medalBeans)
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }

                    // 3. 执行常规业务逻辑 | Execute regular business logic
                    if (apiResponseError.data != null) {
                        msg = apiResponseError.msg ?: ""
                        // Recorded before the typed parse, so a throw from that parse reports the
                        // server's code and message.
                        code = apiResponseError.code ?: ""
                        // The TypeToken keeps the HighRateErrResData type for Gson. data is
                        // written back to JSON and parsed again into that class.
                        val dataType = object : TypeToken<HighRateErrResData>() {}.type
                        val rawDataJson = gson.toJson(apiResponseError.data)
                        // The !! raises an exception on a null result, which the catch turns into
                        // the empty state.
                        val resData: HighRateErrResData =
                            gson.fromJson<HighRateErrResData>(rawDataJson, dataType)!!

                        // parseRawData only adds the rawData text to the envelope. The view-model
                        // update is the same as on the typed-only path below.
                        if (parseRawData) {
                            // The data element is taken from the original text, so rawData shows
                            // what the server sent rather than the typed object.
                            val element = JsonParser.parseString(jsonString).asJsonObject.get("data")
                            // Objects and arrays become JSON text, and a primitive becomes its
                            // bare string value. JSON null or any other kind becomes an empty
                            // string.
                            val rawDataString = if (element.isJsonObject) {
                                // 对象：序列化为 JSON 字符串 | Object: serialize to JSON string
                                Gson().toJson(element.asJsonObject)
                            } else if (element.isJsonArray) {
                                // 数组：同理 | Array: same as object
                                Gson().toJson(element.asJsonArray)
                            } else if (element.isJsonPrimitive) {
                                // 纯文本（不带引号）| Plain text (without quotes)
                                element.asString
                            } else if (element.isJsonNull) {
                                ""
                            } else {
                                ""
                            }

                            // Success status with typed data: the summary is rebuilt when
                            // isSuccess holds and data is non-null.
                            val apiResponse = NetWorkResponse<HighRateErrResData>(
                                code = apiResponseError.code ?: "-1000",
                                msg = apiResponseError.msg ?: "",
                                data = resData,
                                rawData = rawDataString,
                                status = NetWorkStatus.Success,
                                serverDate = apiResponseError.serverDate
                            )
                            if (apiResponse.isSuccess && apiResponse.data != null) {
                                val data = apiResponse.data!!
                                // 4. 更新数据状态
                                viewModel. lastCount = data.mistakeTotal
                                viewModel.itemCount = data.conditionTotal

                                viewModel.showNoDataHint.value = viewModel.itemCount == 0
                                viewModel.items.clear()
                                val totalText = when (viewModel.category) {
                                    CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                                    CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                                    CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                                    else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                                }
                                viewModel.items.add(
                                    ListItemBean(
                                        ListItemType.TOTAL_LABEL,
                                        data.mistakeTotal,
                                        null,
                                        totalText,
                                        null
                                    )
                                )
                                viewModel.items.add(
                                    ListItemBean(
                                        ListItemType.SUMMARY_CARD,
                                        0,
                                        data.itemList,
                                        "",
                                        null
                                    )
                                )
                                // 6. 更新薄弱环节 | Update weakness problems
                                viewModel.labels.clear()
                                viewModel.labels.addAll(data.weaknessProblems ?: emptyList())
                                val fill = if (viewModel.labels.size % 3 > 0) 3 - viewModel.labels.size % 3 else 0
                                for (i in 0 until fill) { viewModel.labels.add("") }

                                viewModel.showTopSection.value = false
                                if (viewModel.labels.isNotEmpty()) {
                                    viewModel.items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                                }

                                // 7. 触发列表加载 | Trigger list loading
                                viewModel.pageNum = 1
                                viewModel.loadErrList(  )

                                // 8. 缓存当前筛选条件 | Cache current filters
                                viewModel.lastRange = viewModel.rangeIndex.intValue
                                viewModel.lastGrade = viewModel.grade
                                viewModel.lastSemester = viewModel.semester
                                viewModel.lastUnitId = viewModel.unitId.intValue

                                return
                            } else {
                                // 4. 后端返回失败（业务错误）| Backend returns failure (business error)
                                viewModel. showEmptyState.value = true
                                viewModel. isLoading.value = false
                            }

                            // Both exits end the call, so the typed-only path below is skipped
                            // whenever parseRawData is set.
                            return
                        }
                        // Without parseRawData, the same envelope is built without rawData.
                        val apiResponse = NetWorkResponse<HighRateErrResData>(
                            code = apiResponseError.code ?: "-1000",
                            msg = apiResponseError.msg ?: "",
                            data = resData,
                            status = NetWorkStatus.Success,
                            serverDate = apiResponseError.serverDate
                        )
                        if (apiResponse.isSuccess && apiResponse.data != null) {
                            val data = apiResponse.data!!
                            // 4. 更新数据状态
                            viewModel. lastCount = data.mistakeTotal
                            viewModel.itemCount = data.conditionTotal

                            viewModel.showNoDataHint.value = viewModel.itemCount == 0
                            viewModel.items.clear()
                            val totalText = when (viewModel.category) {
                                CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                                CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                                CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                                else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                            }
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.TOTAL_LABEL,
                                    data.mistakeTotal,
                                    null,
                                    totalText,
                                    null
                                )
                            )
                            viewModel.items.add(
                                ListItemBean(
                                    ListItemType.SUMMARY_CARD,
                                    0,
                                    data.itemList,
                                    "",
                                    null
                                )
                            )
                            // 6. 更新薄弱环节 | Update weakness problems
                            viewModel.labels.clear()
                            viewModel.labels.addAll(data.weaknessProblems ?: emptyList())
                            val fill = if (viewModel.labels.size % 3 > 0) 3 - viewModel.labels.size % 3 else 0
                            for (i in 0 until fill) { viewModel.labels.add("") }

                            viewModel.showTopSection.value = false
                            if (viewModel.labels.isNotEmpty()) {
                                viewModel.items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                            }

                            // 7. 触发列表加载 | Trigger list loading
                            viewModel.pageNum = 1
                            viewModel.loadErrList(  )

                            // 8. 缓存当前筛选条件 | Cache current filters
                            viewModel.lastRange = viewModel.rangeIndex.intValue
                            viewModel.lastGrade = viewModel.grade
                            viewModel.lastSemester = viewModel.semester
                            viewModel.lastUnitId = viewModel.unitId.intValue

                        } else {
                            // 4. 后端返回失败（业务错误）| Backend returns failure (business error)
                            viewModel. showEmptyState.value = true
                            viewModel. isLoading.value = false
                        }

                        return
                    }

                    // 构造无 data 的 Success 响应 | Construct Success response without data
                    val apiResponse = NetWorkResponse<HighRateErrResData>(
                        code = apiResponseError.code ?: "-1000",
                        msg = apiResponseError.msg ?: "",
                        status = NetWorkStatus.Success,
                        serverDate = apiResponseError.serverDate
                    )

                    // An envelope with no data field is marked Success but has no payload to build
                    // from. While data stays null, the empty state shows and isLoading is cleared.
                    if (apiResponse.isSuccess && apiResponse.data != null) {
                        val data = apiResponse.data!!
                        // 4. 更新数据状态
                        viewModel. lastCount = data.mistakeTotal
                        viewModel.itemCount = data.conditionTotal

                        viewModel.showNoDataHint.value = viewModel.itemCount == 0
                        viewModel.items.clear()
                        val totalText = when (viewModel.category) {
                            CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                            CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                            CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                            else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                        }
                        viewModel.items.add(
                            ListItemBean(
                                ListItemType.TOTAL_LABEL,
                                data.mistakeTotal,
                                null,
                                totalText,
                                null
                            )
                        )
                        viewModel.items.add(
                            ListItemBean(
                                ListItemType.SUMMARY_CARD,
                                0,
                                data.itemList,
                                "",
                                null
                            )
                        )
                        // 6. 更新薄弱环节 | Update weakness problems
                        viewModel.labels.clear()
                        viewModel.labels.addAll(data.weaknessProblems ?: emptyList())
                        val fill = if (viewModel.labels.size % 3 > 0) 3 - viewModel.labels.size % 3 else 0
                        for (i in 0 until fill) { viewModel.labels.add("") }

                        viewModel.showTopSection.value = false
                        if (viewModel.labels.isNotEmpty()) {
                            viewModel.items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                        }

                        // 7. 触发列表加载 | Trigger list loading
                        viewModel.pageNum = 1
                        viewModel.loadErrList(  )

                        // 8. 缓存当前筛选条件 | Cache current filters
                        viewModel.lastRange = viewModel.rangeIndex.intValue
                        viewModel.lastGrade = viewModel.grade
                        viewModel.lastSemester = viewModel.semester
                        viewModel.lastUnitId = viewModel.unitId.intValue

                    } else {
                        // 4. 后端返回失败（业务错误）| Backend returns failure (business error)
                        viewModel. showEmptyState.value = true
                        viewModel. isLoading.value = false
                    }

                    return


                } catch (e: Exception) {
                    // Parse failures and null typed results end here, and the exception message is
                    // logged.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // For example, a malformed body throws before code is set, giving -1001 with
                    // the network_error text. A throw after the data check keeps the server's code
                    // and message.
                    val errorCode = if (code.isEmpty()) "-1001" else code
                    if (msg.isEmpty()){msg = R.string.network_error.getString2()}
                    val error = NetWorkResponse<HighRateErrResData>(
                        code = errorCode,
                        msg = msg,
                        status = NetWorkStatus.Failure
                    )

                    if (error.isSuccess && error.data != null) {
                        val data = error.data!!
                        // 4. 更新数据状态
                        viewModel. lastCount = data.mistakeTotal
                        viewModel.itemCount = data.conditionTotal
                        viewModel.showNoDataHint.value = viewModel.itemCount == 0
                        viewModel.items.clear()
                        val totalText = when (viewModel.category) {
                            CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                            CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                            CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                            else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                        }
                        viewModel.items.add(ListItemBean(ListItemType.TOTAL_LABEL, data.mistakeTotal, null, totalText, null))
                        viewModel.items.add(ListItemBean(ListItemType.SUMMARY_CARD, 0, data.itemList, "", null))
                        // 4. 更新薄弱环节填充 | Update weakness problems
                        viewModel. labels.clear()
                        viewModel. labels.addAll(data.weaknessProblems ?: emptyList())
                        val fill = if (viewModel. labels.size % 3 > 0) 3 - viewModel. labels.size % 3 else 0
                        for (i in 0 until fill) { viewModel. labels.add("") }

                        viewModel. showTopSection.value = false
                        if (viewModel. labels.isNotEmpty()) {
                            viewModel. items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                        }

                        // 7. 触发列表加载 | Trigger list loading
                        viewModel. pageNum = 1
                        viewModel.loadErrList(  )

                        // 8. 更新筛选条件缓存 | Update filter cache
                        viewModel. lastRange = viewModel.rangeIndex.intValue
                        viewModel. lastGrade = viewModel.grade
                        viewModel. lastSemester = viewModel.semester
                        viewModel. lastUnitId = viewModel.unitId.intValue

                    } else {
                        // 3. 解析异常 | Parse error
                        viewModel. showEmptyState.value = true
                        viewModel. isLoading.value = false
                    }
                }
            }
        } else {
            // 3. 网络错误（HTTP 状态码非 2xx）| Network error (HTTP error code)
            val code = response.code().toString()

            // The HTTP status becomes the code, for example 500 gives "500", paired with the
            // response's status message or an empty string.
            val error = NetWorkResponse<HighRateErrResData>(
                code = code ?: "",
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )

            if (error.isSuccess && error.data != null) {
                val data = error.data!!
                // 4. 更新数据状态
                viewModel.lastCount = data.mistakeTotal
                viewModel.itemCount = data.conditionTotal

                // 5. 控制空状态 | Control empty state
                viewModel.showNoDataHint.value = viewModel.itemCount == 0

                // 6. 填充列表 | Fill list
                viewModel. items.clear()
                val totalText = when (viewModel.category) {
                    CategoryType.MATH -> Res.R.string.math_condition_total.getString2(data.conditionTotal)
                    CategoryType.CHINESE -> Res.R.string.chinese_condition_total.getString2(data.conditionTotal)
                    CategoryType.ENGLISH -> Res.R.string.english_condition_total.getString2(data.conditionTotal)
                    else -> Res.R.string.english_condition_total.getString2(data.conditionTotal)

                }
                viewModel. items.add(ListItemBean(ListItemType.TOTAL_LABEL, data.mistakeTotal, null, totalText, null))
                viewModel.items.add(ListItemBean(ListItemType.SUMMARY_CARD, 0, data.itemList, "", null))
                // 4. 更新薄弱环节填充 | Update weakness problems
                viewModel. labels.clear()
                viewModel. labels.addAll(data.weaknessProblems ?: emptyList())
                val fill = if (viewModel. labels.size % 3 > 0) 3 - viewModel. labels.size % 3 else 0
                for (i in 0 until fill) { viewModel. labels.add("") }

                viewModel. showTopSection.value = false
                if (viewModel. labels.isNotEmpty()) {
                    viewModel. items.add(ListItemBean(ListItemType.WEAKNESS_PROBLEMS, 0, null, "", null))
                }

                // 7. 触发列表加载 | Trigger list loading
                viewModel. pageNum = 1
                viewModel.loadErrList(  )

                // 8. 更新筛选条件缓存 | Update filter cache
                viewModel. lastRange = viewModel.rangeIndex.intValue
                viewModel. lastGrade = viewModel.grade
                viewModel. lastSemester = viewModel.semester
                viewModel. lastUnitId = viewModel.unitId.intValue

            } else {
                // 3. HTTP 错误 | HTTP error
                viewModel. showEmptyState.value = true
                viewModel. isLoading.value = false
            }

        }
    }


}
