/*
 * Serves a practice-record detail screen by giving a shared UI controller two callbacks: one
 * answers its data requests over the network, the other handles its back and audio events. A
 * detail request posts the kid, subject and session to the detail endpoint. The reply is parsed
 * and reported to controller.submitRequestResult as a JSON string and a success flag. Audio events
 * load one clip at a time into a single ExoPlayer. The cleared flag, the current call and the
 * player are shared state that onCleared tears down, after which network callbacks stop reporting
 * to the controller.
 */
package com.drarevik.pratices.ui.tools.record.detail

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.getSpeechFilePath
import com.tortetra.common.extension.appContext
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailController
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailEvent
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailEventType
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailRequest
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.kaiTiFontFamily
import com.tortetra.ui.theme.roundedFontFamily
import java.io.File
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * kidId may be blank, in which case resolveKidId supplies the current kid; title only seeds the
 * controller's page title, with a fixed default when it is null.
 */
class PracticeRecordDetailViewModel(
    private val kidId: String,
    private val subject: Int,
    private val sessionId: String,
    title: String?,
) : ViewModel() {
    companion object {
        /**
         * Relative endpoint path, also used as the key under which the in-flight call is stored in
         * RetrofitUtil.callMap().
         */
        const val detailUrl = "api/app/v2/mistake/notebook/practise/detail"
    }

    /**
     * Built once per view model from the application context and released in onCleared; passing
     * false to setAudioAttributes means the player does not manage audio focus itself.
     */
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(appContext)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build(),
            false
        )
        .build().apply {
            // With playWhenReady set, prepare() in playAudio is enough to start sound once the
            // item loads; the listener below also calls play() on READY.
            this.playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // start playback as soon as the player is ready
                        Player.STATE_READY -> {
                            this@apply.play()
                        }
                    }
                }

                // Playback failures are only logged; the controller gets no notice of them.
                override fun onPlayerError(error: PlaybackException) {
                    Logger.error("PracticeRecordDetailVM", "play audio error: ${error.message}")
                }
            })
        }

    /**
     * Built during construction, so resolveKidId runs here. The method references route every
     * controller request and event back to this view model.
     */
    private val controller = ShareUiPracticeRecordDetailController(
        kidId = resolveKidId(),
        subject = subject,
        sessionId = sessionId,
        pageTitle = title ?: "练习详情",
        fontFamily = ShareUiFontFamilyCompose(fontFamily = roundedFontFamily),
        kaiTiFontFamily = ShareUiFontFamilyCompose(fontFamily = kaiTiFontFamily),
        requestHandler = ::handleRequest,
        eventHandler = ::handleEvent,
    )

    /**
     * Returns the single controller instance so the screen can render and drive it.
     */
    fun getController(): ShareUiPracticeRecordDetailController = controller

    /**
     * Holds the latest detail call so onCleared can cancel it; a newer request overwrites it
     * without cancelling the older one.
     */
    private var detailCall: Call<ResponseBody>? = null

    /**
     * Both Retrofit callbacks check this, so nothing reaches the controller after the view model
     * is gone.
     */
    private var isCleared = false

    /**
     * A non-blank constructor kidId wins; a blank one such as "" or "  " falls back to the current
     * value of the user provider's kid id flow, read once when the controller is built.
     */
    private fun resolveKidId(): String {
        if (kidId.isNotBlank()) return kidId
        return Interfaces.userProvider.currentKidIdFlow().value
    }

    /**
     * The flag is raised before cancelling, so the onFailure that a cancel may trigger returns
     * early; only then is the player released.
     */
    override fun onCleared() {
        isCleared = true
        detailCall?.cancel()
        exoPlayer.release()
        super.onCleared()
    }

    /**
     * Detail requests go to requestDetail, which carries the request's type and id through to the
     * reported result.
     */
    private fun handleRequest(request: ShareUiPracticeRecordDetailRequest) {
        when (request.type) {
            ShareUiPracticeRecordDetailRequestType.Detail -> requestDetail(request)
        }
    }

    /**
     * PlayAudio passes both the cache key and the remote url so playAudio can choose between them.
     */
    private fun handleEvent(event: ShareUiPracticeRecordDetailEvent) {
        when (event.type) {
            ShareUiPracticeRecordDetailEventType.Back -> ZNavigator.navigateBack()
            ShareUiPracticeRecordDetailEventType.PlayAudio -> playAudio(event.speechKey, event.speechUrl)
        }
    }

    /**
     * Given a key whose cached file exists, the local path wins even if a url is also present;
     * with a blank key and a blank url it returns before stop(), so any current clip keeps
     * playing.
     */
    private fun playAudio(speechKey: String, speechUrl: String) {
        // prefer the locally cached speech file, fall back to the remote url
        val playPath = when {
            speechKey.isNotBlank() && java.io.File(getSpeechFilePath(speechKey)).exists() -> getSpeechFilePath(speechKey)
            speechUrl.isNotBlank() -> speechUrl
            else -> null
        } ?: return

        // A path starting with "/" becomes a file uri; any other string, such as an http url, is
        // parsed as given.
        val mediaUri = if (playPath.startsWith("/")) {
            Uri.fromFile(File(playPath))
        } else {
            Uri.parse(playPath)
        }
        // Stopping and clearing first replaces whatever was playing, so only one clip sounds at a
        // time; prepare() then loads the new item.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.setMediaItem(MediaItem.fromUri(mediaUri))
        exoPlayer.prepare()
    }

    /**
     * Uses the kid, subject and session carried by the request, not the constructor values. Each
     * callback removes the callMap entry before checking isCleared, so the map is cleaned up even
     * after the view model is cleared.
     */
    private fun requestDetail(request: ShareUiPracticeRecordDetailRequest) {
        val tag = detailUrl
        val params = mapOf(
            "kidId" to request.kidId,
            "subject" to request.subject,
            "sessionId" to request.sessionId,
        )
        val call = RetrofitUtil.apiService().post(tag, params)
        detailCall = call
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(object : Callback<ResponseBody> {
            // Transport failures, including a cancel from onCleared, land here; unless cleared,
            // the controller gets a -1000 failure whose stringData, or getFailureJson() when that
            // is null, is sent.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.callMap()?.let { map ->
                    map.remove(tag)
                }
                if (isCleared) return
                val response = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure,
                )
                controller.submitRequestResult(
                    request.type,
                    request.requestId,
                    response.stringData ?: getFailureJson(),
                    response.isSuccess()
                )
            }

            // Only 2xx responses are parsed; any other status is reported with its HTTP code and
            // message.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                RetrofitUtil.callMap()?.let { map ->
                    map.remove(tag)
                }
                if (isCleared) return
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx reply with no body is reported the same way as a transport failure.
                    if (body == null) {
                        val errorResponse = NetWorkResponse<Any>(
                            code = "-1000",
                            msg = getString2(R.string.network_error),
                            status = NetWorkStatus.Failure,
                        )
                        controller.submitRequestResult(
                            request.type,
                            request.requestId,
                            errorResponse.stringData ?: getFailureJson(),
                            errorResponse.isSuccess()
                        )
                        return
                    }
                    // Declared outside the try so the catch can reuse the server's code and
                    // message; they are set only on the data-bearing path, so other exceptions
                    // fall back to -1001 and the network error text.
                    var msg: String? = ""
                    var code: String? = ""
                    try {
                        var isSave = true
                        // The body can be read only once, so the text is kept in netData and
                        // parsed again below for the raw data node.
                        val netData = body.string()
                        val gson = Gson()
                        val netWorkResponse = gson.fromJson(netData, NetWorkResponse::class.java)
                        // Stored before any code check, so every parsed reply updates the server
                        // date, whatever its code.
                        ServerDateStore.setServerDate(netWorkResponse.serverDate)
                        Logger.error(
                            "-----",
                            "---tag:::$tag---code::::" + netWorkResponse.code
                        )
                        // Code 1001 logs out first and then reports a failure that carries the
                        // server's message.
                        if (netWorkResponse.code == "1001") {
                            if (isSave) {
                                Interfaces.userProvider.logout()
                            }
                            val result = NetWorkResponse<Any>(
                                netWorkResponse.code,
                                netWorkResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate,
                            )
                            controller.submitRequestResult(
                                request.type,
                                request.requestId,
                                result.stringData ?: getFailureJson(),
                                result.isSuccess()
                            )
                            return
                        } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                            val result = NetWorkResponse<Any>(
                                netWorkResponse.code,
                                netWorkResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate,
                            )
                            controller.submitRequestResult(
                                request.type,
                                request.requestId,
                                result.stringData ?: getFailureJson(),
                                result.isSuccess()
                            )
                            if (isSave) {
                                Interfaces.userProvider.logout()
                            }
                            return
                        } else if (netWorkResponse.code == "2007") {
                            // Code 2007 notifies the user provider before a failure with code 2007
                            // is reported.
                            Interfaces.userProvider.onServerCode2007()
                            val result = NetWorkResponse<Any>(
                                "2007",
                                netWorkResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate,
                            )
                            controller.submitRequestResult(
                                request.type,
                                request.requestId,
                                result.stringData ?: getFailureJson(),
                                result.isSuccess()
                            )
                            return
                        } else {
                            // medals attached to the response replace the user's current medal list
                            if (netWorkResponse.extra?.type == "badge") {
                                val data = netWorkResponse.extra?.data
                                // Only a non-empty badge list replaces the stored medals; null or
                                // empty data leaves them untouched.
                                if (!data.isNullOrEmpty()) {
                                    Interfaces.userProvider.medalList().clear()
                                    Interfaces.userProvider.medalList()
                                        .addAll(netWorkResponse.extra?.data!!)
                                    Interfaces.userProvider.notifyMedalsUpdated()
                                }
                            }
                            // With a data node the result is a success whose stringData is the raw
                            // data JSON. For example, "data":{"a":1} yields {"a":1}, while a
                            // string primitive "x" yields x without quotes.
                            if (netWorkResponse.data != null) {
                                code = netWorkResponse.code
                                msg = netWorkResponse.msg
                                // The data is serialised and parsed again into a plain Any; the !!
                                // turns a null result into an exception that the catch reports.
                                val data =
                                    gson.fromJson<Any>(gson.toJson(netWorkResponse.data), object : TypeToken<Any>() {}.type)!!
                                val result: NetWorkResponse<Any> = if (isSave) {
                                    // keep the raw "data" node of the body as a json string
                                    val element = JsonParser.parseString(netData).asJsonObject.get("data")
                                    val listLogsJson = if (element.isJsonObject) {
                                        Gson().toJson(element.asJsonObject)
                                    } else if (element.isJsonArray) {
                                        Gson().toJson(element.asJsonArray)
                                    } else if (element.isJsonPrimitive) {
                                        element.asString
                                    } else if (element.isJsonNull) {
                                        ""
                                    } else {
                                        ""
                                    }
                                    NetWorkResponse<Any>(
                                        code ?: "-1000",
                                        msg ?: "",
                                        data,
                                        stringData = listLogsJson,
                                        status = NetWorkStatus.Success,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                } else {
                                    NetWorkResponse<Any>(
                                        code ?: "-1000",
                                        msg ?: "",
                                        data,
                                        status = NetWorkStatus.Success,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                }
                                controller.submitRequestResult(
                                    request.type,
                                    request.requestId,
                                    result.stringData ?: getFailureJson(),
                                    result.isSuccess(),
                                )
                                return
                            } else {
                                // A missing data node still builds a Success response, but no
                                // stringData is passed. The text sent is that response's default
                                // stringData, or getFailureJson() when that is null.
                                val result = NetWorkResponse<Any>(
                                    netWorkResponse.code ?: "-1000",
                                    netWorkResponse.msg ?: "",
                                    null,
                                    status = NetWorkStatus.Success,
                                    serverDate = netWorkResponse.serverDate,
                                )
                                controller.submitRequestResult(
                                    request.type,
                                    request.requestId,
                                    result.stringData ?: getFailureJson(),
                                    result.isSuccess()
                                )
                                return
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from parsing or from the handlers above ends here and is
                        // reported as a failure.
                        Logger.error("RetrofitUtil", e.message ?: "")
                        val realCode = if (code.isNullOrEmpty()) "-1001" else code
                        val realMessage = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg
                        val errorResponse = NetWorkResponse<Any>(
                            realCode,
                            realMessage,
                            status = NetWorkStatus.Failure,
                        )
                        controller.submitRequestResult(
                            request.type,
                            request.requestId,
                            errorResponse.stringData ?: getFailureJson(),
                            errorResponse.isSuccess()
                        )
                        return
                    }
                } else {
                    // An HTTP 404, for example, becomes code "404" with the reason phrase as the
                    // message, which may be empty.
                    val code = response.code().toString().ifEmpty { "" }
                    val msg = response.message() ?: ""
                    val errorResponse = NetWorkResponse<Any>(
                        code,
                        msg,
                        status = NetWorkStatus.Failure,
                    )
                    controller.submitRequestResult(
                        request.type,
                        request.requestId,
                        errorResponse.stringData ?: getFailureJson(),
                        errorResponse.isSuccess(),
                    )
                }
            }
        })
    }

    /**
     * Fallback text sent whenever a built response has no stringData; it has the shape of a failed
     * API reply with an empty data object.
     */
    private fun getFailureJson(): String {
        return "{\"success\":false,\"code\":-1,\"msg\":\"\",\"data\":{}}"
    }
}
