package com.tortetra.zalretia

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.drarevik.pratices.runUntil
import com.drarevik.pratices.payFor
import com.drarevik.pratices.rows
import com.drarevik.pratices.showsText
import com.drarevik.pratices.submittedMathsPractice
import com.drarevik.pratices.R
import com.tortetra.base.model.CategoryType
import com.tortetra.common.util.getString2
import com.tortetra.shengma.AppTest
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_err_book_practice_again
import zalretia.shareui.generated.resources.share_ui_err_book_practice_detail
import zalretia.shareui.generated.resources.share_ui_err_book_weak_err_title
import zalretia.shareui.generated.resources.share_ui_high_rate_err_and_weak_action
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_weak
import java.time.LocalDate

/** The shared practice views through the practice part's routes, on a maths practice the app submitted (plan create is in ParentTest). */
class ZalretiaRoutesTest : AppTest() {
    /** Taps the [index]th text of [res] (the placeholder strings of two buttons read alike: the upper one is 0). */
    private fun click(res: StringResource, index: Int = 0) =
        compose.onAllNodesWithText(runBlocking { getString(res) })[index].performClick()
    private fun gone(text: String) = runUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Picks [date] in the date picker dialog the [index]th field showing [field] opens. */
    private fun pick(field: String, date: LocalDate, index: Int = 0) {
        compose.onAllNodesWithText(field)[index].performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    /** The record list shows the practice, its detail every question; a past date range picked in the picker empties the list. */
    @Test fun practiceRecordListDetailAndDateRange() {
        launch()
        val practised = submittedMathsPractice()
        open("practice_record_list_page", mapOf("kidId" to practised.kidId))
        showsText("每日练习"); showsText("1/4")
        saveScreen("practice_record_list_page")
        compose.onNodeWithText("每日练习").performClick()
        runUntil { route() == "practice_record_detail_page" }
        practised.rows(null).forEach { showsText(it) }
        saveScreen("practice_record_detail_page")

        open("practice_record_list_page", mapOf("kidId" to practised.kidId))
        showsText("每日练习")
        val today = LocalDate.now()
        pick("开始日期", today.minusDays(2)); pick("结束日期", today.minusDays(1))
        compose.onNodeWithText("确定").performClick()
        gone("每日练习")
    }

    /** The error notebook lists today's mistakes; its buttons open the day's records and the error practice, which lists the
     *  mistakes of the date range picked and starts on them. */
    @Test fun errorNotebookListsTheMistakesAndStartsTheErrorPractice() {
        launch()
        val practised = submittedMathsPractice()
        val notebook = mapOf("categoryType" to CategoryType.MATH, "kidId" to practised.kidId)
        open("practice_err_book_page", notebook)
        showsText(practised.rows().first())                       // the first wrong answer (lists show what fits the screen)
        saveScreen("practice_err_book_page")
        click(Res.string.share_ui_err_book_practice_detail)
        runUntil { route() == "practice_record_list_page" }
        showsText("每日练习")

        open("practice_err_book_page", notebook)
        showsText(practised.rows().first())
        click(Res.string.share_ui_err_book_practice_again, 1)
        runUntil { route() == "practice_err_practice_page" }
        showsText(practised.rows().first())
        saveScreen("practice_err_practice_page")
        val today = LocalDate.now()
        pick(today.toString(), today.minusDays(1), 1)         // an end before the start moves the start back with it
        val noData = runBlocking { getString(Res.string.share_ui_no_data) }
        runUntil { compose.onAllNodesWithText(noData).fetchSemanticsNodes().isNotEmpty() }   // no mistakes yesterday
        pick(today.minusDays(1).toString(), today, 1)         // yesterday to today
        showsText(practised.rows().first())
        compose.onNodeWithText("开始练习").performClick()
        runUntil { route() == "practice_preview_page" }
        val session = server.store.sessions.values.last()
        assertEquals("mistake", session.kind)
        assertEquals(practised.rows().toSet(), session.rows(null).toSet())
    }

    /** The notebook's bottom button sends a kid without VIP to the pay page, a VIP kid to the frequent mistakes: the wrong answers,
     *  their knowledge points, on the weak tab the items still wrong, and its own bottom button plans for them. */
    @Test fun errorNotebookOpensFrequentMistakesForVip() {
        launch()
        val practised = submittedMathsPractice()
        val notebook = mapOf("categoryType" to CategoryType.MATH, "kidId" to practised.kidId)
        open("practice_err_book_page", notebook)
        click(Res.string.share_ui_err_book_weak_err_title)
        runUntil { route() == "pay_page" }
        payFor(practised.kidId)
        open("practice_err_book_page", notebook)
        click(Res.string.share_ui_err_book_weak_err_title)
        runUntil { route() == "practice_err_book_high_rate_and_weak_page" }
        showsText(practised.rows().first())
        showsText(practised.questions[1]["kpCode"] as String)  // the knowledge point most often wrong
        saveScreen("practice_err_book_high_rate_and_weak_page")
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first() as ComponentActivity
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }   // back closes the first visit's tip over the page
        runUntil { compose.onAllNodesWithText(getString2(R.string.tip_confirm)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(runBlocking { getString(Res_2.string.share_ui_weak) }).performClick()
        runUntil { compose.onAllNodesWithText(practised.rows().first().substringBefore(" =")).fetchSemanticsNodes().isNotEmpty() }
        saveScreen("practice_err_book_high_rate_and_weak_page-weak")
        click(Res.string.share_ui_high_rate_err_and_weak_action, 1)   // the bottom button (the title's placeholder reads alike)
        runUntil { route() == "parent_err_book_plan_create_page" }
    }
}
