package com.tortetra.shengma

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tortetra.navigation.ZNavigator
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import android.os.Looper
import com.tortetra.network.manager.RetrofitManager
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import org.junit.Before
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.biz.user.UserInfoImpl
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.extension.appContext
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.network.risk.DeviceReporter
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Base of the app's tests: the app started by TestApp, HomeMainActivity opened on demand, screens saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule(order = 0) val cmpContext = object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(AndroidContextProvider::class.java) }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<HomeMainActivity>? = null

    val server get() = TestApp.server

    /** Opens the app's main activity; its own start route picks the first page. */
    fun launch() {
        scenario = ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), HomeMainActivity::class.java))
        compose.waitForIdle()
    }

    fun open(route: String, arguments: Map<String, Any?>? = null) {
        compose.runOnUiThread { if (arguments == null) ZNavigator.navigate(route) else ZNavigator.navigateWithArguments(route, arguments) }
        compose.waitForIdle()
    }

    fun route(): String? = ZNavigator.currentEntry?.destination?.route?.substringBefore('?')

    fun saveScreen(name: String) {
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /** The app's stores are JVM-wide objects that outlive a test: each test starts as a fresh install. */
    @Before fun freshInstall() {
        appContext = ApplicationProvider.getApplicationContext()   // the app caches its first context
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()   // and FileProvider its first test's dirs
        GlobalDialogController.dismiss()
        // A request still open when the last test ended never answers (its looper is gone): drop it.
        RetrofitUtil.callMap.values.forEach { it.cancel() }
        RetrofitUtil.callMap.clear()
        (Interfaces.getUserProvider() as UserInfoImpl).checkGuide = false   // so is a guide status check cut off with it
        ReflectionHelpers.setStaticField(DeviceReporter::class.java, "token", null)   // and a device report: no token, none in flight
        ReflectionHelpers.getStaticField<AtomicBoolean>(DeviceReporter::class.java, "reporting").set(false)
        Interfaces.getUserProvider().clearLoginRequired()   // the login-required flag lives in memory too
        SharedPrefUtils.clearAll()
        SharedPrefUtils.commit()
        Interfaces.getUserProvider().getUserInfo(isUpdate = true)
    }

    /** No test ends with a request of the app in flight or its reply unhandled: a late reply would run in the next test. */
    @After fun close() {
        val calls = ReflectionHelpers.getStaticField<Lazy<OkHttpClient>>(RetrofitManager::class.java, "httpClientLazy")
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {   // a reply may start another request: quiet three times running
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            val dispatcher = calls.takeIf { it.isInitialized() }?.value?.dispatcher
            quiet = if (dispatcher == null || dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0) quiet + 1 else 0
            Thread.sleep(20)
        }
        scenario?.close()
    }
}
