/*
 * Robolectric tests that drive the app's base features against a stub server whose state sits in
 * `server.store`, checking both the screen the app reaches and what the server recorded. Most
 * tests launch the app and then either add a kid through the same view model the kid info wizard
 * uses or sign in one from the seed. They then call app code directly or through Compose, and wait
 * on server or UI state with `await`. The update tests change the seed's `latestVersion` and put
 * back the seeded code afterwards, because that seed outlives a single test. `PrintJobs` replaces
 * `PrintManager.print` so the print test can read the adapter the app hands over.
 */
package com.tortetra.base

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.PracticeQuestionManager
import com.tortetra.base.util.runIfVip
import com.tortetra.base.webprotection.H5AssetLoader
import android.content.Context
import androidx.compose.ui.text.input.TextFieldValue
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.google.gson.JsonParser
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortetra.base.views.pwcheck.ParentPWDInputViewModel
import android.app.Activity
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onParent
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.tortetra.base.views.bitmappreview.saveCurrentBitmapPage
import com.tortetra.base.views.print.HighRateErrItemBean
import com.tortetra.base.views.print.generateBitmaps
import androidx.activity.ComponentActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.views.webview.JsCallAndroid
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.common.projectbase.model.QuestionShowType
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.signIn
import com.tortetra.shengma.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.getString2
import com.tortetra.navigation.compose.globaldialog.WordRememberViewModel
import com.tortetra.navigation.util.PrintAdapter
import com.tortetra.photo_emo.activity.PhotoPickItemInfo
import com.tortetra.photo_emo.activity.PhotoPickerActivity
import com.tortetra.photo_emo.activity.resultUriListExtra
import com.drarevik.pratices.ui.todayerr.TodayErrNoteBookViewModel
import com.tortetra.shengma.launchPastGuide
import com.tortetra.shengma.TestApp
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.shengma.signInWithKid
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import stubs.server.Kid

/** Part "base": the local web host, question fetching, the VIP gate and the dialogs, against the stubs/ server. */
class BaseTest : AppTest() {
    /** Runs a suspending app call off the main thread while the main looper serves its callbacks. */
    private fun <T> call(block: suspend () -> T): T? {
        // Stays null until the coroutine finishes. `runCatching` keeps a failure of `block` so
        // that `getOrThrow` rethrows it on the test thread instead of losing it inside
        // `GlobalScope`.
        var result: Result<T>? = null
        @Suppress("OPT_IN_USAGE") GlobalScope.launch(Dispatchers.IO) { result = runCatching { block() } }
        await(15_000) { result != null }
        // `result!!` depends on `await` returning only once the coroutine has stored a value; a
        // failure inside `block` surfaces here as its original exception.
        return result!!.getOrThrow()
    }

    /** A grade-1 kid with the seed's textbooks, added the way the kid info wizard adds one (to a phone account unless [onDevice]). */
    private fun kid(onDevice: Boolean = false): Kid {
        // Without a sign-in the wizard adds the kid with no phone login, which
        // `vipGateBindsADeviceAccountsPhoneFirst` depends on.
        if (!onDevice) signIn()
        // Snapshot of the ids already present, taken under the store's lock, so the kid added
        // below can be told apart from the seeded ones.
        val before = synchronized(server.store) { server.store.kids.keys.toSet() }
        val wizard = compose.runOnUiThread {
            UserInfoCheckViewModel(ApplicationProvider.getApplicationContext<Context>().resources, false).apply {
                nicknameInput.value = TextFieldValue("小明"); selectedIndex.intValue = 0; gradeSelection.intValue = 1
                // One textbook id per subject. The wait below expects `textbook.size == 3`, so
                // these three values must all reach the server.
                chineseCheckValue.value = "cn-1-1"; mathCheckValue.value = "ma-1-1"; englishCheckValue.value = "en-1-1"
                addChild()
            }
        }
        // Waits for two things: the server holds the new kid with all three textbooks, and the
        // wizard has cleared `submitting`. This way no wizard request is still running when the
        // test goes on.
        await(30_000) { server.store.kids.values.any { it.id !in before && it.textbook.size == 3 } && !wizard.submitting.value }
        compose.waitForIdle()
        // If the wizard created more than one kid, this takes the first new one in the store's
        // iteration order.
        return synchronized(server.store) { server.store.kids.values.first { it.id !in before } }
    }

