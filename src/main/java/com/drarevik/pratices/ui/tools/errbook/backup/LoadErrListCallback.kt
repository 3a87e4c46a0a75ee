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

/**
 * Retrofit callback that appends one page of mistake summaries to viewModel.items and updates the
 * loading flags. Every path ends with isLoading set to false, and every non-success path lowers
 * pageNum by 1, so a caller that raised pageNum before the request ends up back where it was.
 */
class LoadErrListCallback(
    private val tag: String,
    private val checkUser: Boolean,
    private val parseData: Boolean,
    private val viewModel:ErrBookViewModel

) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes this request's tag from the pending-call map before anything else, whichever
        // branch follows. The ?. makes this do nothing when the map is null.
        RetrofitUtil.callMap?.remove(tag)


        // A transport failure is reported as code -1000 with the localized network_error text and
        // no data.
        val response = NetWorkResponse<MistakeResData>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )

        // 处理响应状态
        if (response.isSuccess() && response.data != null) {
            val listItems = response.data!!.items
            // pageNum takes the page number reported by the server, not a local count.
            viewModel.pageNum=response.data!!.page
            // Each summary adds two rows: a DATE_LABEL header with the date, then an ERR_ITEMS row
            // holding that date's mistakes. For example, 3 summaries add 6 rows. A null items list
            // adds nothing.
            listItems?.forEach { summary ->
                viewModel.items.add(
                    ListItemBean(
                        ListItemType.DATE_LABEL, 0, null, summary.summaryDate, null
                    )
                )
                // The label is empty because this row's content is the mistakes list, not text.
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
            // Pairs with showEmptyState so the failed page is not counted as loaded.
            viewModel.pageNum -= 1

        }
        // A null data or a null hasNext both give false, which stops further paging.
        viewModel.hasMore.value = response.data?.hasNext==true
        viewModel.isLoading.value = false

    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        //清除请求队列
        RetrofitUtil.callMap?.remove(tag)

        // msg and code are filled in only once the body has data. That way the catch block can
        // report the server's values if converting that data throws, and falls back to -1001 and
        // the generic text otherwise.
        var msg = ""
        var code = ""

        if (response.isSuccessful) {

            val responseBody = response.body()

            // An HTTP success with no body is handled exactly like a transport failure (-1000).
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
                // Returns so the parse block below never sees a null body.
                return
            }


            try {
                // An OkHttp body can be read only once. The raw text is kept so the parseData
                // branch can read the "data" field again.
                val responseData = responseBody.string() // 获取字符串数据
                val gson = Gson()
                // Parsed against the raw class, so data arrives as Gson's generic maps and lists.
                // It is turned into MistakeResData further down.
                val bodyResponse = gson.fromJson(responseData, NetWorkResponse::class.java)
                // Stored before the code checks, so the server date is updated for error codes
                // too.
                ServerDateStore.setServerDate(bodyResponse.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + bodyResponse.code)
                // For 1001, logout happens only when checkUser is set. There is no return, so
                // control falls through to the isLoading reset after the branches.
                if (bodyResponse.code == "1001") {
                    if (checkUser) {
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
                        viewModel.pageNum -= 1

                    }
                    viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                } else if ((bodyResponse.code == "103" || bodyResponse.code == "105") && tag != "api/app/v1/user/signIn") {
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
                    viewModel.isLoading.value = false

                    // Logout runs after the list state is settled.
                    if (checkUser) {
                        Interfaces.userProvider.logout()
                    }
                    return
                } else if (bodyResponse.code == "2007") {
                    // The 2007 handling is passed to userProvider before the list state is
                    // updated.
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
                    // The medal list is replaced only when a "badge" extra carries a non-empty
                    // list. A missing or empty list keeps the existing medals.
                    if (bodyResponse.extra != null && bodyResponse.extra!!.type == "badge") {
                        val medals = bodyResponse.extra!!.data as? List<MedalBean>
                        if (null != medals && medals.isNotEmpty()) {
                            Interfaces.userProvider.medalList.clear()
                            Interfaces.userProvider.medalList.addAll(bodyResponse.extra!!.data as List<MedalBean>)
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }
                    // Without data, the response still counts as success, but the list handling
                    // below takes its error branch.
                    if (bodyResponse.data != null) {
                        msg = bodyResponse.msg ?: ""
                        // Set before the conversion, so an exception on the next lines reports the
                        // server's code and msg.
                        code = bodyResponse.code ?: ""
                        val type = object : TypeToken<MistakeResData>() {}.type
                        // Converts the generic tree back to JSON, then into MistakeResData. A null
                        // result fails the !! and lands in the catch block.
                        val data = gson.fromJson<MistakeResData>(gson.toJson(bodyResponse.data), type)!!
                        // When parseData is true, the raw "data" text is also passed along as
                        // prettyData. The list handling is the same in both branches.
                        when (parseData) {
                            true -> {
                                // Read from the raw response text rather than from bodyResponse.
                                // This keeps numbers as sent, for example 5 rather than the 5.0
                                // that Gson's map round trip would print.
                                val jsonElement = JsonParser.parseString(responseData).asJsonObject.get("data")
                                val formattedData = when {
                                    jsonElement.isJsonObject -> {
                                        // 如果是对象，转换为 JSON 字符串
                                        Gson().toJson(jsonElement.asJsonObject)
                                    }

                                    jsonElement.isJsonArray -> {
                                        // 如果是数组，转换为 JSON 字符串
                                        Gson().toJson(jsonElement.asJsonArray)
                                    }

                                    // A primitive gives its bare value, for example the JSON
                                    // string "abc" gives abc and 12 gives "12".
                                    jsonElement.isJsonPrimitive -> {
                                        // 如果是基本类型，直接返回字符串值
                                        jsonElement.asString
                                    }

                                    // A JSON null data field becomes an empty string.
                                    jsonElement.isJsonNull -> ""

                                    else -> ""
                                }



                                val netWorkResponse = NetWorkResponse<MistakeResData>(
                                    code =bodyResponse.code ?: "-1000",
                                    msg=bodyResponse.msg ?: "",
                                    data = data,
                                    prettyData = formattedData,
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

                            else -> {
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
                            viewModel.pageNum -= 1

                        }
                        // data is null here, so hasMore is always false.
                        viewModel.hasMore.value = netWorkResponse.data?.hasNext==true

                    }


                }
                // This covers every branch that parsed the body. The return skips the reset after
                // the catch.
                viewModel.isLoading.value = false
                return
            } catch (e: Exception) {
                // Catches failures in reading the body, parsing the JSON and converting the data.
                Logger.error("RetrofitUtil", e.message ?: "")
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
                    viewModel.pageNum -= 1
                }
                viewModel.hasMore.value = netWorkResponse.data?.hasNext==true
            }

            // Reached only after the catch block.
            viewModel.isLoading.value = false
            return
        } else {
            // 请求失败
            val code = response.code().toString()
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
                viewModel.pageNum -= 1

            }
            viewModel.hasMore.value = netWorkResponse.data?.hasNext==true
        }
        // Resets the loading flag for HTTP error statuses.
        viewModel.isLoading.value = false
    }
}
