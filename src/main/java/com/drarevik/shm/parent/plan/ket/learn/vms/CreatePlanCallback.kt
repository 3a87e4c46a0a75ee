/*
 * Handles the reply to a plan-creation POST and turns every outcome into view-model state. A
 * success sets the plan id and STATE_SUCCESS; anything else sets STATE_ERROR, clears submitting
 * and shows a short toast. Both Retrofit entry points first remove the call from
 * RetrofitUtil.callMap. They then build a NetWorkResponse<String> for the case at hand: transport
 * failure, empty body, non-2xx status, a session code, or a parsed body. Each case compares
 * requestId with the view model's requestCounter and stops there if a newer request or onCleared
 * has bumped it.
 */
package com.drarevik.shm.parent.plan.ket.learn.vms

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * requestTag is the key the view model stored the call under, signOutOnError and rawData switch
 * optional handling in onResponse, and requestId is the counter value captured when the request
 * was sent.
 */
class CreatePlanCallback(
  private val requestTag: String,
  private val signOutOnError: Boolean,
  private val rawData: Boolean,
  private val requestId: Int,
  private val viewModel: KetLearnPlanCreateViewModel
) : Callback<ResponseBody> {
  /**
   * Runs when no HTTP response arrived; builds a Failure response with code -1000 and the
   * network_error text, then runs the same state update as every other path.
   */
  override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    RetrofitUtil.callMap?.remove(requestTag)
    val response = NetWorkResponse<String>(code = "-1000", msg = getString2(R.string.network_error)
      , status = NetWorkStatus.Failure)

    // The view model bumps requestCounter for each new create or start request and in onCleared,
    // so a reply to an older request returns here without touching any state.
    if (requestId != viewModel.requestCounter) return
    // Cleared before the outcome is inspected, so createPlan accepts a new attempt after an error.
    viewModel.createPending = false
    // A blank string counts as no plan id: data "" or "  " takes the error branch just like null.
    val planId = response.data?.takeIf { it.isNotBlank() }
    if (!response.isSuccess || planId == null) {
      viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
      // Only the error branch resets submitting; after success it stays true, which together with
      // the now non-blank planId makes createPlan refuse a second create.
      viewModel.submitting.value = false
      // The response message is shown only when the response is not a success and the message is
      // not blank; a success with a blank plan id shows create_plan_failed instead.
      showShortAppText(
        text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
          response.msg.orEmpty()
        } else {
          getString2(Res.R.string.create_plan_failed)
        }
      )
      return
    }
    viewModel.planId.value = planId
    viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
  }

  /**
   * Splits on HTTP status first: non-2xx codes go to the final else, while 2xx replies are either
   * empty or parsed as a NetWorkResponse envelope.
   */
  override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
    RetrofitUtil.callMap?.remove(requestTag)
    if (response.isSuccessful) {
      val result = response.body()
      // An empty 2xx body is handled like a network failure, with code -1000.
      if (result == null) {
        val response = NetWorkResponse<String>(code = "-1000", msg = getString2(R.string.network_error)
          , status = NetWorkStatus.Failure)
        if (requestId != viewModel.requestCounter) return
        viewModel.createPending = false
        val planId = response.data?.takeIf { it.isNotBlank() }
        if (!response.isSuccess || planId == null) {
          viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
          viewModel.submitting.value = false
          showShortAppText(
            text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
              response.msg.orEmpty()
            } else {
              getString2(Res.R.string.create_plan_failed)
            }
          )
          return
        }
        viewModel.planId.value = planId
        viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
        return
      }
      // Set only once the parsed envelope has data, so if a later conversion throws, the catch
      // block reports the server's code and message instead of -1001 and network_error.
      var errorMsg: String = ""
      var errorCode: String = ""
      try {
        // ResponseBody.string() consumes the body, so the text is kept in resultStr for the
        // optional second parse of the data field.
        val resultStr  = result.string()
        val currentTag = requestTag
        val currentSignOutOnError = signOutOnError
        val currentRawData = rawData
        val gson: Gson = Gson()
        // Parsed with the raw class and no type argument; data is converted to the expected String
        // further down.
        val response: NetWorkResponse<*> = gson.fromJson(resultStr, NetWorkResponse::class.java)

        // The server date is stored and the code logged for every parsed reply, stale or not,
        // before any code is inspected.
        ServerDateStore.setServerDate(response.serverDate)
        Logger.error("-----","---tag:::${currentTag}---code::::${response.code}")

        when {
          // Code 1001 signs out, when signOutOnError is set, before the stale check, so a
          // superseded request still triggers the sign-out.
          response.code == "1001" -> {
            // Session-code responses are built with data null, so they always end in the error
            // branch.
            val response = NetWorkResponse<String>(code = response.code, msg = response.msg.orEmpty(), data = null,
              status = NetWorkStatus.Failure, serverDate = response.serverDate)
            if (currentSignOutOnError) {
                Interfaces.userProvider.signOut()
            }
            if (requestId != viewModel.requestCounter) return
            viewModel.createPending = false
            val planId = response.data?.takeIf { it.isNotBlank() }
            if (!response.isSuccess || planId == null) {
              viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
              viewModel.submitting.value = false
              showShortAppText(
                text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
                  response.msg.orEmpty()
                } else {
                  getString2(Res.R.string.create_plan_failed)
                }
              )
              return
            }
            viewModel.planId.value = planId
            viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
          }
          (response.code == "103" || response.code == "105")
              && currentTag != "api/app/v1/user/signIn" -> {
            // Codes 103 and 105, except under the sign-in tag, update state only for the current
            // request; the sign-out after it runs in either case.
            val response = NetWorkResponse<String>(code = response.code, msg = response.msg.orEmpty(), data = null,
              status = NetWorkStatus.Failure, serverDate = response.serverDate)
            if (requestId == viewModel.requestCounter) {
              viewModel.createPending = false
              val planId = response.data?.takeIf { it.isNotBlank() }
              if (!response.isSuccess || planId == null) {
                viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
                viewModel.submitting.value = false
                showShortAppText(
                  text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
                    response.msg.orEmpty()
                  } else {
                    getString2(Res.R.string.create_plan_failed)
                  }
                )
              } else {
                viewModel.planId.value = planId
                viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
              }
            }
            if (currentSignOutOnError) {
              Interfaces.userProvider.signOut()
            }
          }
          response.code == "2007" -> {
             // handleCode2007 is called before the stale check, so it also runs for superseded
             // requests.
             Interfaces.userProvider.handleCode2007()
            val response = NetWorkResponse<String>(code = "2007", msg = response.msg.orEmpty(), data = null,
              status = NetWorkStatus.Failure, serverDate = response.serverDate)
            if (requestId != viewModel.requestCounter) return
            viewModel.createPending = false
            val planId = response.data?.takeIf { it.isNotBlank() }
            if (!response.isSuccess || planId == null) {
              viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
              viewModel.submitting.value = false
              showShortAppText(
                text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
                  response.msg.orEmpty()
                } else {
                  getString2(Res.R.string.create_plan_failed)
                }
              )
              return
            }
            viewModel.planId.value = planId
            viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
          }
          else -> {
            // Badges awarded by the server arrive in extra
            val extra = response.extra
            if (extra != null && extra.type == "badge") {
              val badgeList = extra.data
              if (!badgeList.isNullOrEmpty()) {
                // The medal list is replaced, not appended to, and only when the badge list is
                // non-empty; an empty list keeps the previous medals. This runs before the stale
                // check.
                Interfaces.userProvider.medalList.clear()
                Interfaces.userProvider.medalList.addAll(extra.data!!)
                Interfaces.userProvider.onMedalListUpdated()
              }
            }
            if (response.data != null) {
              errorMsg   = response.msg.orEmpty()
              errorCode  = response.code.orEmpty()
              val listType: Type  = object : TypeToken<String>() { }.type
              // Round-trips data through JSON and reads it as a String: a JSON string "p1" comes
              // back as p1, while an object makes Gson's String adapter throw, which lands in the
              // catch block with the code and message captured above.
              val tResponse: String = gson.fromJson<String>(gson.toJson(response.data), listType)!!

              if (currentRawData) {
                // Keep the "data" field as raw JSON text as well
                val element: JsonElement = JsonParser.parseString(resultStr).asJsonObject.get("data")
                var rawData: String = ""
                // Objects and arrays are re-serialized to compact JSON, a primitive such as 12
                // becomes "12", and JSON null leaves the text empty.
                if (element.isJsonObject) {
                  rawData = Gson().toJson(element.asJsonObject)
                } else if (element.isJsonArray) {
                  rawData = Gson().toJson(element.asJsonArray)
                } else if (element.isJsonPrimitive) {
                  rawData = element.asString
                } else if (element.isJsonNull) {
                  rawData = ""
                }
                // Rebuilt with Success status; the code falls back to -1000 when the server sent
                // none.
                val response = NetWorkResponse<String>(code = response.code ?: "-1000"
                  , msg = response.msg.orEmpty(), data = tResponse, rawData = rawData,
                  status = NetWorkStatus.Success, serverDate = response.serverDate)
                if (requestId != viewModel.requestCounter) return
                viewModel.createPending = false
                val planId = response.data?.takeIf { it.isNotBlank() }
                if (!response.isSuccess || planId == null) {
                  viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
                  viewModel.submitting.value = false
                  showShortAppText(
                    text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
                      response.msg.orEmpty()
                    } else {
                      getString2(Res.R.string.create_plan_failed)
                    }
                  )
                } else {
                  viewModel.planId.value = planId
                  viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
                }
              } else {
                // Same update as the raw branch, only without rawData on the response.
                val response = NetWorkResponse<String>(code = response.code ?: "-1000"
                  , msg = response.msg.orEmpty(), data = tResponse, status = NetWorkStatus.Success,
                  serverDate = response.serverDate)

                if (requestId != viewModel.requestCounter) return
                viewModel.createPending = false
                val planId = response.data?.takeIf { it.isNotBlank() }
                if (!response.isSuccess || planId == null) {
                  viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
                  viewModel.submitting.value = false
                  showShortAppText(
                    text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
                      response.msg.orEmpty()
                    } else {
                      getString2(Res.R.string.create_plan_failed)
                    }
                  )
                } else {
                  viewModel.planId.value = planId
                  viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
                }
              }
            } else {
              // A parsed reply without data keeps Success status, but with data null it has no
              // plan id and takes the error branch; the toast text then depends on isSuccess as
              // above.
              val response = NetWorkResponse<String>(code = response.code ?: "-1000"
                , msg = response.msg.orEmpty(), data = null, status = NetWorkStatus.Success,
                serverDate = response.serverDate)
              if (requestId != viewModel.requestCounter) return
              viewModel.createPending = false
              val planId = response.data?.takeIf { it.isNotBlank() }
              if (!response.isSuccess || planId == null) {
                viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
                viewModel.submitting.value = false
                showShortAppText(
                  text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
                    response.msg.orEmpty()
                  } else {
                    getString2(Res.R.string.create_plan_failed)
                  }
                )
              } else {
                viewModel.planId.value = planId
                viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
              }
            }
          }
        }
      } catch (e: Exception) {
        // Any exception while reading, parsing or converting the body ends here; captured server
        // values are used when set, otherwise -1001 and network_error.
        Logger.error("RetrofitUtil",e.message ?: "")
         val errorCode = errorCode.ifEmpty { "-1001" }
         val errorMsg = errorMsg.ifEmpty { getString2(R.string.network_error) }
         val response = NetWorkResponse<String>(code = errorCode, msg = errorMsg, status = NetWorkStatus.Failure)
         if (requestId != viewModel.requestCounter) return
         viewModel.createPending = false
         val planId = response.data?.takeIf { it.isNotBlank() }
         if (!response.isSuccess || planId == null) {
           viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
           viewModel.submitting.value = false
           showShortAppText(
             text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
               response.msg.orEmpty()
             } else {
               getString2(Res.R.string.create_plan_failed)
             }
           )
         } else {
           viewModel.planId.value = planId
           viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
        }
      }
    } else {
      // Non-2xx replies use the HTTP status as code and the reason phrase as message, for example
      // "500" with its phrase; the body is not read.
      val response = NetWorkResponse<String>(
        code = response.code().toString(),
        msg  = response.message() ?: "",
        status = NetWorkStatus.Failure)
      if (requestId != viewModel.requestCounter) return
      viewModel.createPending = false
      val planId = response.data?.takeIf { it.isNotBlank() }
      if (!response.isSuccess || planId == null) {
        viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_ERROR
        viewModel.submitting.value = false
        showShortAppText(
          text = if (!response.isSuccess && !response.msg.isNullOrBlank()) {
            response.msg.orEmpty()
          } else {
            getString2(Res.R.string.create_plan_failed)
          }
        )
      } else {
        viewModel.planId.value = planId
        viewModel.stepState.intValue = KetLearnPlanCreateViewModel.STATE_SUCCESS
      }
    }
  }
}