    /**
     * Opens the local web host for the contract page, then checks the full chain. The URL points
     * at the bundled page with an `apiBase` on the local stub. The JS bridge answers `getHeader`
     * by evaluating the named callback with data that contains the kid's id. The page body itself
     * is refused by the interceptor.
     */
    @Test fun localWebPageHostsTheContractWithTheBridge() {
        launch()
        val kid = kid()
        open("local_webView_Page", mapOf("webContentType" to LocalWebContentType.WebTypeContract,
            "params" to LocalWebPageParams(kidId = kid.id, title = "协议")))
        assertEquals("local_webView_Page", route())
        // `single()` fails the test if the resumed activity holds no `WebView` or more than one.
        val web = compose.runOnUiThread { views(activity().window.decorView).filterIsInstance<WebView>().single() }
        val shadow = shadowOf(web)
        // The first argument of `assertTrue` is the failure message, so a wrong URL is printed as
        // it was loaded.
        assertTrue(shadow.lastLoadedUrl, shadow.lastLoadedUrl.startsWith("http://localhost/assets/html/contract/index.html?apiBase=http://127.0.0.1:"))
        val bridge = shadow.getJavascriptInterface("shengMaJsBridge") as JsCallAndroid
        // `getHeader` takes the name of a JS callback. The answer comes back through
        // `evaluateJavascript`, which the shadow records as `lastEvaluatedJavascript`.
        compose.runOnUiThread { bridge.getHeader("onHeader") }
        compose.waitForIdle()
        assertTrue(shadow.lastEvaluatedJavascript, shadow.lastEvaluatedJavascript.startsWith("onHeader(") && kid.id in shadow.lastEvaluatedJavascript)
        // the page itself comes from the encrypted bundle behind the signature check: refused here
        val page = compose.runOnUiThread { shadow.webViewClient.shouldInterceptRequest(web, request(shadow.lastLoadedUrl)) }
        assertEquals(503, page!!.statusCode)
        saveScreen("base-local_webView_Page")
    }

    /**
     * Takes the first activity in the RESUMED stage, read on the UI thread where the lifecycle
     * registry must be queried.
     */
    private fun activity(): Activity = compose.runOnUiThread {
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
    }

    /**
     * Flattens a view tree depth-first, parent before children; a view that is not a `ViewGroup`
     * adds only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * A minimal main-frame GET with no headers, enough for `shouldInterceptRequest` to decide by
     * URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls `H5AssetLoader` directly, without launching the app. A null status means the request
     * is not intercepted. A foreign host passes through. Localhost with a port, or the bundle file
     * itself, gives 403. A path outside the assets gives 404.
     */
    @Test fun localWebHostRefusesTheHiddenPages() {
        val loader = H5AssetLoader(ApplicationProvider.getApplicationContext())
        // Gives null when the loader returns no response at all, not a response with a status.
        fun status(url: String) = loader.shouldInterceptRequest(Uri.parse(url))?.statusCode
        assertNull(status("https://example.com/index.html"))
        assertEquals(403, status("http://localhost:8080/assets/html/contract/index.html"))
        assertEquals(403, status("http://localhost/assets/sm_h5/resources.h5b"))
        assertEquals(404, status("http://localhost/other/page.html"))
        // the pages come from the encrypted bundle behind the signature check: refused here
        assertEquals(503, status("http://localhost/assets/html/contract/index.html"))
    }

