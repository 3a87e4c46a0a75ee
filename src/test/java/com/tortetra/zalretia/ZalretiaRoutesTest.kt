package com.tortetra.zalretia

import androidx.compose.ui.test.onAllNodesWithText
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.signInWithKid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The shared practice views through the practice part's routes, against the stub server (plan create is in ParentTest). */
class ZalretiaRoutesTest : AppTest() {
    private fun kidId(): String {
        signInWithKid(grade = 2)
        open("home") // where the wizard goes once the kid is added
        return Interfaces.getUserProvider().getCurrentChild()!!.kidId
    }

    /** Opens [route], lets its requests reach the stub server and answer, and checks no network-error view shows. */
    private fun shows(route: String, args: Map<String, Any?>) {
        open(route, args)
        repeat(20) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50); compose.waitForIdle() }
        assertEquals(route, route())
        saveScreen(route)
        assertTrue("$route shows its network error", compose.onAllNodesWithText("share_ui_net", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun errorNotebookHighRateAndErrorPractice() {
        launch()
        val kid = kidId()
        shows("practice_err_book_page", mapOf("categoryType" to CategoryType.CHINESE, "kidId" to kid))
        shows("practice_err_book_high_rate_and_weak_page", mapOf("categoryType" to CategoryType.MATH, "kidId" to kid, "textbookId" to ""))
        shows("practice_err_practice_page", mapOf("categoryType" to CategoryType.CHINESE, "kidId" to kid, "date" to "2026-12-16"))
    }

    @Test fun practiceRecordList() {
        launch()
        shows("practice_record_list_page", mapOf("kidId" to kidId(), "date" to "2026-12-16"))
    }
}
