package com.drarevik.shm.parent.ui.settings.about

import Res.R

import android.graphics.Typeface
import android.text.Selection
import android.text.Spannable
import android.util.Patterns
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import com.tortetra.base.agreementUrl
import com.tortetra.base.privacyUrl
import com.tortetra.base.spacingSize
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.base.views.dialog.AppUpdateDialogNew
import com.tortetra.common.extension.appContext
import com.tortetra.common.extension.getAppVersionCode
import com.tortetra.common.extension.getAppVersionName
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.PkgUtil
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R as NetworkR
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.SurfaceWhite
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.TextRegular
import com.tortetra.ui.theme.TextSecondary
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarPadding

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 关于我们页面
 */
@Composable
fun AboutPage() {
    // Scroll position of the inner content column, kept across recompositions.
    val scrollState = rememberScrollState()
    // A single selection helper kept across recompositions. The root Box writes its coordinates
    // into it and the email TextView writes its view and action mode, so both must share this same
    // instance.
    val emailSelection = remember { CustomerServiceEmailSelection() }
    // The MutableState itself is passed, not its value, so the network callback can switch it off
    // and LoadingDialog can watch it for as long as a request is pending.
    val isChecking = remember { mutableStateOf(false) }
    // Also handed to AppUpdateDialogNew as isShow, which lets the dialog clear it to close itself.
    val showAppUpdateDialog = remember { mutableStateOf(false) }
    // Together with appUpdateUrl and appUpdateMsg, this is filled by the checkForUpdate callbacks
    // in a single response callback, before the dialog that reads them is composed.
    var isForceUpdate by remember { mutableStateOf(false) }
    var appUpdateUrl by remember { mutableStateOf<String?>(null) }
    var appUpdateMsg by remember { mutableStateOf<String?>(null) }

    val viewModel: AboutPageViewModel = viewModel()

    // The root container captures its own coordinates and every press, which makes the whole page
    // the area for the email outside-tap check.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F7FB))
            .onGloballyPositioned { coordinates ->
                emailSelection.layoutCoordinates = coordinates
            }.pointerInput(emailSelection) {
                // Runs once per gesture and reads only the first down event, so moves and ups
                // never trigger a dismissal.
                awaitEachGesture {
                    // The Initial pass with requireUnconsumed = false sees each press before any
                    // child handles it, and even when a child consumes it, so taps on the buttons
                    // and links still reach the dismissal check.
                    val down = awaitFirstDown(
                        requireUnconsumed = false,
                        pass = PointerEventPass.Initial
                    )
                    // The position is in this root Box's local space, and that is why the same
                    // Box's layoutCoordinates are the ones stored on emailSelection.
                    emailSelection.dismissIfOutside(down.position)
                }
            },
    ) {
        //背景
        Box(
            Modifier
                .fillMaxWidth()
                .height(259f.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFAEA8F9), Color(0xFFF5F7FB))
                    )
                )
        )

        // The status-bar padding keeps the title bar below the status bar, while the gradient Box
        // above is still drawn underneath it.
        Column(Modifier.fillMaxSize().safeStatusBarPadding()) {
            // The back icon calls navigateBack, which pops the navigator's back stack.
            CommonTitleBar(title = R.string.Fb.getString2(),
                backIcon = R.mipmap.l,       // 左侧图标
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 25.sp
                ),
                onBackClick = {
                    navigateBack()
                }
            )

            // Horizontal page spacing plus vertical scrolling. Every card and text below lives in
            // this column, centred unless it sets its own alignment.
            Column(
                Modifier
                    .padding(horizontal = spacingSize)
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                //logo
                Image(
                    painter = painterResource(R.mipmap.c),
                    contentDescription = "logo",
                    modifier = Modifier
                        .padding(top = 46.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .size(85.dp)
                )

                //app名称
                Text(
                    text = R.string.b.getString2(),
                    modifier = Modifier.padding(top = 10.dp),
                    style = customTextStyle(
                        color = TextPrimary,
                        fontSize = 17.sp,
                        lineHeight = 28.sp
                    )
                )

                //app版本
                Text(
                    text = R.string.Gb.getString2(getAppVersionName(appContext)),
                    modifier = Modifier.padding(top = 4.dp),
                    style = customTextStyle(
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 12.sp
                    )
                )

                //检查更新
                CustomButton(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .width(145.dp),
                    height = 42,
                    cornerRadius = 12,
                    text = R.string.Ib.getString2(),
                    textStyle = customTextStyle(
                        color = SurfaceWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    )
                ) {
                    // The url callback sets appUpdateUrl and turns the dialog flag on. The force
                    // flag and message arrive right after in the same callback, so the dialog
                    // reads all three together.
                    checkForUpdate(isChecking, onShowUpdateDialog = {
                        appUpdateUrl   = it
                        showAppUpdateDialog.value = true
                    },  isForceUpdate = { value ->
                        isForceUpdate=value
                    },
                        onMsgContent = {msg->
                            appUpdateMsg=msg

                        })
                }

                //联系我们
                Text(
                    text = R.string.Eb.getString2(),
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(start = 18.dp, top = 30.dp),
                    style = customTextStyle(
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
                // A white rounded card that holds the contact text.
                Box(
                    Modifier
                        .padding(top = 10.dp)
                        .clip(
                            RoundedCornerShape(20.dp)
                        )
                        .background(SurfaceWhite)
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 20.dp),
                ) {
                    // Fills the card width so the text wraps inside the 18dp padding.
                    Text(
                        text = R.string.Ab.getString2(),
                        modifier = Modifier.fillMaxWidth(),
                        style = customTextStyle(
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 20.sp
                        )
                    )
                }

                // A white rounded card holding the agreement row and the privacy row.
                Column(
                    Modifier
                        .padding(top = 10.dp)
                        .clip(
                            RoundedCornerShape(20.dp)
                        )
                        .background(SurfaceWhite)
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                ) {
                    // The whole row is the tap target, with no ripple, so the label and the arrow
                    // both open the agreement.
                    Row(
                        Modifier
                            .padding(vertical = 22.dp)
                            .fillMaxWidth()
                            .clickableNoRipple {
                                // Opens the agreement in the local web view page.
                                openUserAgreement()
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Weight 1 takes the free width, which pushes the arrow to the right edge.
                        Text(
                            text = R.string.Te.getString2(),
                            modifier = Modifier.weight(1f),
                            style = customTextStyle(
                                color = TextRegular,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        )
                        // A trailing arrow that marks the row as navigable.
                        Image(
                            painter = painterResource(R.mipmap.g),
                            contentDescription = "arrow",
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    Spacer(Modifier.height(0.5.dp).background(Color(0xFFEBEBEB)))

                    // Same layout as the agreement row, but it opens the privacy page.
                    Row(
                        Modifier
                            .padding(vertical = 22.dp)
                            .fillMaxWidth()
                            .clickableNoRipple {
                                // Opens the privacy policy in the local web view page.
                                openPrivacyPolicy()
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Weight 1 pushes the arrow to the right edge.
                        Text(
                            text = R.string.Lf.getString2(),
                            modifier = Modifier.weight(1f),
                            style = customTextStyle(
                                color = TextRegular,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        )
                        // The same trailing arrow as in the agreement row.
                        Image(
                            painter = painterResource(R.mipmap.g),
                            contentDescription = "arrow",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }

                //客服邮箱
                CustomerServiceEmail(
                    emailSelection,
                    modifier = Modifier.padding(top = 40.dp),
                )

                //版权信息
                Text(
                    text = viewModel.copyRight.value,
                    modifier = Modifier.padding(top = 8.dp),
                    style = customTextStyle(
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 12.sp
                    )
                )


                //备案编号
                Text(
                    text = R.string.Db.getString2(),
                    modifier = Modifier.padding(top = 8.dp,bottom=30.dp),
                    style = customTextStyle(
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 12.sp
                    )
                )

            }
        }
    }

    //检测更新
    LoadingDialog(showDialog = isChecking, onUserClick = {

    })
    // The update dialog is composed only while the flag is true. It gets the MutableState so it
    // can clear the flag itself, and finishOnDismiss follows the force-update flag reported by the
    // server.
    if (showAppUpdateDialog.value) {
        // url and version may still be null when the server sent none.
        AppUpdateDialogNew(isShow = showAppUpdateDialog, finishOnDismiss = isForceUpdate, url = appUpdateUrl, version = appUpdateMsg)
    }
}

/** 检查更新 */
private fun checkForUpdate(isChecking:MutableState<Boolean>,onShowUpdateDialog: (String?) -> Unit,isForceUpdate:(Boolean) -> Unit ,onMsgContent:(String?) -> Unit
) {
    // Re-entry guard: a second tap while a request is pending returns at once, and no second call
    // is queued.
    if (isChecking.value) return

    // Set before the request is queued so the loading dialog appears immediately. Both callbacks
    // clear it again.
    isChecking.value = true

    // Request body: the installed version code and name and the channel reported by PkgUtil.
    val params = mutableMapOf<String, Any>()
    params["currentVersionCode"] = getAppVersionCode(appContext)
    params["currentVersionName"] = getAppVersionName(appContext)
    params["channel"] = PkgUtil.getUmengChannel()

    // The generic post returns the raw ResponseBody, so everything below parses the JSON by hand
    // and does not rely on a typed converter.
    val call = RetrofitUtil.apiService.post("api/app/v1/update/check", params)
    // The pending call is stored under its path as the key. Both onResponse and onFailure remove
    // it, and the guard above prevents a second entry from overwriting it.
    RetrofitUtil.callMap["api/app/v1/update/check"] = call
    // enqueue is asynchronous, so this function returns before any result. All outcomes are
    // reported through the three lambdas or through a toast.
    call.enqueue(object : Callback<ResponseBody> {
        // Reached for any HTTP status. Transport failures go to onFailure instead.
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // The call is unregistered and the flag is cleared first, so the loading dialog closes
            // before any toast or update dialog appears.
            RetrofitUtil.callMap?.remove("api/app/v1/update/check")
            isChecking.value = false

            // isSuccessful means an HTTP status in the 2xx range.
            if (response.isSuccessful) {
                val responseBody = response.body()
                // A 2xx response with no body is wrapped as a Failure with code -1000 and the
                // network module's message. It then runs through the shared result handling and
                // returns, so no parsing is attempted.
                if (null == responseBody) {
                    val errorResponse = NetWorkResponse<AppUpdateBean>(
                        code = "-1000",
                        msg = NetworkR.string.a.getString2(),
                        status = NetWorkStatus.Failure
                    )
                    // Shared result handling, repeated in every branch below. When the wrapper
                    // reports success and carries data, it clears the check_update preference and
                    // either forwards the update details or toasts Hb. Otherwise it toasts s3.
                    if (errorResponse.isSuccess && null != errorResponse.data) {
                        SharedPrefUtils.commitBoolean("check_update", false)
                        isChecking.value = false
                        val aub = errorResponse.data!!
                        // The null-safe comparison treats a missing hasUpdate as no update. In the
                        // same way, a missing updateRequired becomes false at the force flag.
                        if (aub.hasUpdate == true) {
                            // The url goes first because that callback also raises the dialog
                            // flag. The force flag and message follow in the same call.
                            onShowUpdateDialog(aub.downloadUrl)
                            isForceUpdate(aub.updateRequired == true)
                            onMsgContent(aub.updateMessage)
                        } else {
                            showShortAppText(R.string.Hb.getString2())
                        }

                    } else {
                        showShortAppText(R.string.s3.getString2())
                    }
                    return
                }

                // Both are declared outside the try so the catch can reuse whatever was parsed
                // before a failure. They are only filled in the data branch, so earlier failures
                // fall back to -1001 and the generic message.
                var msgText = ""
                var errCode = ""
                try {
                    // The body can be read only once, so the text is kept in json for both parses.
                    val json = responseBody.string()
                    // Fixed local switches. The tag is this endpoint's path, user data is cleared
                    // on session codes, and withOfflineData is off, so stringData is not built.
                    val specialTag = "api/app/v1/update/check"
                    val shouldClearUserData = true
                    val withOfflineData = false
                    val gson = Gson()

                    //解析完整的API响应（从response body读取，而不是原始response）
                    val baseResponse = gson.fromJson(json, NetWorkResponse::class.java)

                    // Parsed against the raw NetWorkResponse class, so data comes back as generic
                    // JSON values. The server date is recorded before any code check, so every
                    // parsed response updates it. Malformed JSON, or a body that parses to null,
                    // throws here and lands in the catch.
                    ServerDateStore.setServerDate(baseResponse.serverDate)

                    // Logs the tag and the server code at error level for every parsed response.
                    Logger.e(
                        "-----",
                        "---tag:::" + specialTag + "---code::::" + baseResponse.code
                    )

                    // For code 1001, user data is cleared first. The response is then wrapped with
                    // data = null, so the shared handling ends in the s3 toast.
                    if (baseResponse.code == "1001") {
                        if (shouldClearUserData) {
                            Interfaces.userService.clearUserData()
                        }
                        val errorResponse = NetWorkResponse<AppUpdateBean>(
                            code = baseResponse.code,
                            msg = baseResponse.msg ?: "",
                            data = null,
                            serverDate = baseResponse.serverDate,
                            status = NetWorkStatus.Failure
                        )

                        if (errorResponse.isSuccess && null != errorResponse.data) {
                            SharedPrefUtils.commitBoolean("check_update", false)
                            isChecking.value = false
                            val aub = errorResponse.data!!
                            if (aub.hasUpdate == true) {
                                onShowUpdateDialog(aub.downloadUrl)
                                isForceUpdate(aub.updateRequired == true)
                                onMsgContent(aub.updateMessage)
                            } else {
                                showShortAppText(R.string.Hb.getString2())
                            }

                        } else {
                            showShortAppText(R.string.s3.getString2())
                        }

                    } else if ((baseResponse.code == "103" || baseResponse.code == "105") && specialTag != "api/app/v1/user/signIn"
                    ) {
                        // Codes 103 and 105. Since specialTag is always the update path, only the
                        // code decides this branch. The wrapper has data = null, so the result is
                        // the s3 toast, and user data is cleared after the toast, unlike the 1001
                        // branch.
                        val errorResponse = NetWorkResponse<AppUpdateBean>(
                            code = baseResponse.code,
                            msg = baseResponse.msg ?: "",
                            data = null,
                            serverDate = baseResponse.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        if (errorResponse.isSuccess && null != errorResponse.data) {
                            SharedPrefUtils.commitBoolean("check_update", false)
                            isChecking.value = false
                            val aub = errorResponse.data!!
                            if (aub.hasUpdate == true) {
                                onShowUpdateDialog(aub.downloadUrl)
                                isForceUpdate(aub.updateRequired == true)
                                onMsgContent(aub.updateMessage)
                            } else {
                                showShortAppText(R.string.Hb.getString2())
                            }

                        } else {
                            showShortAppText(R.string.s3.getString2())
                        }
                        if (shouldClearUserData) {
                            Interfaces.userService.clearUserData()
                        }

                    } else if (baseResponse.code == "2007") {
                        // Code 2007 marks the account as disabled through the user service, with
                        // no data clearing. The wrapper again has data = null, which leads to the
                        // s3 toast.
                        Interfaces.userService.onAccountDisabled()

                        val errorResponse = NetWorkResponse<AppUpdateBean>(
                            code = "2007",
                            msg = baseResponse.msg ?: "",
                            data = null,
                            serverDate = baseResponse.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        if (errorResponse.isSuccess && null != errorResponse.data) {
                            SharedPrefUtils.commitBoolean("check_update", false)
                            isChecking.value = false
                            val aub = errorResponse.data!!
                            if (aub.hasUpdate == true) {
                                onShowUpdateDialog(aub.downloadUrl)
                                isForceUpdate(aub.updateRequired == true)
                                onMsgContent(aub.updateMessage)
                            } else {
                                showShortAppText(R.string.Hb.getString2())
                            }

                        } else {
                            showShortAppText(R.string.s3.getString2())
                        }

                    } else {
                        // 对extra中的badge数据进一步校验
                        if (baseResponse.extra?.type == "badge") {
                            // Any other code: a badge payload in extra is applied before the
                            // update data is handled, but only when its list is non-empty.
                            val rawBadges = baseResponse.extra?.data
                            if (!rawBadges.isNullOrEmpty()) {
                                // Cleared before adding, so medalList holds only this response's
                                // badges when the medal dialog opens.
                                Interfaces.userService.medalList.clear()
                                val badgeList = Interfaces.userService.medalList
                                badgeList.addAll(baseResponse.extra?.data!!)
                                Interfaces.userService.showMedalDialog()
                            }
                        }

                        // 解析具体的数据部分
                        if (null != baseResponse.data) {
                            // Saved before the conversion so that, if it throws, the catch reports
                            // the server's code and message instead of -1001.
                            msgText = baseResponse.msg ?: ""
                            errCode = baseResponse.code ?: ""
                            // data was parsed generically, so it goes back to JSON and is read
                            // again as AppUpdateBean through a TypeToken. The !! turns a null
                            // result into an exception that the catch handles.
                            val type = object : TypeToken<AppUpdateBean>() {}.type
                            val data = gson.fromJson<AppUpdateBean>(
                                gson.toJson(
                                    baseResponse.data
                                ), type
                            )!!
                            // withOfflineData is false here, so the second builder, without
                            // stringData, is the one used.
                            val successResponse = if (withOfflineData) {
                                // 提取data字段内容并转换为新的JSON
                                val dataElement =
                                    JsonParser.parseString(json).asJsonObject["data"]
                                var dataJsonStr = ""
                                if (dataElement.isJsonObject) {
                                    val dataObject = dataElement.asJsonObject
                                    dataJsonStr = Gson().toJson(dataObject)
                                } else if (dataElement.isJsonArray) {
                                    val dataArray = dataElement.asJsonArray
                                    dataJsonStr = Gson().toJson(dataArray)
                                } else if (dataElement.isJsonPrimitive) {
                                    dataJsonStr = dataElement.asString
                                } else if (dataElement.isJsonNull) {
                                    dataJsonStr = ""
                                }
                                // A missing server code defaults to -1000 in the wrapper.
                                NetWorkResponse<AppUpdateBean>(
                                    code = baseResponse.code ?: "-1000",
                                    msg = baseResponse.msg ?: "",
                                    data = data,
                                    serverDate = baseResponse.serverDate,
                                    status = NetWorkStatus.Success,
                                    stringData = dataJsonStr
                                )
                            } else {
                                NetWorkResponse<AppUpdateBean>(
                                    code = baseResponse.code ?: "-1000",
                                    msg = baseResponse.msg ?: "",
                                    data = data,
                                    serverDate = baseResponse.serverDate,
                                    status = NetWorkStatus.Success
                                )
                            }
                            // The same shared handling as above, now on a Success wrapper that
                            // carries the converted bean.
                            if (successResponse.isSuccess && null != successResponse.data) {
                                SharedPrefUtils.commitBoolean("check_update", false)
                                isChecking.value = false
                                val aub = successResponse.data!!
                                if (aub.hasUpdate == true) {
                                    onShowUpdateDialog(aub.downloadUrl)
                                    isForceUpdate(aub.updateRequired == true)
                                    onMsgContent(aub.updateMessage)
                                } else {
                                    showShortAppText(R.string.Hb.getString2())
                                }
                            } else {
                                showShortAppText(R.string.s3.getString2())
                            }
                        } else {
                            // No data in the body: the wrapper is Success but has data = null, so
                            // the shared handling toasts s3 and not the no-update text.
                            val successResponse = NetWorkResponse<AppUpdateBean>(
                                code = baseResponse.code ?: "-1000",
                                msg = baseResponse.msg ?: "",
                                data = null,
                                serverDate = baseResponse.serverDate,
                                status = NetWorkStatus.Success
                            )
                            if (successResponse.isSuccess && null != successResponse.data) {
                                SharedPrefUtils.commitBoolean("check_update", false)
                                isChecking.value = false
                                val aub = successResponse.data!!
                                if (aub.hasUpdate == true) {
                                    onShowUpdateDialog(aub.downloadUrl)
                                    isForceUpdate(aub.updateRequired == true)
                                    onMsgContent(aub.updateMessage)
                                } else {
                                    showShortAppText(R.string.Hb.getString2())
                                }
                            } else {
                                showShortAppText(R.string.s3.getString2())
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The exception message is logged and replaced with fallbacks. For example, a
                    // JSON syntax error at the first parse leaves errCode empty, so it becomes
                    // -1001 with the network module's message.
                    Logger.e("RetrofitUtil", e.message ?: "")
                    if (errCode.isEmpty()) errCode = "-1001"
                    if (msgText.isEmpty()) msgText = NetworkR.string.a.getString2()
                    // The failure wrapper goes through the same shared handling.
                    val errorResponse = NetWorkResponse<AppUpdateBean>(
                        code = errCode,
                        msg = msgText,
                        status = NetWorkStatus.Failure
                    )
                    if (errorResponse.isSuccess && null != errorResponse.data) {
                        SharedPrefUtils.commitBoolean("check_update", false)
                        isChecking.value = false
                        val aub = errorResponse.data!!
                        if (aub.hasUpdate == true) {
                            onShowUpdateDialog(aub.downloadUrl)
                            isForceUpdate(aub.updateRequired == true)
                            onMsgContent(aub.updateMessage)
                        } else {
                            showShortAppText(R.string.Hb.getString2())
                        }

                    } else {
                        showShortAppText(R.string.s3.getString2())
                    }
                }
            } else {
                // 网络请求错误
                val errorResponse = NetWorkResponse<AppUpdateBean>(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
                // Non-2xx HTTP. The status code becomes the wrapper code, so a 404 is carried as
                // "404", with the reason phrase as msg, before the shared handling runs.
                if (errorResponse.isSuccess && null != errorResponse.data) {
                    SharedPrefUtils.commitBoolean("check_update", false)
                    isChecking.value = false
                    val aub = errorResponse.data!!
                    if (aub.hasUpdate == true) {
                        onShowUpdateDialog(aub.downloadUrl)
                        isForceUpdate(aub.updateRequired == true)
                        onMsgContent(aub.updateMessage)
                    } else {
                        showShortAppText(R.string.Hb.getString2())
                    }
                } else {
                    showShortAppText(R.string.s3.getString2())
                }
            }
        }

        // Called when no HTTP response was obtained, for example on an I/O error or a cancelled
        // call.
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            // The same cleanup as in onResponse, which opens the re-entry guard for the next tap.
            RetrofitUtil.callMap?.remove("api/app/v1/update/check")
            isChecking.value = false

            // Reported as code -1000 with the network module's message, and then run through the
            // shared handling.
            val errorResponse = NetWorkResponse<AppUpdateBean>(
                code = "-1000",
                msg = NetworkR.string.a.getString2(),
                status = NetWorkStatus.Failure
            )
            if (errorResponse.isSuccess && null != errorResponse.data) {
                SharedPrefUtils.commitBoolean("check_update", false)
                isChecking.value = false
                val aub = errorResponse.data!!
                if (aub.hasUpdate == true) {
                    onShowUpdateDialog(aub.downloadUrl)
                    isForceUpdate(aub.updateRequired == true)
                    onMsgContent(aub.updateMessage)
                } else {
                    showShortAppText(R.string.Hb.getString2())
                }
            } else {
                showShortAppText(R.string.s3.getString2())
            }
        }
    })
}

/**
 * Leaves the page by popping the navigator's back stack.
 */
private fun navigateBack() = ZNavigator.popBackStack()

/**
 * Opens the agreement URL in the local web view route. The page title reuses the row's label
 * string.
 */
private fun openUserAgreement() {
    ZNavigator.navigateWithArguments(
        "local_webView_Page", mapOf(
            "params" to LocalWebPageParams(
                title = R.string.Te.getString2(),
                url = agreementUrl,
                topBarStyle = LocalWebTopBarStyle.Report
            )
        )
    )
}

/**
 * Opens the privacy URL in the local web view route. The page title reuses the row's label string.
 */
private fun openPrivacyPolicy() {
    ZNavigator.navigateWithArguments(
        "local_webView_Page", mapOf(
            "params" to LocalWebPageParams(
                title = R.string.Lf.getString2(),
                url = privacyUrl,
                topBarStyle = LocalWebTopBarStyle.Report
            )
        )
    )
}

/**
 * Shows the support email in a native selectable TextView. Its action-mode callback narrows a
 * long-press selection to the email address, and it registers the view and the mode with the
 * shared selection helper so the page can dismiss them.
 */
@Composable
private fun CustomerServiceEmail(
    customerServiceEmailSelection: CustomerServiceEmailSelection,
    modifier: Modifier = Modifier,
) {
    // The full display text. Only the part that matches an email address is selected by the
    // action-mode callback.
    val email = R.string.Cb.getString2()
    val textStyle = customTextStyle(
        color = TextSecondary,
        fontSize = 12.sp,
        lineHeight = 12.sp
    )

    // Converted to pixels because the TextView gets its size in px, which avoids scaling the sp
    // value twice. For example, 12.sp at density 3 with font scale 1 gives 36px.
    val fontSizePx = with(LocalDensity.current) { textStyle.fontSize.toPx() }
    // The Compose resolver returns a State, and on Android its value is the platform Typeface,
    // which the cast hands to the TextView. The weight is fixed to Normal.
    val typeface = LocalFontFamilyResolver.current.resolve(
        textStyle.fontFamily,
        FontWeight.Normal,
    ).value as Typeface

    // The factory runs once per view instance, update runs on each recomposition, and onRelease
    // runs when the view leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextView(context).apply {
                // Registers this view with the selection helper, which uses it for the
                // outside-press dismissal.
                customerServiceEmailSelection.textView = this
                // Turning off the extra font padding keeps the native text height close to the
                // Compose line height of the surrounding texts.
                includeFontPadding = false
                // Enables long-press selection. This also stores the text as Spannable, which the
                // selection call below relies on.
                setTextIsSelectable(true)
                // 长按选择时只选中其中的邮箱地址
                customSelectionActionModeCallback = object : ActionMode.Callback {
                    // When a selection mode starts, the mode is stored and the first email match
                    // in the text is selected. Returning true lets the mode start. If nothing
                    // matches, the default selection stays.
                    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                        customerServiceEmailSelection.actionMode = mode
                        val matcher = Patterns.EMAIL_ADDRESS.matcher(this@apply.text)
                        if (matcher.find()) {
                            Selection.setSelection(
                                this@apply.text as Spannable,
                                matcher.start(),
                                matcher.end(),
                            )
                        }
                        return true
                    }

                    // Returning false leaves menu items such as copy to the system's handling.
                    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean =
                        false


                    override fun onDestroyActionMode(mode: ActionMode) {
                        // The identity check keeps a late destroy of an older mode from clearing a
                        // newer one.
                        if (customerServiceEmailSelection.actionMode === mode) {
                            customerServiceEmailSelection.actionMode = null
                        }
                    }

                    // false reports that the menu was not changed.
                    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
                }
            }
        },
        update = { textView ->
            if (textView.text.toString() != email) {
                // Text is set only when it differs, because setting it on every recomposition
                // would drop an active selection.
                textView.text = email
            }
            textView.setTextColor(textStyle.color.toArgb())
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx)
            textView.typeface = typeface
        },
        onRelease = { textView ->
            customerServiceEmailSelection.actionMode?.finish()
            if (customerServiceEmailSelection.textView === textView) {
                // Finishes any open action mode first. The view is unregistered only if it is
                // still the registered one, so a newer TextView that has already registered is
                // kept.
                customerServiceEmailSelection.textView = null
            }
        },
    )
}
