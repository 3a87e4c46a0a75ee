/*
 * Handles the reply to the existing-plan check that comes before plan creation. Each outcome is
 * wrapped in a NetWorkResponse<ExamVocabExistingPlanBean>. When requestId still matches the view
 * model's requestCounter, startPending is cleared, and then either a toast appears or creating is
 * set to true. Only a successful reply whose bean reports no existing plan sets creating; a
 * missing bean or a failure shows the message or request_failed, and an existing plan shows
 * plan_already_exists. Transport failures, empty bodies, non-2xx statuses and parse errors all
 * pass through the same decision.
 */
package com.drarevik.shm.parent.plan.ket.learn.vms

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.ket.ExamVocabExistingPlanBean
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
 * Same constructor contract as CreatePlanCallback; requestId is the counter value captured in
 * onStartPlanClick.
 */
class StartPlanCallback(
  private val requestTag: String,
  private val signOutOnError: Boolean,
  private val rawData: Boolean,
  private val requestId: Int,
  private val viewModel: KetLearnPlanCreateViewModel
) : Callback<ResponseBody> {
  /**
   * No HTTP response: builds a Failure with code -1000 and the network_error text.
   */
  override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    RetrofitUtil.callMap?.remove(requestTag)
    val response =NetWorkResponse<ExamVocabExistingPlanBean>(code = "-1000", msg = getString2(R.string.network_error)
      , status = NetWorkStatus.Failure)
    // A reply to a superseded request, or one arriving after onCleared, stops here and leaves
    // startPending as it is.
    if (requestId != viewModel.requestCounter) return
    viewModel.startPending = false
    val data = response.data
    if (!response.isSuccess || data == null) {
      // The message is shown whenever it is not blank, success or not; a blank message falls back
      // to request_failed.
      showShortAppText(text = response.msg.ifBlank { getString2(Res.R.string.request_failed) })
      return
    }
    // A plan already exists: only a toast, and creating stays unchanged.
    if (data.exists) {
      showShortAppText(text = getString2(Res.R.string.plan_already_exists))
      return
    }
    // The hand-over to creation; createPlan sets creating back to false when it sends the create
    // request.
    viewModel.creating.value = true
  }

  override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
    RetrofitUtil.callMap?.remove(requestTag)
    // Set only once the parsed envelope has data, so the catch block can report the server's code
    // and message.
    var errorMsg: String = ""
    var errorCode: String = ""
    if (response.isSuccessful) {
      val result = response.body()
      // An empty 2xx body is handled like a network failure.
      if (result == null) {
        val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = "-1000", msg = getString2(R.string.network_error)
          , status = NetWorkStatus.Failure)
        if (requestId != viewModel.requestCounter) return
        viewModel.startPending = false
        val data = response.data
        if (!response.isSuccess || data == null) {
          showShortAppText(text = response.msg.ifBlank { getString2(Res.R.string.request_failed) })
          return
        }
        if (data.exists) {
          showShortAppText(text = getString2(Res.R.string.plan_already_exists))
          return
        }
        viewModel.creating.value = true
        return
      }
      try {
        // The body can be consumed only once, so the text is kept for the optional raw re-parse.
        val resultStr  = result.string()
        val currentTag = requestTag
        val currentSignOutOnError = signOutOnError
        val currentRawData = rawData
        val gson: Gson = Gson()
        val response: NetWorkResponse<*> = gson.fromJson(resultStr, NetWorkResponse::class.java)

        ServerDateStore.setServerDate(response.serverDate)
        Logger.error("-----","---tag:::${currentTag}---code::::${response.code}")

        when {
          // 1001 signs out before the stale check, so a superseded request still triggers it.
          response.code == "1001" -> {
            val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = response.code, msg = response.msg.orEmpty(), data = null,
              status = NetWorkStatus.Failure, serverDate = response.serverDate
             )
            if (currentSignOutOnError) {
              Interfaces.userProvider.signOut()
            }
            if (requestId != viewModel.requestCounter) return
            viewModel.startPending = false
            val data = response.data
            if (!response.isSuccess || data == null) {
              showShortAppText(text = response.msg.ifBlank {
                getString2(Res.R.string.request_failed)
              })
              return
            }
            if (data.exists) {
              showShortAppText(text = getString2(Res.R.string.plan_already_exists))
              return
            }
            viewModel.creating.value = true
          }
          (response.code == "103" || response.code == "105")
              && currentTag != "api/app/v1/user/signIn" -> {
            // 103 and 105 update state only for the current request, but the sign-out after the
            // update runs in either case.
            val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = response.code, msg = response.msg.orEmpty(), data = null,
              status = NetWorkStatus.Failure, serverDate = response.serverDate)
            if (requestId == viewModel.requestCounter) {
              viewModel.startPending = false
              val data = response.data
              if (!response.isSuccess || data == null) {
                showShortAppText(text = response.msg.ifBlank {
                  getString2(Res.R.string.request_failed)
                })
              } else if (data.exists) {
                showShortAppText(text = getString2(Res.R.string.plan_already_exists))
              } else {
                viewModel.creating.value = true
              }
            }
            if (currentSignOutOnError) {
              Interfaces.userProvider.signOut()
            }
          }
          response.code == "2007" -> {
             // Runs before the stale check, so superseded requests trigger it too.
             Interfaces.userProvider.handleCode2007()
            val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = "2007", msg = response.msg.orEmpty(), data = null,
              status = NetWorkStatus.Failure, serverDate = response.serverDate)
            if (requestId != viewModel.requestCounter) return
            viewModel.startPending = false
            val data = response.data
            if (!response.isSuccess || data == null) {
              showShortAppText(text = response.msg.ifBlank {
                getString2(Res.R.string.request_failed)
              })
              return
            }
            if (data.exists) {
              showShortAppText(text = getString2(Res.R.string.plan_already_exists))
              return
            }
            viewModel.creating.value = true
          }
          else -> {
            // Badges awarded by the server arrive in extra
            val extra = response.extra
            if (extra != null && extra.type == "badge") {
              val badgeList = extra.data
              if (!badgeList.isNullOrEmpty()) {
                // Replaces the medal list only when the badge list is non-empty, and does so even
                // for a stale request.
                Interfaces.userProvider.medalList.clear()
                Interfaces.userProvider.medalList.addAll(extra.data!!)
                Interfaces.userProvider.onMedalListUpdated()
              }
            }
            if (response.data != null) {
              errorMsg   = response.msg.orEmpty()
              errorCode  = response.code.orEmpty()
              val listType: Type  = object : TypeToken<ExamVocabExistingPlanBean>() { }.type
              // Round-trips data through JSON into the bean; a shape Gson cannot map throws and
              // falls to the catch block with the server code and message.
              val tResponse: ExamVocabExistingPlanBean =
                gson.fromJson<ExamVocabExistingPlanBean>(gson.toJson(response.data), listType)!!

              if (currentRawData) {
                // Keep the "data" field as raw JSON text as well
                val element: JsonElement = JsonParser.parseString(resultStr).asJsonObject.get("data")
                var rawData: String = ""
                // Objects and arrays are re-serialized, a primitive keeps its string form, and
                // JSON null gives an empty string.
                if (element.isJsonObject) {
                  rawData = Gson().toJson(element.asJsonObject)
                } else if (element.isJsonArray) {
                  rawData = Gson().toJson(element.asJsonArray)
                } else if (element.isJsonPrimitive) {
                  rawData = element.asString
                } else if (element.isJsonNull) {
                  rawData = ""
                }
                val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = response.code ?: "-1000"
                  , msg = response.msg.orEmpty(), data = tResponse, rawData = rawData,
                  status = NetWorkStatus.Success, serverDate = response.serverDate)

                if (requestId != viewModel.requestCounter) return
                viewModel.startPending = false
                val data = response.data
                if (!response.isSuccess || data == null) {
                  showShortAppText(text = response.msg.ifBlank {
                    getString2(Res.R.string.request_failed)
                  })
                  return
                }
                if (data.exists) {
                  showShortAppText(text = getString2(Res.R.string.plan_already_exists))
                  return
                }
                viewModel.creating.value = true
              } else {
                val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = response.code ?: "-1000"
                  , msg = response.msg.orEmpty(), data = tResponse, status = NetWorkStatus.Success,
                  serverDate = response.serverDate)

                if (requestId != viewModel.requestCounter) return
                viewModel.startPending = false
                val data = response.data

                if (!response.isSuccess || data == null) {
                  showShortAppText(text = response.msg.ifBlank { getString2(Res.R.string.request_failed) })
                  return
                }
                if (data.exists) {
                  showShortAppText(text = getString2(Res.R.string.plan_already_exists))
                  return
                }
                viewModel.creating.value = true
              }
            } else {
              // A parsed reply without data has data null, so it always ends in the message or
              // request_failed toast.
              val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = response.code ?: "-1000"
                , msg = response.msg.orEmpty(), data = null, status = NetWorkStatus.Success,
                serverDate = response.serverDate)
              if (requestId != viewModel.requestCounter) return
              viewModel.startPending = false
              val data = response.data
              if (!response.isSuccess || data == null) {
                showShortAppText(text = response.msg.ifBlank {
                  getString2(Res.R.string.request_failed)
                })
                return
              }
              if (data.exists) {
                showShortAppText(text = getString2(Res.R.string.plan_already_exists))
                return
              }
              viewModel.creating.value = true
            }
          }
        }
      }catch (e:Exception){
        Logger.error("RetrofitUtil",e.message ?: "")
        // Server values captured above win; otherwise -1001 and network_error are used.
        val errorCode = errorCode.ifEmpty { "-1001" }
        val errorMsg = errorMsg.ifEmpty { getString2(R.string.network_error) }
        val response = NetWorkResponse<ExamVocabExistingPlanBean>(code = errorCode, msg = errorMsg, status = NetWorkStatus.Failure)
        if (requestId != viewModel.requestCounter) return
        viewModel.startPending = false
        val data = response.data
        if (!response.isSuccess || data == null) {
          showShortAppText(text = response.msg.ifBlank {
            getString2(Res.R.string.request_failed)
          })
        } else if (data.exists) {
          showShortAppText(text = getString2(Res.R.string.plan_already_exists))
        } else {
          viewModel.creating.value = true
        }
      }
    } else {
      // Non-2xx: the HTTP status becomes the code and the reason phrase the message, for example
      // "404" with its phrase, which is shown unless blank.
      val response = NetWorkResponse<ExamVocabExistingPlanBean>(
        code = response.code().toString(),
        msg  = response.message() ?: "",
        status = NetWorkStatus.Failure)
      if (requestId != viewModel.requestCounter) return
      viewModel.startPending = false
      val data = response.data
      if (!response.isSuccess || data == null) {
        showShortAppText(text = response.msg.ifBlank {
          getString2(Res.R.string.request_failed)
        })
      } else if (data.exists) {
        showShortAppText(text = getString2(Res.R.string.plan_already_exists))
      } else {
        viewModel.creating.value = true
      }
    }
  }
}
