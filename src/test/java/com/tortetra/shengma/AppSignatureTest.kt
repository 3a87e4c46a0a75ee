/*
 * Checks, under this test package's signature, that the app's signature check blocks startup:
 * App.attachBaseContext throws a SecurityException, and MainActivity.jumpToHome finishes the
 * activity instead of opening home.
 */
package com.tortetra.shengma

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.InvocationTargetException

/** The signature check stays in force: an untrusted signature stops the app and the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class AppSignatureTest {
    @Test fun appRefusesToAttach() {
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection with
        // access switched on.
        val attach = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
        val e = assertThrows(InvocationTargetException::class.java) {
            attach.invoke(App(), ApplicationProvider.getApplicationContext<Context>())
        }
        // Reflection wraps whatever the method throws in InvocationTargetException, so the real
        // exception is read from targetException.
        assertTrue(e.targetException is SecurityException)
    }

    @Test fun mainActivityFinishesInsteadOfOpeningHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.jumpToHome(false)
        assertTrue(activity.isFinishing)
    }
}