    /**
     * Asks for the Chinese daily questions of a fresh grade-1 kid. Every `pid` must carry the
     * `cn-1-1` textbook the wizard picked, and every question must be of the listen-write show
     * type.
     */
    @Test fun dailyQuestionsComeFromTheKidsTextbook() {
        launch()
        val kid = kid()
        val feedback = call { PracticeQuestionManager.getDailyQuestionList(CategoryType.CHINESE.value, kid.id, "") }
        // `call` returns `T?`, so the null case is asserted first, with the response as the
        // failure message.
        assertTrue(feedback.toString(), feedback != null)
        val questions = feedback!!.questions.orEmpty()
        assertTrue(feedback.toString(), feedback.isSuccess && questions.isNotEmpty())
        assertTrue(questions.all { it.pid!!.startsWith("cn-1-1-") && it.questionShowType == QuestionShowType.CHINESE_LISTEN_WRITE.value })
    }

    /**
     * A kid without VIP is sent to `pay_page` and the block never runs. The test then creates an
     * order through the raw API, marks it paid in the store, and checks the gate again.
     * `checkLogin` is called after each server change, before `runIfVip` is tried again, so the
     * gate reads refreshed user data each time.
     */
    @Test fun vipGate() {
        launch()
        val kid = kid()
        var ran = false
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        compose.waitForIdle()
        assertFalse(ran)
        assertEquals("pay_page", route())
        saveScreen("base-vip-gate-pay_page")

        val order = call {
            // Posts straight to the pay endpoint and reads `data.orderId` out of the JSON body.
            RetrofitUtil.getApiService().post("api/app/v1/pay/create", mapOf("goodsId" to "1", "payType" to 2, "kidId" to kid.id)).execute()
        }!!.body()!!.string().let { JsonParser.parseString(it).asJsonObject["data"].asJsonObject["orderId"].asString }
        call { Interfaces.userProvider.checkLogin() }
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        assertFalse(ran)                               // an order alone makes no kid VIP
        // Marks the order paid on the server side only; the client learns of it through the
        // `checkLogin` that follows.
        server.store.markOrderPaid(order)
        call { Interfaces.userProvider.checkLogin() }
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        assertTrue(ran)
    }

    /**
     * For a kid on an account without a phone, the gate goes to `login_page` instead of
     * `pay_page`, and the block does not run.
     */
    @Test fun vipGateBindsADeviceAccountsPhoneFirst() {
        launch()
        val kid = kid(onDevice = true)
        var ran = false
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        compose.waitForIdle()
        assertFalse(ran)
        assertEquals("login_page", route())
    }

    @Test fun parentPasswordGate() {
        launch()
        val kid = kid()
        // The view model sets this state on a correct password; the test reads it to see whether
        // the gate opened.
        val checked = mutableStateOf(false)
        val gate = ParentPWDInputViewModel(ApplicationProvider.getApplicationContext<Context>().resources, checked)
        // Each check waits until `RetrofitUtil.callMap` is empty, meaning the verify request has
        // been answered, and then lets Compose settle.
        fun check(code: String) { compose.runOnUiThread { gate.checkPwd(code) }; await(10_000) { RetrofitUtil.callMap.isEmpty() }; compose.waitForIdle() }
        check("1234")                                   // no password set yet: refused
        assertFalse(checked.value)
        server.store.users[kid.userId]!!.passcode = "2468"
        // With the refusal of "1234", these two wrong tries make three refusals in a row, which is
        // why `attemptCount` is 3 below.
        repeat(2) { check("1357") }
        assertTrue(gate.errorVisible.value && gate.hintVisible.value && !gate.lockedOut.value)
        assertEquals(3, gate.attemptCount.intValue)
        check("1357")                                   // the fourth refusal in a row locks
        assertTrue(gate.lockedOut.value)
        // The correct password is still accepted after the lockout. It opens the gate, sets
        // `pwdVerified` and resets the counter to 0.
        check("2468")
        assertTrue(checked.value && gate.pwdVerified.value)
        assertEquals(0, gate.attemptCount.intValue)
    }

