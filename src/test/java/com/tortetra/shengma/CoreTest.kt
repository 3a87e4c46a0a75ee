/*
 * Exercises the app's shared infrastructure, including navigation, the global dialog, the network
 * layer and session expiry, payment status, language and theme, privacy consent with the device
 * report, web, push, share, photo picking, media slots and notifications, each through the app's
 * own entry points. Every test starts from AppTest's fresh-install setup. Requests go through
 * RetrofitUtil or its apiService, and the private await turns their callback into a return value
 * by idling the main looper until the callback has run. Tests that change app-wide settings
 * restore them in finally, so later tests start in CN and the system theme. Gallery stands in for
 * the device's media store so that the picker has one picture to list.
 */
package com.tortetra.shengma

import android.app.UiModeManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.drarevik.share.util.ShareContentType
import com.drarevik.share.util.ShareParams
import com.drarevik.share.util.SystemShareUtils
import com.tortetra.base.agreementUrl
import com.tortetra.common.util.getString2
import org.android.agoo.common.AgooConstants
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drarevik.payment.PayManager
import com.drarevik.payment.model.PayType
import com.drarevik.payment.model.WxPayParams
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tortetra.common.config.Language
import com.tortetra.common.config.LanguageConfig
import com.tortetra.common.config.getLanguageConfig
import com.tortetra.common.config.localeKey
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.LifecycleEvent
import kotlinx.coroutines.launch
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.ThemeMode
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.util.getThemeMode
import com.tortetra.common.util.setThemeMode
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.risk.DeviceReporter
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.network.util.RetrofitUtilPostCallback
import com.tortetra.shengma.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import com.tortetra.biz.user.vip.pay.PendingPaymentRecovery
import com.tortetra.photo_coil.CoilMediaPhotoProviderFactory
import com.tortetra.photo_emo.activity.PhotoPickerActivity
import com.tortetra.photo_emo.activity.extractPhotoPickResult
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.ContentScale
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import com.tortetra.common.util.cancelNotification
import com.tortetra.common.util.showNotification
import com.tortetra.photo_coil.CoilPhotoProvider
import com.tortetra.photo_emo.video.CoilVideoProvider

/** The core and shell jobs, through the app's own code as it joins them. */
class CoreTest : AppTest() {

