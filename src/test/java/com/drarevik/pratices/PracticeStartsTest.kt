/*
 * Robolectric tests that start practices from the tool pages and check which session the test
 * server opened, plus the maths worksheet print and the tracing sandbox. home signs in, waits for
 * the kid wizard to close and lands on home. practiseAllWrong then submits a daily Chinese
 * practice with every answer wrong, so the weak-point and today's-mistake pages have mistakes to
 * offer. openedSession waits for the preview page and takes the newest session in server.store,
 * asserting its kind, while openMistakesOf lists the pids the tests expect. The Config annotation
 * puts RecordingPrintManager in place of PrintManager, so the print test reads the jobs it
 * records.
 */
package com.drarevik.pratices

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.getString
import com.tortetra.common.util.getString2
import com.tortetra.muhome.ui.home.view.openChinesePracticeUnit
import com.tortetra.navigation.ZNavigator
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.closeFirstBadge
import com.tortetra.shengma.signInWithKid
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The practices started from the tools (unit, weak points, today's mistakes), the maths worksheet print and the tracing sandbox. */
@Config(shadows = [PracticeStartsTest.RecordingPrintManager::class])
class PracticeStartsTest : AppTest() {
    /** This machine has no print service: the job handed to PrintManager is kept for the test. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        /**
         * Records the job name and adapter and returns null: no PrintJob is created.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { jobs += name to adapter; return null }
        /**
         * The list lives in the companion and is shared by every test, so the print test clears it
         * before it prints.
         */
        companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }
    }

    /**
     * Each poll idles the main looper for 100 ms of its clock; waitUntil throws after 15 000 ms.
     */
    private fun advanceUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition()
    }

    /** Signs in with a kid and goes where the kid wizard goes: home. */
    private fun home(): String {
        launch()
        signInWithKid()
        // the kid wizard leaves its page once its last reply lands: a page opened before would be the one closed
        advanceUntil { ZNavigator.backStackEntries.none { it.destination.route!!.startsWith("child_info_check_page") } }
        open("home")
        return Interfaces.getUserProvider().getCurrentChild()!!.kidId
    }

    /** The practice the app opened last: its session on the stand-in after the preview shows. */
    private fun openedSession(kind: String) = run {
        // The session just opened is taken to be the last value in server.store.sessions.
        advanceUntil { route() == "practice_preview_page" }
        server.store.sessions.values.last().also { assertEquals(kind, it.kind) }
    }

    /** A daily Chinese practice answered all wrong and finished on the report: today's mistakes. */
    private fun practiseAllWrong(kidId: String) {
        val params = PracticeParams(CategoryType.CHINESE.value, kidId, PracticeType.DAILY, "练习")
        compose.runOnUiThread { Interfaces.getPracticeProvider().startPractice(params, MainScope()) }
        advanceUntil { route() == "practice_preview_page" }
        val questions = Interfaces.getPracticeProvider().getQuestions(params.sessionId!!)!!
        // Every question gets the answer "x" and the state WRONG, so the report submits each one
        // as a mistake.
        questions.forEach { it.userAnswers = listOf("x"); it.answerState().value = AnswerState.WRONG }
        open("practice_report_page", mapOf("questions" to questions,
            "resultInfo" to PracticeResultInfo(questions, params.categoryId, 60_000L, params.childId, params.sessionId!!)))
        compose.onNodeWithText(getString2(R.string.report_finish)).performClick()
        advanceUntil { server.store.sessions[params.sessionId]!!.submitted != null }
        // The first badge is closed before leaving the report.
        closeFirstBadge()
        open("home")
    }

    /** A Chinese unit test of the second unit's lesson (a lesson id "unit-lesson"), phrases only (the word setting's x5 row). */
    @Test fun unitPracticeFetchesTheChosenUnitFromTheTools() {
        home()
        compose.runOnUiThread { openChinesePracticeUnit() }
        // Waits for both the route and the unit label; the label is matched with its trailing
        // space, as a substring.
        advanceUntil { route() == "practice_unit_page" && compose.onAllNodesWithText("第二单元 ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        saveScreen("practice_unit_page")
        compose.onNodeWithText("x5").performClick()
        compose.onNodeWithText("第二单元 ", substring = true).performClick()
        compose.onNodeWithText(getString2(R.string.V9)).performClick()
        val session = openedSession("unit")
        // Maps each served question back to its store item by pid; single throws when no item or
        // more than one item matches.
        val served = session.questions.map { q -> server.store.items.single { it.pid == q["pid"] } }
        assertEquals(1, session.subject)
        // Subject 1 is asserted, and every served item must belong to unit 2 and be of kind
        // "words".
        assertTrue(served.isNotEmpty() && served.all { it.unitId == 2 && it.kind == "words" })
    }

    @Test fun weakPointPracticeFetchesTheChosenGroup() {
        val kidId = home()
        practiseAllWrong(kidId)
        open("practice_weak_point_page", mapOf("kidId" to kidId, "categoryType" to CategoryType.CHINESE))
        // The title of group 1, the first group listed.
        val group = getString(Res.R.string.group_title_format, 1)
        advanceUntil { compose.onAllNodesWithText(group).fetchSemanticsNodes().isNotEmpty() }
        saveScreen("practice_weak_point_page")
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(getString(Res.R.string.start_practice)).performClick()
        val session = openedSession("weak")
        // The session holds the first five open mistakes, in the order openMistakesOf gives them.
        assertEquals(server.store.openMistakesOf(kidId).take(5), session.questions.map { it["pid"] })
    }

    @Test fun todaysMistakesArePractisedAgain() {
        val kidId = home()
        practiseAllWrong(kidId)
        open("practice_today_err_book_page")
        advanceUntil { compose.onAllNodesWithText(getString2(Res.R.string.start_practice)).fetchSemanticsNodes().isNotEmpty() }
        saveScreen("practice_today_err_book_page")
        compose.onNodeWithText(getString2(Res.R.string.start_practice)).performClick()
        val session = openedSession("today")
        // Compared as sets, so the order of the questions does not matter here.
        assertEquals(server.store.openMistakesOf(kidId).toSet(), session.questions.map { it["pid"] }.toSet())
    }

    @Test fun mathsWorksheetIsPrinted() {
        home()
        RecordingPrintManager.jobs.clear()
        open("practice_print_page", mapOf("categoryId" to CategoryType.MATH.value))
        saveScreen("practice_print_page")
        compose.onNodeWithText("打印").performClick()
        advanceUntil { RecordingPrintManager.jobs.isNotEmpty() }
        // The single job recorded must carry the name "PracticePrint".
        assertEquals("PracticePrint", RecordingPrintManager.jobs.single().first)
    }

    @Test fun sandboxTracesTheStrokeDrawn() {
        launch()
        open("practice_test_page")
        // Samples the pixel at mid-width, 45 % down, the same row the swipe below crosses.
        fun inkAcross() = compose.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height * 45 / 100) }
        // Before the swipe the sampled pixel must not be black.
        assertNotEquals(Color.BLACK, inkAcross())
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.45f), Offset(width * 0.8f, height * 0.45f)) }
        compose.waitForIdle()
        saveScreen("practice_test_page")
        assertEquals(Color.BLACK, inkAcross())
    }

    /**
     * Open mistakes of the kid, most dates first; sortedByDescending is stable, so ties keep the
     * store's order.
     */
    private fun stubs.server.Store.openMistakesOf(kidId: String) =
        mistakes.values.filter { it.kidId == kidId && !it.fixed }.sortedByDescending { it.dates.size }.map { it.item.pid }
}