    /**
     * Saves page index 1, the 40×10 bitmap, of a two-page preview. The shadow content resolver
     * must record exactly one insert whose display name has the expected prefix, and a toast must
     * show the success text.
     */
    @Test fun previewSavesThePageToTheGallery() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val pages = listOf(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888))
        saveCurrentBitmapPage(context, pages, 1)
        val saved = shadowOf(context.contentResolver).insertStatements.single()
        assertTrue(saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("示例练习拍照_"))
        val toast = ShadowToast.getLatestToast()
        // The toast's view is walked with `views` to find the `TextView` that holds its text.
        assertTrue(views(toast.view!!).filterIsInstance<TextView>().any { it.text == "save success" })
    }

    /**
     * Searches the unmerged tree so that text inside a merged clickable node can still be found.
     * It taps the node's centre by touch input rather than through `performClick`.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performTouchInput { click() }
    /**
     * Only reports whether matching text is shown, without asserting, so it can serve as an
     * `await` condition.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Opens a global dialog on the UI thread and waits for Compose to draw it.
     */
    private fun show(content: GlobalDialogContent) { compose.runOnUiThread { GlobalDialogController.show(content) }; compose.waitForIdle() }

    @Test fun practiceDoneDialogHandsOnTheKidsSignInfo() {
        signInWithKid()
        launch()
        // `getValue` throws if the provider's last kid id is not in the store.
        val kid = server.store.kids.getValue(Interfaces.getUserProvider().getKidList()!!.last().kidId)
        var answer: SignInfo? = null
        show(GlobalDialogContent.PracticeDoneDialogContent("") { answer = it })
        // A missing key in `callMap` is taken as "the query has been answered", so the dialog has
        // its data before the screenshot.
        await { RetrofitUtil.callMap["api/app/v1/practise/query"] == null }   // practise/query answered
        saveScreen("base-dialog-practice-done")
        tap(getString2(Res.R.string.N9))
        compose.waitForIdle()
        assertFalse(GlobalDialogController.isShowing)
        // The `SignInfo` handed to the callback must carry the server's streak for this kid.
        assertEquals(server.store.streak(kid.id), answer!!.continueDays)
    }

    /**
     * Tapping the upload hint must start `PhotoPickerActivity` for a result. The test then writes
     * a real 20×30 PNG, returns it as the picked photo and confirms. The server must receive a new
     * upload, and the dialog must close.
     */
    @Test fun uploadTextbookDialogSendsThePickedCover() {
        signInWithKid()
        launch()
        val before = server.store.uploads.size
        show(GlobalDialogContent.UploadBookDialogContent {})
        saveScreen("base-dialog-upload-book")
        tap(getString2(com.tortetra.navigation.R.string.wx_hint_click_upload))
        val home = shadowOf(activity())
        val pick = home.nextStartedActivityForResult
        assertEquals(PhotoPickerActivity::class.java.name, pick.intent.component!!.className)
        val cover = File(activity().cacheDir, "cover.png").apply {
            outputStream().use { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val picked = PhotoPickItemInfo(1, cover.name, 20, 30, Uri.fromFile(cover), 0, 0, 1, "image/png")
        compose.runOnUiThread {
            // The result is delivered for the same intent that started the picker, so it reaches
            // the launcher that asked for it.
            home.receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(resultUriListExtra, arrayListOf(picked)))
        }
        compose.waitForIdle()
        tap(getString2(com.tortetra.navigation.R.string.wx_btn_ensure))
        await { server.store.uploads.size > before && !GlobalDialogController.isShowing }
        // The cover was written as PNG, yet the upload carries a JPEG data URL, so the app
        // re-encodes the picked image before sending it.
        assertTrue(server.store.uploads.last()["coverBase64"].asString.startsWith("data:image/jpeg;base64,"))
    }

    @Test fun badgeVipBindAndWordDialogsLeadOn() {
        signInWithKid()
        launch()
        val kid = Interfaces.getUserProvider().getKidList()!!.last().kidId
        // a badge the server awarded: the user module shows it, and taking it opens the medal wall
        Interfaces.userProvider.getMedalList().add(MedalBean(1, "first", "", "", "", null, 1))
        compose.runOnUiThread { Interfaces.userProvider.showBadgeDialog() }
        compose.waitForIdle()
        saveScreen("base-dialog-badge")
        tap(getString2(Res.R.string.badge_dialog_confirm))
        compose.waitForIdle()
        assertEquals("medal_page", route())
        // the VIP upsell page leads to paying
        open("pay_preview_page", mapOf("kidId" to kid))
        saveScreen("base-pay_preview_page")
        tap(getString2(com.tortetra.base.R.string.Mf))
        compose.waitForIdle()
        assertEquals("pay_page", route())
        // bind phone: "don't show again"
        var noMore = false
        show(GlobalDialogContent.BindPhoneDialogContent({}, {}, { noMore = true }))
        tap(getString2(Res.R.string.bind_phone_primary_button))
        compose.waitForIdle()
        assertTrue(noMore && !GlobalDialogController.isShowing)
        // word memory audio plays the clip from the server
        val url = com.tortetra.network.constant.NetWorkConstant.baseUrl + "media/speech/apple.wav"
        // `ShadowMediaPlayer` needs media info registered for a data source before it can prepare
        // it. Here the clip is given a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(500, 0))
        show(GlobalDialogContent.WordRememberMethodDialogContent("apple", "a-p-p-l-e", url))
        // Gets the `WordRememberViewModel` scoped to the activity, and the test reads the playing
        // state and URL from it.
        val player = ViewModelProvider(activity() as ComponentActivity)[WordRememberViewModel::class.java]
        await { player.playing.value }
        assertEquals(url, player.url)
    }

    /**
     * The update check is first run with the seed's latest code set to the app's own version: no
     * dialog may appear. Then a start with a code one higher must show the dialog. Starting the
     * update must launch an `ACTION_VIEW` install intent for an APK, and dismissing it must close
     * it.
     */
    @Test fun updateDialogDownloadsTheNewerVersionAndInstallsIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the app's own version (App's 6, "1.0.5") is not offered
        val latest = server.store.seed.getAsJsonObject("latestVersion"); val seeded = latest.get("code")
        latest.addProperty("code", TestApp.app.getVersionCode())
        signInWithKid()
        launchPastGuide()
        // The `check_update` flag defaults to true and is read as false once the start-up check
        // has run.
        await { !SharedPrefUtils.getBoolean("check_update", true) }
        assertEquals(TestApp.app.getAppName(), server.headersByPath["api/app/v1/update/check"]!!["app-version"])
        compose.waitForIdle()
        assertFalse(shows(getString2(R.string.app_update_title)))
        // a newer one is, on a start that checks again
        latest.addProperty("code", TestApp.app.getVersionCode() + 1)
        // Sets the flag back to true so that the next start checks again.
        SharedPrefUtils.commitBoolean("check_update", true)
        close()
        launchPastGuide()
        await { shows(getString2(R.string.app_update_title)) }   // MainPageViewModel's update/check on home
        saveScreen("base-update-dialog")
        // Allows package installs so the install step is not stopped at the unknown-sources
        // permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap(getString2(R.string.app_update_start))
        var install: Intent? = null
        // `nextStartedActivity` takes each entry off the list. `install ?:` keeps an intent
        // already found across polls and skips any started activity that is not `ACTION_VIEW`.
        await { install = install ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // An APK is a zip archive, so reading the name of its first entry checks that the
        // downloaded file was handed over intact.
        val apk = app.contentResolver.openInputStream(install!!.data!!)!!.use { java.util.zip.ZipInputStream(it).nextEntry?.name }
        assertEquals("version.txt", apk)
        // the update isn't forced: its dismiss button closes it
        tap(getString2(R.string.app_update_dismiss))
        await { !shows(getString2(R.string.app_update_title)) }
        latest.add("code", seeded)   // the stand-in lives across tests: later starts see the seed's version again
    }

    /**
     * Same setup as the update test. The `finally` puts back the seeded code even if an assertion
     * fails. A back press must close the dialog that is not forced and leave the app on `home`.
     */
    @Test fun backClosesTheUpdateDialogThatIsNotForced() {
        val latest = server.store.seed.getAsJsonObject("latestVersion"); val seeded = latest.get("code")
        latest.addProperty("code", TestApp.app.getVersionCode() + 1)
        try {
            signInWithKid()
            launchPastGuide()
            await { shows(getString2(R.string.app_update_title)) }
            compose.runOnUiThread { (activity() as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            await { !shows(getString2(R.string.app_update_title)) }
            assertEquals("home", route())
        } finally {
            latest.add("code", seeded)   // the stand-in lives across tests
        }
    }

    /**
     * The `PrintJobs` shadow stands in for `PrintManager.print`. Two error items are drawn into
     * page bitmaps off the main thread and passed to `printBitmaps`. Picking "print directly" must
     * hand over a `PrintAdapter` whose layout reports one page per bitmap.
     */
    @Test @Config(shadows = [PrintJobs::class]) fun errorBookPagesGoToThePrintManager() {
        launch()
        val items = listOf(HighRateErrItemBean("苹果", 3, 0.5f, "苹果", 1), HighRateErrItemBean("香蕉", 1, 0.2f, "香蕉", 1))
        val host = activity()
        val pages = call { generateBitmaps(host, items, "英语", "错题") }!!
        assertTrue(pages.isNotEmpty())
        compose.runOnUiThread { TodayErrNoteBookViewModel().printBitmaps(pages) }
        compose.waitForIdle()
        // 300 ms is past the 200 ms delay before the sheet rises.
        compose.mainClock.advanceTimeBy(300)   // the sheet rises after 200 ms
        await { shows(getString2(Res.R.string.print_direct)) }
        saveScreen("base-dialog-print")
        // "print directly": the 50 dp picture above its caption
        compose.onNodeWithText(getString2(Res.R.string.print_direct), useUnmergedTree = true).performTouchInput { click(Offset(centerX, -32.dp.toPx())) }
        await { PrintJobs.adapters.isNotEmpty() }
        val adapter = PrintJobs.adapters.single() as PrintAdapter
        var pageCount = 0
        // Calls `onLayout` directly, with null old attributes, cancellation signal and extras, and
        // keeps only the page count the callback reports.
        adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: android.print.PrintDocumentInfo, changed: Boolean) { pageCount = info.pageCount }
        }, null)
        assertEquals(pages.size, pageCount)
    }

    @Test fun signInCalendarDrawsTheStreakInDigitPictures() {
        launch()
        open("practice_continue_sign_page", mapOf("signInfo" to SignInfo(1, 120, "", emptyList())))
        saveScreen("base-sign-calendar")
        // Expects exactly three nodes described as "number" for the `SignInfo` passed in.
        assertEquals(3, compose.onAllNodesWithContentDescription("number").fetchSemanticsNodes().size)
    }
}

/** Records what the app hands to Android's PrintManager (no print service runs under Robolectric). */
@Implements(PrintManager::class)
class PrintJobs {
    /**
     * Records the adapter and returns no `PrintJob`, so nothing is printed.
     */
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { adapters += adapter; return null }
    /**
     * Kept in the companion so that the test can read what the shadow instance recorded.
     */
    companion object { val adapters = mutableListOf<PrintDocumentAdapter>() }
}
