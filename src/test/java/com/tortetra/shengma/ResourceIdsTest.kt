package com.tortetra.shengma

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ids baked into Res/R.java must name the resource of the same type and name in the built apk. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourceIdsTest {
    @Test fun everyResRIdResolvesToItsName() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in Res.R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals("${type.simpleName}.${field.name}", "${type.simpleName}/${field.name}",
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id))
            }
        }
    }
}
