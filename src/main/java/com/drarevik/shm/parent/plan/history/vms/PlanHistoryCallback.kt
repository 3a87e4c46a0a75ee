/*
 * Applies the result of one plan history request to PlanHistoryViewModel, covering transport
 * failure, empty body, HTTP errors, server error codes and a normal data reply. Every path builds
 * a NetWorkResponse and then runs the same steps. It drops the reply if seq no longer matches
 * model.requestSeq and appends de-duplicated items on success. Otherwise it sets emptyState with a
 * toast for a reset, or loadFailed for a page load, and finally clears all three loading flags.
 * Some server codes also call into the user provider, and those calls happen whether or not the
 * reply is stale.
 */
package com.drarevik.shm.parent.plan.history.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.drarevik.shm.parent.plan.home.PlanItemType
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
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

/** 历史列表请求回调，仅当 seq 与当前请求序号一致时更新页面状态。 */
class PlanHistoryCallback(
    private val tag: String,
    private val refreshUser: Boolean,
    private val rawData: Boolean,
    private val seq: Int,
    private val model: PlanHistoryViewModel,
    private val reset: Boolean,
    private val pageNo: Int
) : Callback<ResponseBody> {
    /**
     * Retrofit calls this for transport errors and for a call that was cancelled.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Drops this request's entry from the shared call map now that the call has finished.
        RetrofitUtil.getCallMap()?.remove(tag)
        // Carries Failure status and the network error message; no data is passed.
        val responseBaby = NetWorkResponse<Any?>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Stale check. For example, a page load took seq 3 and then a reset took seq 4; this
        // callback holds 3 and the model holds 4, so it returns without touching state.
        if (seq != model.requestSeq) return
        // Cast to the page payload; a null payload means nothing can be appended.
        val data = responseBaby.data as PlanHistoryResData?
        if (responseBaby.isSuccess && data != null) {
            // A missing items list counts as empty, and each parsed item is marked as a Data row
            // in place before it is added.
            val items = (data.items ?: emptyList())
                .map {
                    it.type = PlanItemType.Data
                    it
                }
            // A reset replaces the list, so clearing comes before the id set is built and old rows
            // do not block the new first page.
            if (reset) {
                model.planList.clear()
            }
            val existingIds = model.planList
                .map { it.planId }
                .toMutableSet()
            // Set.add returns false for an id already seen, so duplicates are dropped both against
            // existing rows and within this page. For example, list ids {1, 2} and page ids [2, 3,
            // 3] add only one item with id 3.
            val uniqueItems = items.filter { existingIds.add(it.planId) }
            model.planList.addAll(uniqueItems)
            // Only an explicit true keeps paging on; a null hasMore ends it.
            model.hasMore.value = data.hasMore == true
            // The next page is derived from the page actually requested: a reply for page 2 sets
            // page to 3. Failures leave page unchanged, so loadMore asks for the same page again.
            model.page = pageNo + 1
        } else {
            if (reset) {
                // A failed reset keeps whatever rows are shown and reports empty only when there
                // are none. For example, a failed pull over 10 rows leaves emptyState false.
                model.emptyState.value = model.planList.isEmpty()
                showShortAppText(
                    responseBaby.msg?.takeIf { it.isNotBlank() }
                        ?: getString2(Res.R.string.load_failed)
                )
            } else {
                // A failed page load only raises loadFailed: there is no toast, and the list, page
                // and hasMore stay as they were.
                model.loadFailed.value = true
            }
        }
        // All three flags are cleared whichever one was set, since getHistoryList refuses to start
        // while refreshing or pullRefreshing is true.
        model.refreshing.value = false
        model.pullRefreshing.value = false
        model.loadingMore.value = false
    }

    /**
     * Parses the body as a NetWorkResponse envelope and routes on its code; each branch ends with
     * the same state update as onFailure.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        //!!!!!removefromlist
        RetrofitUtil.getCallMap()?.remove(tag)
        // True for HTTP 2xx; other statuses go to the last branch with the HTTP code and message.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply without a body is handled exactly like a transport failure, with the
            // network error message.
            if (body == null) {
                val responseBaby = NetWorkResponse<Any?>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (seq != model.requestSeq) return
                // The null-body path repeats the shared update inline and returns at its end, so
                // the parsing code below never runs.
                val data = responseBaby.data as PlanHistoryResData?
                if (responseBaby.isSuccess && data != null) {
                    val items = (data.items ?: emptyList())
                        .map {
                            it.type = PlanItemType.Data
                            it
                        }
                    if (reset) {
                        model.planList.clear()
                    }
                    val existingIds = model.planList
                        .map { it.planId }
                        .toMutableSet()
                    val uniqueItems = items.filter { existingIds.add(it.planId) }
                    model.planList.addAll(uniqueItems)
                    model.hasMore.value = data.hasMore == true
                    model.page = pageNo + 1
                } else {
                    if (reset) {
                        model.emptyState.value = model.planList.isEmpty()
                        showShortAppText(
                            responseBaby.msg?.takeIf { it.isNotBlank() }
                                ?: getString2(Res.R.string.load_failed)
                        )
                    } else {
                        model.loadFailed.value = true
                    }
                }
                model.refreshing.value = false
                model.pullRefreshing.value = false
                model.loadingMore.value = false
                return
            }
            // These are filled only once the envelope has data, so an exception thrown while
            // converting that data is reported with the server's code and message instead of the
            // generic fallback.
            var msgOnError = ""
            var codeOnError = ""
            try {
                // A ResponseBody can be read only once, so the text is kept in json and parsed
                // from there.
                val json = body.string()
                val gson = Gson()
                // The envelope is parsed without a type token, so data is still a generic Gson
                // structure at this point and is converted later.
                val responseBaby = gson.fromJson(json, NetWorkResponse::class.java)
                // The server date is stored for every parsed reply, before any code check or stale
                // check.
                ServerDateStore.serverDate = responseBaby.serverDate.orEmpty()
                // Logs the tag and server code of every parsed reply.
                Logger.error("-----", "---tag:::" + tag + "---code::::" + responseBaby.code)
                // Code 1001 reports login expiry through the user provider when refreshUser is
                // set, which the model always passes as true, and then fails this load with the
                // server message.
                if (responseBaby.code == "1001") {
                    if (refreshUser) {
                        Interfaces.getUserProvider().onLoginExpired()
                    }
                    // The error keeps the server code, message and date; no data is attached.
                    val error = NetWorkResponse<Any?>(
                        code = responseBaby.code,
                        msg = responseBaby.msg ?: "",
                        serverDate = responseBaby.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    // The expiry notice above has already run even if this reply turns out to be
                    // stale.
                    if (seq != model.requestSeq) return
                    val data = error.data as PlanHistoryResData?
                    if (error.isSuccess && data != null) {
                        val items = (data.items ?: emptyList())
                            .map {
                                it.type = PlanItemType.Data
                                it
                            }
                        if (reset) {
                            model.planList.clear()
                        }
                        val existingIds = model.planList
                            .map { it.planId }
                            .toMutableSet()
                        val uniqueItems = items.filter { existingIds.add(it.planId) }
                        model.planList.addAll(uniqueItems)
                        model.hasMore.value = data.hasMore == true
                        model.page = pageNo + 1
                    } else {
                        if (reset) {
                            model.emptyState.value = model.planList.isEmpty()
                            showShortAppText(
                                error.msg?.takeIf { it.isNotBlank() }
                                    ?: getString2(Res.R.string.load_failed)
                            )
                        } else {
                            model.loadFailed.value = true
                        }
                    }
                    model.refreshing.value = false
                    model.pullRefreshing.value = false
                    model.loadingMore.value = false
                    // Returning skips the rest of onResponse; every branch finishes its own state
                    // update.
                    return
                } else if ((responseBaby.code == "103" || responseBaby.code == "105") && tag != "api/app/v1/user/signIn") {
                    val error = NetWorkResponse<Any?>(
                        code = responseBaby.code,
                        msg = responseBaby.msg ?: "",
                        serverDate = responseBaby.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    // This is a guarded block rather than an early return, so the expiry call
                    // below still runs for a stale reply.
                    if (seq == model.requestSeq) {
                        val data = error.data as PlanHistoryResData?
                        if (error.isSuccess && data != null) {
                            val items = (data.items ?: emptyList())
                                .map {
                                    it.type = PlanItemType.Data
                                    it
                                }
                            if (reset) {
                                model.planList.clear()
                            }
                            val existingIds = model.planList
                                .map { it.planId }
                                .toMutableSet()
                            val uniqueItems = items.filter { existingIds.add(it.planId) }
                            model.planList.addAll(uniqueItems)
                            model.hasMore.value = data.hasMore == true
                            model.page = pageNo + 1
                        } else {
                            if (reset) {
                                model.emptyState.value = model.planList.isEmpty()
                                showShortAppText(
                                    error.msg?.takeIf { it.isNotBlank() }
                                        ?: getString2(Res.R.string.load_failed)
                                )
                            } else {
                                model.loadFailed.value = true
                            }
                        }
                        model.refreshing.value = false
                        model.pullRefreshing.value = false
                        model.loadingMore.value = false
                    }
                    // Unlike the 1001 branch, expiry is reported here after the list state is
                    // settled.
                    if (refreshUser) {
                        Interfaces.getUserProvider().onLoginExpired()
                        return
                    }
                } else if (responseBaby.code == "2007") {
                    // handleCode2007 is called before the stale check, so it also runs for replies
                    // the model will ignore.
                    Interfaces.getUserProvider().handleCode2007()

                    val error = NetWorkResponse<Any?>(
                        code = "2007",
                        msg = responseBaby.msg ?: "",
                        serverDate = responseBaby.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    if (seq != model.requestSeq) return
                    val data = error.data as PlanHistoryResData?
                    if (error.isSuccess && data != null) {
                        val items = (data.items ?: emptyList())
                            .map {
                                it.type = PlanItemType.Data
                                it
                            }
                        if (reset) {
                            model.planList.clear()
                        }
                        val existingIds = model.planList
                            .map { it.planId }
                            .toMutableSet()
                        val uniqueItems = items.filter { existingIds.add(it.planId) }
                        model.planList.addAll(uniqueItems)
                        model.hasMore.value = data.hasMore == true
                        model.page = pageNo + 1
                    } else {
                        if (reset) {
                            model.emptyState.value = model.planList.isEmpty()
                            showShortAppText(
                                error.msg?.takeIf { it.isNotBlank() }
                                    ?: getString2(Res.R.string.load_failed)
                            )
                        } else {
                            model.loadFailed.value = true
                        }
                    }
                    // There is no return here; the 2007 branch falls through to the end of the try
                    // block with nothing left to do.
                    model.refreshing.value = false
                    model.pullRefreshing.value = false
                    model.loadingMore.value = false
                } else {
                    // A badge extra replaces the provider's medal list wholesale and notifies
                    // listeners; a null or empty badge list leaves the medals untouched. This runs
                    // for every ordinary reply, stale or not.
                    if (responseBaby.extra != null && "badge" == responseBaby.extra.type) {
                        val badge = responseBaby.extra.data
                        if (badge != null && !badge.isEmpty()) {
                            val userProvider = Interfaces.getUserProvider()
                            userProvider.getMedalList().clear()
                            userProvider.getMedalList().addAll(responseBaby.extra.data!!)
                            userProvider.onMedalsUpdated()
                        }
                    }
                    // Only an envelope carrying data can fill the list. Codes other than those
                    // handled above are all wrapped with Success status from here on.
                    if (responseBaby.data != null) {
                        msgOnError = responseBaby.msg
                        codeOnError = responseBaby.code
                        // The generic data is turned back into JSON and re-read through
                        // PlanHistoryResTypeToken to get a PlanHistoryResData. A conversion error,
                        // or a null result hitting !!, lands in the catch block.
                        val objectType = PlanHistoryResTypeToken().type
                        val data = gson.fromJson<Any>(gson.toJson(responseBaby.data), objectType)!!
                        if (rawData) {
                            var rawJson = ""
                            //获取json form responseBaby
                            val json = JsonParser.parseString(json).asJsonObject.get("data");
                            if (json.isJsonObject) {
                                val jsonObject =
                                    json.asJsonObject
                                rawJson = Gson().toJson(jsonObject)
                            } else if (json.isJsonArray) {
                                val jsonArray =
                                    json.asJsonArray
                                rawJson = Gson().toJson(jsonArray)
                            } else if (json.isJsonPrimitive) {
                                rawJson = json.asString
                            } else if (json.isJsonNull) {

                            }
                            val resBaby = NetWorkResponse<Any?>(
                                code = responseBaby.code ?: "-1000",
                                msg = responseBaby.msg ?: "",
                                data = data,
                                serverDate = responseBaby.serverDate,
                                status = NetWorkStatus.Success,
                                rawData = rawJson
                            )
                            if (seq != model.requestSeq) return
                            val payload = resBaby.data as PlanHistoryResData?
                            if (resBaby.isSuccess && payload != null) {
                                val items = (payload.items ?: emptyList())
                                    .map {
                                        it.type = PlanItemType.Data
                                        it
                                    }
                                if (reset) {
                                    model.planList.clear()
                                }
                                val existingIds = model.planList
                                    .map { it.planId }
                                    .toMutableSet()
                                val uniqueItems = items.filter { existingIds.add(it.planId) }
                                model.planList.addAll(uniqueItems)
                                model.hasMore.value = payload.hasMore == true
                                model.page = pageNo + 1
                            } else {
                                if (reset) {
                                    model.emptyState.value = model.planList.isEmpty()
                                    showShortAppText(
                                        resBaby.msg?.takeIf { it.isNotBlank() }
                                            ?: getString2(Res.R.string.load_failed)
                                    )
                                } else {
                                    model.loadFailed.value = true
                                }
                            }
                            model.refreshing.value = false
                            model.pullRefreshing.value = false
                            model.loadingMore.value = false
                            return
                        } else {
                            // The converted payload is wrapped with Success status; this is the
                            // path that carries parsed items into the shared update below.
                            val resBaby = NetWorkResponse<Any?>(
                                code = responseBaby.code ?: "-1000",
                                msg = responseBaby.msg ?: "",
                                data = data,
                                serverDate = responseBaby.serverDate,
                                status = NetWorkStatus.Success
                            )
                            // By the time a stale reply returns here, the server date and any
                            // badge update have already been applied.
                            if (seq != model.requestSeq) return
                            val payload = resBaby.data as PlanHistoryResData?
                            if (resBaby.isSuccess && payload != null) {
                                val items = (payload.items ?: emptyList())
                                    .map {
                                        it.type = PlanItemType.Data
                                        it
                                    }
                                if (reset) {
                                    model.planList.clear()
                                }
                                val existingIds = model.planList
                                    .map { it.planId }
                                    .toMutableSet()
                                val uniqueItems = items.filter { existingIds.add(it.planId) }
                                model.planList.addAll(uniqueItems)
                                model.hasMore.value = payload.hasMore == true
                                model.page = pageNo + 1
                            } else {
                                if (reset) {
                                    model.emptyState.value = model.planList.isEmpty()
                                    showShortAppText(
                                        resBaby.msg?.takeIf { it.isNotBlank() }
                                            ?: getString2(Res.R.string.load_failed)
                                    )
                                } else {
                                    model.loadFailed.value = true
                                }
                            }
                            model.refreshing.value = false
                            model.pullRefreshing.value = false
                            model.loadingMore.value = false
                            return
                        }
                    } else {
                        // An envelope without data is wrapped with Success status but no payload
                        // before the shared update.
                        val resBaby = NetWorkResponse<Any?>(
                            code = responseBaby.code ?: "-1000",
                            msg = responseBaby.msg ?: "",
                            serverDate = responseBaby.serverDate,
                            status = NetWorkStatus.Success
                        )
                        if (seq != model.requestSeq) return
                        val payload = resBaby.data as PlanHistoryResData?
                        if (resBaby.isSuccess && payload != null) {
                            val items = (payload.items ?: emptyList())
                                .map {
                                    it.type = PlanItemType.Data
                                    it
                                }
                            if (reset) {
                                model.planList.clear()
                            }
                            val existingIds = model.planList
                                .map { it.planId }
                                .toMutableSet()
                            val uniqueItems = items.filter { existingIds.add(it.planId) }
                            model.planList.addAll(uniqueItems)
                            model.hasMore.value = payload.hasMore == true
                            model.page = pageNo + 1
                        } else {
                            if (reset) {
                                model.emptyState.value = model.planList.isEmpty()
                                showShortAppText(
                                    resBaby.msg?.takeIf { it.isNotBlank() }
                                        ?: getString2(Res.R.string.load_failed)
                                )
                            } else {
                                model.loadFailed.value = true
                            }
                        }
                        model.refreshing.value = false
                        model.pullRefreshing.value = false
                        model.loadingMore.value = false
                        return
                    }
                }

            } catch (ex: Exception) {
                // Catches JSON parse errors, the data conversion above and anything thrown while
                // applying state, and then fails the load.
                Logger.error("RetrofitUtil", ex.message ?: "")
                // Fallback values: with nothing saved, the code is -1001 and the message is the
                // network error string.
                val errorResponse = NetWorkResponse<Any?>(
                    code = codeOnError.ifEmpty { "-1001" },
                    msg = msgOnError.ifEmpty { getString2(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )
                // This path is still subject to the stale check, so a broken reply to an old
                // request changes nothing.
                if (seq != model.requestSeq) return
                val data = errorResponse.data as PlanHistoryResData?
                if (errorResponse.isSuccess && data != null) {
                    val items = (data.items ?: emptyList())
                        .map {
                            it.type = PlanItemType.Data
                            it
                        }
                    if (reset) {
                        model.planList.clear()
                    }
                    val existingIds = model.planList
                        .map { it.planId }
                        .toMutableSet()
                    val uniqueItems = items.filter { existingIds.add(it.planId) }
                    model.planList.addAll(uniqueItems)
                    model.hasMore.value = data.hasMore == true
                    model.page = pageNo + 1
                } else {
                    if (reset) {
                        model.emptyState.value = model.planList.isEmpty()
                        showShortAppText(
                            errorResponse.msg?.takeIf { it.isNotBlank() }
                                ?: getString2(Res.R.string.load_failed)
                        )
                    } else {
                        model.loadFailed.value = true
                    }
                }
                // Flags are cleared here too, since the try block may have thrown before its own
                // clearing ran.
                model.refreshing.value = false
                model.pullRefreshing.value = false
                model.loadingMore.value = false
            }
        } else {
            // The HTTP status code and message become the error code and the text shown on a
            // failed reset.
            val responseBaby = NetWorkResponse<Any?>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (seq != model.requestSeq) return
            val data = responseBaby.data as PlanHistoryResData?
            if (responseBaby.isSuccess && data != null) {
                val items = (data.items ?: emptyList())
                    .map {
                        it.type = PlanItemType.Data
                        it
                    }
                if (reset) {
                    model.planList.clear()
                }
                val existingIds = model.planList
                    .map { it.planId }
                    .toMutableSet()
                val uniqueItems = items.filter { existingIds.add(it.planId) }
                model.planList.addAll(uniqueItems)
                model.hasMore.value = data.hasMore == true
                model.page = pageNo + 1
            } else {
                if (reset) {
                    model.emptyState.value = model.planList.isEmpty()
                    showShortAppText(
                        responseBaby.msg?.takeIf { it.isNotBlank() }
                            ?: getString2(Res.R.string.load_failed)
                    )
                } else {
                    model.loadFailed.value = true
                }
            }
            // Clearing loadingMore here lets loadMore be tried again after the failure.
            model.refreshing.value = false
            model.pullRefreshing.value = false
            model.loadingMore.value = false
        }
    }
}
