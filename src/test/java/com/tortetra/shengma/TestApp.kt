package com.tortetra.shengma

import android.content.Context
import android.content.ContextWrapper
import com.tortetra.common.projectbase.BaseApplication
import com.tortetra.network.constant.NetWorkConstant
import stubs.server.StubServer

/**
 * Test-only Application. Robolectric's package carries no trusted signing certificate, so `App` refuses to
 * start here (AppSignatureTest shows it). This one starts what `App` starts after its check — the MMKV
 * stand-in, the modules and the providers — through `App`'s own code, against the stubs/ server.
 */
class TestApp : BaseApplication() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // the app's own provider object works on this test's application context
        ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }.set(app, base)
    }

    override fun onCreate() {
        // Retrofit hands callbacks to the main thread, as the app expects, only when it sees Android's VM
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform", true, javaClass.classLoader)
        System.setProperty("java.vm.name", vmName)
        server // started before the network layer reads its base URL
        super.onCreate()
    }

    /** Robolectric keeps statics across tests: the modules (routers, providers, EventBus) start once. */
    override fun initModules() {
        if (!modulesStarted) {
            modulesStarted = true
            app.initModules()
        }
    }

    override fun onAppStart() {
        app.onAppStart()
        // Bugly, started above, has no server here and ends the JVM on a background thread's exception (a call left
        // over from the previous test may meet this test's fresh install): print it, as the JVM does, and go on.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: ${e.stackTraceToString()}") }
    }

    companion object {
        val app = App()
        private var modulesStarted = false
        val server: StubServer by lazy {
            // the device report's key, shared by the app and the stand-in: a fresh random one per run
            val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
            System.setProperty(NetWorkConstant.DEVICE_REPORT_KEY_PROPERTY, java.util.Base64.getEncoder().encodeToString(key))
            StubServer().also { System.setProperty(NetWorkConstant.BASE_URL_PROPERTY, "http://127.0.0.1:${it.start(0)}/") }
        }
    }
}