    /** Runs a request through the network layer and waits for its answer on the main looper. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // result doubles as the done flag, so a callback that delivers null would never end the
        // wait; waitUntil then fails after 10 seconds.
        var result: T? = null
        start { result = it }
        // Each poll idles the main looper, because under Robolectric a callback posted there runs
        // only when the test idles the looper.
        compose.waitUntil(10_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); result != null }
        return result!!
    }

    @Test fun navigationHandsParamsBackAndPops() {
        launch()
        open("login_page")
        open("pro_detail_page")
        assertEquals("pro_detail_page", route())
        // setParams hands the map back to the previous page and pops the current one, so the route
        // falls back to login_page and ZNavigator.params holds the map.
        compose.runOnUiThread { ZNavigator.setParams(mapOf("picked" to 7)) }
        compose.waitForIdle()
        assertEquals("login_page", route())
        assertEquals(mapOf("picked" to 7), ZNavigator.params)
        open("pro_detail_page")
        // A plain pop from the detail page also returns to login_page.
        compose.runOnUiThread { ZNavigator.popBackStack() }
        compose.waitForIdle()
        assertEquals("login_page", route())
    }

    @Test fun globalDialogShowsAndAnswersConfirm() {
        launch()
        // Set only when the dialog's confirm button runs onConfirm.
        var confirmed = false
        compose.runOnUiThread {
            GlobalDialogController.show(GlobalDialogContent.CommonVerifyDialogContent(
                desc = "core-dialog-text", confirmBtnTxt = "core-ok", onConfirm = { confirmed = true }, onCancel = {}))
        }
        compose.waitForIdle()
        saveScreen("core-global-dialog")
        compose.onNodeWithText("core-dialog-text").assertExists()
        // the scrim that swallows taps merges the dialog's texts: the button is found in the unmerged tree
        compose.onNodeWithText("core-ok", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertTrue(confirmed)
        // Confirming also dismisses the dialog.
        assertFalse(GlobalDialogController.isShowing)
    }

    @Test fun networkHeadersReachServerAndSuccessEnvelopeParses() {
        // No activity is launched: the request runs through RetrofitUtil alone, and the server
        // having issued a code for that mobile shows that the request reached it.
        val reply = await<NetWorkResponse<Any>> { cb ->
            RetrofitUtil.postBody<Any>("api/app/v1/user/sendCode", body = mapOf("mobile" to "13800000001"), callback = cb)
        }
        assertTrue(reply.isSuccess())
        assertTrue(server.lastCodeFor("13800000001") != null)
    }

    @Test fun serverCode1001EndsTheSessionAndOpensLogin() {
        // a first session: the guide, sign-in and a kid in the activity that showed the guide
        val phone = nextPhone()
        launch()
        // Scrolls the guide pager to its third page, index 2, where the button with that string
        // resource is tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        compose.onNodeWithText(com.tortetra.muhome.R.string.A1.getString2()).performClick()
        signInWithKid(phone)
        open("home")   // as the start wizard's last step does (signInWithKid's wizard adds a kid and only closes)
        // the server ends the session: the user refresh's 1001 raises the login-required flag
        synchronized(server.store) { server.store.users.values.single { it.mobile == phone }.token = null }
        var refreshed: Boolean? = null
        // The refresh runs in a coroutine on MainScope; its Boolean lands in refreshed, and null
        // means it has not finished yet.
        kotlinx.coroutines.MainScope().launch { refreshed = Interfaces.getUserProvider().refreshUserInfo(true) }
        // Waits for the refresh to report false, for login_page alone on the stack and for an
        // empty callMap, so no request is still in flight when close runs.
        await(10_000) { refreshed == false && route() == "login_page" && ZNavigator.backStackEntries.size == 1 && RetrofitUtil.callMap.isEmpty() }
        assertEquals(listOf("login_page"), ZNavigator.backStackEntries.map { it.destination.route?.substringBefore('?') })
        // close is AppTest's @After step, run here by hand to drain requests and close the
        // scenario before this test's second start.
        close()
        // a later start
        signInWithKid()
        launchPastGuide()
        assertEquals("home", route())
        open("pro_detail_page")
        // the caller's auth-token header wins over stored user info; the server refuses the unknown token with 1001
        val reply = await<NetWorkResponse<Any>> { cb ->
            RetrofitUtil.apiService.postWithHeaders("api/app/v1/user/info", mapOf("auth-token" to "no-such-token"), mapOf())
                .enqueue(RetrofitUtilPostCallback(cb, "api/app/v1/user/info", true, false))
        }
        // The unknown token's 1001 arrives as a Failure status, not as a success envelope.
        assertEquals("1001", reply.code)
        assertEquals(NetWorkStatus.Failure, reply.netWorkStatus)
        // the user module signs out: the stack is cleared down to the login page, which stays once the kid is gone
        await(5_000) { route() == "login_page" && ZNavigator.backStackEntries.size == 1 }
        assertEquals(listOf("login_page"), ZNavigator.backStackEntries.map { it.destination.route?.substringBefore('?') })
    }

    @Test fun startAfterTheServerEndedTheSessionOpensLogin() {
        val phone = nextPhone()
        signInWithKid(phone)
        launchPastGuide()
        assertEquals("home", route())
        // Ends the first start, then clears the token while the app is not open.
        close()
        synchronized(server.store) { server.store.users.values.single { it.mobile == phone }.token = null }
        // the next start: MainActivity's refresh of the user, then the home activity it opens
        var refreshed: Boolean? = null
        kotlinx.coroutines.MainScope().launch { refreshed = Interfaces.getUserProvider().refreshUserInfo(true) }
        // Waits until the refresh has finished and the provider reports the user as logged out.
        await(10_000) { refreshed != null && !Interfaces.getUserProvider().isLogin() }
        launch()
        // A launch after the failed refresh starts with login_page as its only entry.
        assertEquals(listOf("login_page"), ZNavigator.backStackEntries.map { it.destination.route?.substringBefore('?') })
    }

    @Test fun wechatPayWithoutWechatStaysUnpaid() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PayManager.initWxPay(context)
        Interfaces.getUserProvider().setPayStatus(PayStatus.IDLE)
        // Without WeChat, pay must return false, leaving the IDLE status set just before it
        // unchanged.
        val params = WxPayParams("app", "partner", "prepay", "Sign=WXPay", "nonce", "0", "sign")
        assertFalse(PayManager.pay(PayType.WXPAY, wxPayParam = params))
        assertEquals(PayStatus.IDLE, Interfaces.getUserProvider().payStatus)
    }

    @Test fun wechatCallbackMapsCancelAndFailure() {
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // The entry activity finishes itself during setup, yet onResp can still be called on it.
        assertTrue(activity.isFinishing)
        // WeChat's errCode -2 must map to CANCEL and -1 to FAIL.
        activity.onResp(PayResp().apply { errCode = -2 })
        assertEquals(PayStatus.CANCEL, Interfaces.getUserProvider().payStatus)
        activity.onResp(PayResp().apply { errCode = -1 })
        assertEquals(PayStatus.FAIL, Interfaces.getUserProvider().payStatus)
    }

    @Test fun alipayAnswersUnpaid() {
        // The activity is built first because the Alipay call takes it as an argument.
        val activity = Robolectric.buildActivity(HomeMainActivity::class.java).setup().get()
        // A resultStatus of 6001 is mapped to CANCEL.
        PayManager.handleAlipayResult(mapOf("resultStatus" to "6001"))
        assertEquals(PayStatus.CANCEL, Interfaces.getUserProvider().payStatus)
        // pay returns true once the attempt starts; the outcome comes later, so the status is
        // polled for up to 20 seconds until it leaves PAYING.
        assertTrue(PayManager.pay(PayType.ALIPAY, activity, aliPayParam = "out_trade_no=1"))
        compose.waitUntil(20_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); Interfaces.getUserProvider().payStatus != PayStatus.PAYING }
        // Whatever status follows, it must not be SUCCESS, since no payment can complete here.
        assertTrue(Interfaces.getUserProvider().payStatus != PayStatus.SUCCESS)
    }

    @Test fun languageSwitchPersistsAndTurnsRtl() {
        val config = getLanguageConfig()
        try {
            config.applyLanguage(Language.AR)
            assertTrue(config.isRtl())
            assertEquals(Language.AR, config.languageFlow.value)
            // The app context's configuration is updated too, so resources resolve with the ar
            // locale.
            assertEquals("ar", getAppContext().resources.configuration.locales[0].language)
            // A new LanguageConfig on the same localeKey reads AR back, so the choice was stored
            // and not just held in memory.
            assertEquals(Language.AR, LanguageConfig(localeKey).getLanguage())
        } finally {
            // Restores CN in finally, so a failed assertion does not leave later tests in a
            // right-to-left layout.
            config.applyLanguage(Language.CN)
        }
    }

    @Test fun themeSwitchPersistsAndSetsNightMode() {
        try {
            setThemeMode(ThemeMode.Dark)
            assertEquals(ThemeMode.Dark, getThemeMode())
            val ui = getAppContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // The shadow UiModeManager records the app-level night mode that setThemeMode applied.
            assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(ui).applicationNightMode)
        } finally {
            setThemeMode(ThemeMode.FollowSystem)
        }
    }

    @Test fun splashConsentIsStoredThenTheStartRunsAndTheDeviceIsReported() {
        // Marks consent as not yet given, so the splash shows its privacy dialog and holds the
        // start back.
        SharedPrefUtils.commitBoolean("is_privacy_checked", false)
        // Counts the reports already stored, so that only those caused by this test are taken
        // later.
        val reports = synchronized(server.store) { server.store.deviceReports.size }
        TestApp.app.onLifecycleEvent(LifecycleEvent.ON_START)   // the app's start asks for a device report: no consent yet
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        saveScreen("core-privacy-consent")
        // Taken before the tap; the report's ts must not be earlier, which shows it was built
        // after consent.
        val consentAt = System.currentTimeMillis()
        compose.onNodeWithText(getString2(Res.R.string.de)).performClick()
        compose.waitForIdle()
        assertTrue(SharedPrefUtils.getBoolean("is_privacy_checked", false))
        // the device report goes after consent only; the stand-in decrypted it and its token goes on the next request
        await(10_000) { DeviceReporter.currentTokenOrNull() != null }
        // Entries beyond the earlier count are the ones this start produced; the single() calls
        // below need exactly one.
        val sent = synchronized(server.store) { server.store.deviceReports.entries.drop(reports) }
        // The server stored the report under the same token that the reporter now holds.
        assertEquals(DeviceReporter.currentTokenOrNull(), sent.single().key)
        assertTrue(sent.single().value.get("ts").asLong >= consentAt && sent.single().value.has("snapshot"))
        // A later request must carry that token in its session-token header, which the server
        // records per path.
        await<NetWorkResponse<Any>> { cb -> RetrofitUtil.postBody<Any>("api/app/v1/user/sendCode", body = mapOf("mobile" to nextPhone()), callback = cb) }
        assertEquals(sent.single().key, server.headersByPath["api/app/v1/user/sendCode"]!!["session-token"])
        // jumpToHome runs behind the signature check, which refuses this test package
        var finishing = false
        // onActivity runs on the main thread, so the flag is copied out into a local.
        scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test fun agreementPageOpensTheLocalPageInALockedWebView() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Starts PrivacyWebActivity for the first page; the intent is read from the shadow and
        // used to build that activity.
        main.showPageAt(0)
        val intent = shadowOf(main).nextStartedActivity
        val page = Robolectric.buildActivity(PrivacyWebActivity::class.java, intent).setup().get()
        // The page's title view shows the intent's title extra.
        assertEquals(intent.getStringExtra("title"), page.findViewById<TextView>(R.id.text)!!.text.toString())
        val web = page.findViewById<WebView>(R.id.webView)!!
        assertEquals(agreementUrl, shadowOf(web).lastLoadedUrl)
        // In this WebView, pages loaded from file URLs may not read other file URLs.
        assertFalse(web.settings.allowFileAccessFromFileURLs)
        // Clicking the image view finishes the page.
        page.findViewById<View>(R.id.image)!!.performClick()
        assertTrue(page.isFinishing)
    }

    @Test fun pushClickShowsTheMessageAndOpensTheApp() {
        // A notification-type push body whose after_open is go_app: its text must show in
        // tv_message, and the activity must then start MainActivity and finish.
        val body = """{"msg_id":"m1","display_type":"notification","body":{"title":"t","text":"core-push","after_open":"go_app"}}"""
        val click = Intent(ApplicationProvider.getApplicationContext(), PushOfflineReceiveActivity::class.java)
            .putExtra(AgooConstants.MESSAGE_BODY, body)
        val activity = Robolectric.buildActivity(PushOfflineReceiveActivity::class.java, click).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.tv_message)!!.text.contains("core-push"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test fun systemShareSendsTextAndImagesThroughTheFileProvider() {
        val activity = Robolectric.buildActivity(HomeMainActivity::class.java).setup().get()
        SystemShareUtils.share(ShareParams(ShareContentType.TXT, activity, title = "t", desc = "core-share"))
        // The share goes out wrapped in another intent, and the send intent itself sits in
        // EXTRA_INTENT.
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.contains("core-share"))
        SystemShareUtils.share(ShareParams(ShareContentType.IMG, activity, bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        val image = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared as a content uri under the app's FileProvider authority.
        assertEquals("com.tortetra.shengma.fileprovider", uri.authority)
    }

    @Test fun photoPickerHandsBackTheClippedPicture() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A 400 by 400 red PNG in the cache, which Gallery serves as its only MediaStore row.
        val picture = File(app.cacheDir, "camera.png").apply {
            outputStream().use { Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        Gallery.picture = picture
        // Registered under the media authority that MediaStore uris use, so the picker's queries
        // reach Gallery.
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        // Both media permissions are granted so the picker lists images without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val pick = PhotoPickerActivity.newIntent(app, CoilMediaPhotoProviderFactory::class.java, maxCount = 1, isCrop = true)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pick).setup().get()
        // Grid cells are clickable nodes without text, which keeps the picker's labelled buttons
        // out of the match.
        val cell = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        await(10_000) { compose.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(cell).onFirst().performClick()
        // the picker's crop page: "完成" clips once the photo has loaded (a square picture covers the clip frame)
        await(10_000) { compose.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) } != android.graphics.Color.BLACK }
        // The screen is saved in finally, so a failed crop still leaves a capture to look at.
        try { compose.onNodeWithText("完成").performClick(); await(10_000) { picker.isFinishing } } finally { saveScreen("core-photo-crop") }
        val item = shadowOf(picker).resultIntent.extractPhotoPickResult()!!.list.single()
        // The clipped result comes back as JPEG, though the source was a PNG.
        assertEquals("image/jpeg", item.mimeType)
        assertTrue(File(item.uri.path!!).length() > 0)
    }

    @Test fun pendingPaymentIsReconciledOnceTheServerRecordsIt() {
        signInWithKid()
        val reply = await<NetWorkResponse<Any>> { cb ->
            RetrofitUtil.postBody<Any>("api/app/v1/pay/create", body = mapOf("goodsId" to "1", "payType" to 2), callback = cb)
        }
        val order = (reply.data as Map<*, *>)["orderId"] as String
        // Remembers the order under the current owner, as a purchase does, before recovery runs on
        // the UI thread.
        PendingPaymentRecovery.remember(PendingPaymentRecovery.owner(), order)
        compose.runOnUiThread { PendingPaymentRecovery.onForegroundOrCallback() }
        // Waits until pay/query has left callMap, so the unpaid answer has been handled.
        await(10_000) { !RetrofitUtil.callMap.containsKey("api/app/v1/pay/query") }
        assertEquals(order, PendingPaymentRecovery.findPendingOrder())   // unpaid: kept for the next try
        server.store.markOrderPaid(order)
        // Each poll advances the main looper by one second; the order is cleared without a further
        // onForegroundOrCallback call, once recovery finds it paid.
        await(10_000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); PendingPaymentRecovery.findPendingOrder() == null }
        val kid = Interfaces.getUserProvider().getKidList()!!.last()
        // The VIP grant is checked on the last kid in the provider's list.
        assertTrue(Interfaces.getUserProvider().isVip(kid.kidId))
    }

    @Test fun nonSuccessReplyCarriesItsErrorBody() {
        // the error-body branch that also reads 190009904/5: here the stand-in's 404 for a path it does not serve
        val reply = await<NetWorkResponse<Any>> { cb -> RetrofitUtil.post<Any>("api/app/v1/no/such/path", body = mapOf(), callback = cb) }
        assertEquals("404", reply.code)
        assertFalse(reply.isSuccess())
        assertTrue(reply.msg.contains("no such path"))
        assertFalse(RetrofitUtil.callMap.containsKey("api/app/v1/no/such/path"))   // the finished call is let go
    }

    @Test fun aCallerWhoseHandlingFailsGetsTheAnswerOnce() {
        // the caller's own handling of the success fails once: the request still answers it once, not twice
        val replies = mutableListOf<NetWorkResponse<Any>>()
        RetrofitUtil.apiService.post("api/app/v1/user/sendCode", mapOf("mobile" to nextPhone()))
            .enqueue(RetrofitUtilPostCallback({ replies += it; if (replies.size == 1) error("the caller's own fault") }, "api/app/v1/user/sendCode", true, false))
        await(10_000) { replies.isNotEmpty() }
        // One more idle lets any second answer arrive before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(NetWorkStatus.Success), replies.map { it.netWorkStatus })
    }

    @Test fun aLongThumbnailSlotLoadsTheNextPicture() {
        // a slot reused without uri keys (a pager page, a list row) composes the next long picture's thumbnail
        val app = ApplicationProvider.getApplicationContext<Application>()
        fun longPicture(name: String) = Uri.fromFile(File(app.cacheDir, name).apply {
            // Each picture is 20 by 400, matching aspectRatio 0.05, so it counts as a long
            // picture.
            outputStream().use { Bitmap.createBitmap(20, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        val first = longPicture("long-1.png")
        val second = longPicture("long-2.png")
        // Held in mutable state, so a new value recomposes the same slot with the next provider.
        val shown = mutableStateOf(CoilPhotoProvider(first, aspectRatio = 0.05f))
        val loaded = mutableListOf<Any>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The load callback collects each model it reports; the waits below look for each uri
            // in that list.
            shown.value.createThumbPhoto(true)!!.Compose(ContentScale.Crop, true, { loaded += it.model }, null)
        }
        await(10_000) { first in loaded }
        shown.value = CoilPhotoProvider(second, aspectRatio = 0.05f)
        await(10_000) { second in loaded }
    }

    @Test fun aVideoSlotShowsTheNextVideosPlayer() {
        // the same place composes the next video: its view shows the new player, not the released one
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The video files are never written; the check is only which uri the player holds.
        val first = Uri.fromFile(File(app.cacheDir, "first.mp4"))
        val second = Uri.fromFile(File(app.cacheDir, "second.mp4"))
        val shown = mutableStateOf(CoilVideoProvider(first, ratio = 1f, duration = 1_000))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { shown.value.createPhoto()!!.Compose(ContentScale.Fit, false, null, null) }
        compose.waitForIdle()
        shown.value = CoilVideoProvider(second, ratio = 1f, duration = 1_000)
        compose.waitForIdle()
        // Finds the first PlayerView depth-first in the view tree.
        fun View.playerView(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }
        // The view must hold a player whose current item is the second uri, so the slot was bound
        // to the new player.
        assertEquals(second, activity.window.decorView.playerView()!!.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test fun aMutedNotificationAfterASoundOneIsSilent() {
        // a notification with sound, then one with sound off: the muted one's channel plays no sound
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        showNotification(app, notifyId = 1, smallIcon = R.mipmap.video_play, title = "t", content = "with sound")
        showNotification(app, notifyId = 2, smallIcon = R.mipmap.video_play, title = "t", content = "muted", openSound = false)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Picks the muted notification by its id, 2.
        val muted = manager.activeNotifications.single { it.id == 2 }.notification
        // The muted notification's channel has no sound set.
        assertEquals(null, manager.getNotificationChannel(muted.channelId).sound)
        cancelNotification(app, 2)   // still cancelled by its id
        // Cancelling id 2 leaves only notification 1 active.
        assertEquals(listOf(1), manager.activeNotifications.map { it.id })
    }
}

/** The device's gallery for the picker: MediaStore holding one picture (no media provider runs under Robolectric). */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection).apply {
            // Returns this one row for any query; its values are positional, so they line up only
            // with the projection the picker passes.
            addRow(arrayOf<Any>(7L, 1, picture.path, 400, 400, 0, "image/png", picture.length(), picture.name, 0L, "camera", "Camera", 0L))
        }
    /**
     * Opens the picture read-only, whatever the uri.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    /**
     * No writes are supported: insert returns null, and delete and update change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    /**
     * Set by the test before the provider is registered; query and openFile throw if it has not
     * been set.
     */
    companion object { lateinit var picture: File }
}
