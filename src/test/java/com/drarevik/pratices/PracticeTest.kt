package com.drarevik.pratices

import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.closeFirstBadge
import com.tortetra.shengma.signInWithKid
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.ui.practice.chinese.ChinesePracticeViewModel
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString
import com.tortetra.common.util.getString2
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.base.model.practice.PracticeResultInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.navigation.ZNavigator
import com.drarevik.pratices.ui.report.PracticeReportViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onLast
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.math.MathPracticeViewModel
import com.tortetra.base.ui.localweb.CommonLocalWebViewModel
import com.tortetra.base.views.webview.JsCallAndroid
import com.tortetra.base.views.webview.WebViewViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.drarevik.pratices.ui.record.PracticeRecordViewModel
import com.drarevik.pratices.utils.PausableCancellableTimer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/** The practice part: question fetch → preview → subject pages → report, mistakes and records. */
class PracticeTest : AppTest() {
    /** Waits for [condition], letting the main looper's clock run (delays, timers). */
    private fun advanceUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition()
    }

    private fun kid(): String { signInWithKid(); return Interfaces.getUserProvider().getCurrentChild()!!.kidId }

    private fun startPractice(category: CategoryType, type: PracticeType = PracticeType.DAILY, plan: (String) -> String? = { null }): PracticeParams {
        val kid = kid()
        val params = PracticeParams(category.value, kid, type, "练习", plan(kid))
        compose.runOnUiThread { Interfaces.getPracticeProvider().startPractice(params, MainScope()) }
        advanceUntil { route() == "practice_preview_page" }
        return params
    }

    /** Signs in with a kid and goes where the kid wizard goes: home. */
    private fun home() {
        launch()
        signInWithKid()
        // the kid wizard leaves its page once its last reply lands: a page opened before would be the one closed
        advanceUntil { ZNavigator.backStackEntries.none { it.destination.route!!.startsWith("child_info_check_page") } }
        open("home")
    }

    /** Taps the shown node of [text] (the pager also keeps its neighbours, off screen at no size), not merged into its button. */
    private fun tapShown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[shown(text)].performClick()
    private fun shown(text: String): Int {
        var at = -1
        advanceUntil { at = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes()
            .indexOfFirst { it.boundsInRoot.width > 0f }; at >= 0 }
        return at
    }

    /**
     * A daily Chinese practice as a kid runs it: the home card's start, the daily guide, the preview's start, the pinyin
     * choices (the first 103 wrong) and next buttons, the paper-and-pen hint that opens each dictation (131), the
     * dictation's next once its audio has played, the photo hint, checking by hand, the report's finish.
     */
    @Test fun dailyChineseRunsFromTheHomeCard() {
        home()
        advanceUntil { compose.onAllNodesWithText("语文每日练习", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val row = compose.onNodeWithText("语文每日练习", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val starts = compose.onAllNodesWithText(getString2(R.string.G1), useUnmergedTree = true)
        saveScreen("home-daily")
        starts[starts.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }].performClick()
        tapShown(getString2(com.tortetra.navigation.R.string.Z1))   // the daily guide shown the first time
        advanceUntil { route() == "practice_preview_page" }
        saveScreen("practice_preview_page")
        tapShown(getString2(R.string.G1))
        advanceUntil { route() == "practice_chinese_page" }
        val vm = pageModel<ChinesePracticeViewModel>()
        val questions = vm.questionList.toList()
        assertEquals(setOf(103, 131), questions.map { it.ptype }.toSet())
        val wrong = questions.first { it.ptype == QuestionType.CN_PICK_PINYIN_103.value }
        questions.forEachIndexed { i, q ->
            advanceUntil { vm.currentIndex.intValue == i && !vm.pageTransitioning.value && !vm.countDownLottieVisible.value && vm.started.value && vm.backEnabled.value }
            if (q.ptype == QuestionType.CN_PICK_PINYIN_103.value) {
                shown(q.target!!)   // the character grid
                val answer = q.answers!!.first()
                tapShown(q.options!!.first { (it.content == answer) != (q === wrong) }.text!!)
                tapShown(if (i < questions.lastIndex) "下一题" else "完成")
            } else {
                if (vm.showPracticeHint.value) { saveScreen("practice_chinese_page-gate"); tapShown(getString2(R.string.W9)) }
                advanceUntil { vm.answerReady.value }
                saveScreen("practice_chinese_page-131-$i")
                tapShown(getString2(if (i < questions.lastIndex) R.string.next_question else R.string.finish))
            }
        }
        advanceUntil { vm.finishing.value }
        saveScreen("practice_chinese_page-photo-hint")
        val label = compose.onNodeWithText(getString2(R.string.take_photo_hint_count, questions.count { it.ptype == 131 }))
            .fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(Offset(centerX, label.bottom + 40.dp.toPx())) }
        advanceUntil { route() == "practice_photo_page" }
        compose.onNodeWithContentDescription("Take photo").performClick()
        tapShown(getString(R.string.photo_check_cancel))
        advanceUntil { route() == "practice_report_page" }
        saveScreen("practice_report_page-chinese")
        tapShown(getString2(R.string.report_finish))
        tapShown(getString2(Res.R.string.report_manual_submit_confirm))   // no character marked wrong by hand
        val session = server.store.sessions[vm.params.sessionId]!!
        advanceUntil { session.submitted != null }
        assertEquals(questions.associate { it.pid to if (it === wrong) 2 else 1 }, session.results)
        closeFirstBadge()
        advanceUntil { route() == "local_webView_Page" }   // the wrong pinyin gives the reply a memory task: its tips page
        val web = pageModel<CommonLocalWebViewModel>()
        advanceUntil { web.signInfo != null && web.webData.isNotEmpty() }
        (shadowOf(pageModel<WebViewViewModel>().webView).getJavascriptInterface("shengMaJsBridge") as JsCallAndroid).closeWebview()
        fun settledOn(page: String) = route() == page && ZNavigator.currentEntry!!.lifecycle.currentState == Lifecycle.State.RESUMED
        advanceUntil { settledOn("practice_continue_sign_page") }   // the day's first streak
        tapShown(getString2(R.string.continue_sign_button))
        // home's feed reloaded: the practised Chinese card moves down and offers its memory task, no card the photo check
        advanceUntil { settledOn("home") && !RetrofitUtil.callMap.containsKey("api/app/v1/page/index2") }
        mapOf("数学" to R.string.G1, "英语" to R.string.G1, "语文" to R.string.L8).forEach { (subject, button) ->
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("英语每日练习"))).performScrollToNode(hasText("${subject}每日练习"))
            val card = compose.onNodeWithText("${subject}每日练习", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
            fun inCard(label: Int) = compose.onAllNodesWithText(getString2(label), useUnmergedTree = true).fetchSemanticsNodes()
                .any { it.boundsInRoot.center.y in card.top..card.bottom }
            assertTrue(subject, inCard(button) && !inCard(R.string.u8))
        }
        saveScreen("home-daily-practised")
    }

    /** The preview's start button opens the subject's practice page with the fetched questions. */
    private fun practise(category: CategoryType, page: String) {
        launch()
        startPractice(category)
        compose.onNodeWithText("G1").performClick()
        advanceUntil { route() == page }
        saveScreen(page)
    }


    /** The current page's view model, once the page has made it. */
    private inline fun <reified T : ViewModel> pageModel(): T {
        var vm: T? = null
        advanceUntil { vm = runCatching { ViewModelProvider(ZNavigator.currentEntry!!)[T::class.java] }.getOrNull(); vm != null }
        return vm!!
    }
    /** Taps the key labelled [label]: the last node of that text (keyboards come after the question), not merged into its keyboard. */
    private fun tap(label: String) = compose.onAllNodesWithText(label, useUnmergedTree = true).onLast().performClick()
    private fun type(text: String) = text.forEach { tap("$it") }

    /**
     * English on its page, the first two right and the others wrong: a choice (302) is tapped, a word (310) typed on the
     * custom keyboard. The report submits by itself and opens the memory tips page; its close shows the day's first streak.
     */
    @Test fun englishPracticeIsAnsweredOnItsPage() {
        launch()
        val params = startPractice(CategoryType.ENGLISH)
        compose.onNodeWithText("G1").performClick()
        advanceUntil { route() == "practice_eng_page" }
        val vm = pageModel<EnglishPracticeViewModel>()
        val questions = vm.questionList.toList()
        assertEquals(listOf(302, 310), questions.map { it.ptype }.distinct())
        questions.forEachIndexed { i, q ->
            advanceUntil { vm.started.value && vm.currentIndex.intValue == i && vm.backEnabled.value }
            val word = q.answers!!.first()
            if (q.ptype == 302) compose.onNodeWithText(if (i < 2) word else q.options!!.first { it.text != word }.text!!).performClick()
            else type(if (i < 2) word else word.dropLast(1) + "z")
            if (i == 1) saveScreen("practice_eng_page-typed")
            tap(vm.buttonLabel.value)
        }
        advanceUntil { route() == "practice_report_page" && server.store.sessions[params.sessionId]!!.submitted != null }   // by itself
        closeFirstBadge()
        showsText(getString2(Res.R.string.report_error_practice))
        compose.onNodeWithText(getString2(Res.R.string.report_error_practice)).performClick()
        advanceUntil { route() == "local_webView_Page" }
        val session = server.store.sessions[params.sessionId]!!
        assertEquals(questions.mapIndexed { i, q -> q.pid to if (i < 2) 1 else 2 }.toMap(), session.results)
        assertEquals(questions[1].answers!!.first(), session.answers[questions[1].pid])
        val web = pageModel<CommonLocalWebViewModel>()
        advanceUntil { web.signInfo != null }
        // the memory tips page is a hidden resource: its close is called on the bridge it calls
        (shadowOf(pageModel<WebViewViewModel>().webView).getJavascriptInterface("shengMaJsBridge") as JsCallAndroid).closeWebview()
        advanceUntil { route() == "practice_continue_sign_page" }
    }

    /** A choice card on the English page sinks onto its ledge while pressed and rises again once the finger lifts. */
    @Test fun englishChoiceCardRisesWhenReleased() {
        launch()
        startPractice(CategoryType.ENGLISH)
        compose.onNodeWithText("G1").performClick()
        advanceUntil { route() == "practice_eng_page" }
        val vm = pageModel<EnglishPracticeViewModel>()
        val q = vm.questionList.first()
        assertEquals(302, q.ptype)
        advanceUntil { vm.started.value && vm.currentIndex.intValue == 0 && vm.backEnabled.value }
        val card = compose.onNodeWithText(q.options!!.first().text!!, useUnmergedTree = true)
        val top = card.fetchSemanticsNode().boundsInRoot.top
        card.performTouchInput { down(center) }
        compose.waitForIdle()
        assertTrue(card.fetchSemanticsNode().boundsInRoot.top > top)
        card.performTouchInput { up() }
        compose.waitForIdle()
        assertEquals(top, card.fetchSemanticsNode().boundsInRoot.top)
    }

    /** Maths on its page's keys, the first right and the others wrong: the report submits by itself, the wrong ones become mistakes. */
    @Test fun mathsPracticeIsAnsweredOnItsPage() {
        launch()
        val params = startPractice(CategoryType.MATH)
        compose.onNodeWithText("G1").performClick()
        advanceUntil { route() == "practice_math_page" }
        val vm = pageModel<MathPracticeViewModel>()
        val questions = vm.getQuestionList().toList()
        questions.forEachIndexed { i, q ->
            advanceUntil { vm.started.value && !vm.startAnimationVisible.value && vm.currentIndex.intValue == i }
            type(if (i == 0) q.answers!!.first() else "0")
            if (i == 0) saveScreen("practice_math_page")
            compose.onNodeWithText(if (i == questions.lastIndex) "完成" else "提交").performClick()
        }
        advanceUntil { server.store.sessions[params.sessionId]!!.submitted != null }
        val session = server.store.sessions[params.sessionId]!!
        assertEquals(questions.mapIndexed { i, q -> q.pid to if (i == 0) 1 else 2 }.toMap(), session.results)
        assertEquals(questions.size - 1, server.store.mistakes.values.count { it.kidId == session.kidId })
        saveScreen("practice_report_page")
    }

    /** Answers every question of the session right and opens its report. */
    private fun reportAllRight(params: PracticeParams) {
        val questions = Interfaces.getPracticeProvider().getQuestions(params.sessionId!!)!!
        questions.forEach { it.userAnswers = it.answers; it.answerState().value = AnswerState.RIGHT }
        open("practice_report_page", mapOf("questions" to questions,
            "resultInfo" to PracticeResultInfo(questions, params.categoryId, 60_000L, params.childId, params.sessionId!!, params.planId)))
    }

    /** Finishing a Chinese report submits it and, on the first practice of the day, shows the sign-in streak. */
    @Test fun chineseReportFinishShowsTheStreak() {
        launch()
        val params = startPractice(CategoryType.CHINESE)
        reportAllRight(params)
        compose.onNodeWithText(getString2(R.string.report_finish)).performClick()
        advanceUntil { route() == "practice_continue_sign_page" }
        assertEquals(1, server.store.streak(params.childId))
        saveScreen("practice_continue_sign_page")
    }

    /** A failed submit shows the resubmit dialog and leaves the report free to submit again. */
    @Test fun failedSubmitOffersToSubmitAgain() {
        launch()
        val params = startPractice(CategoryType.CHINESE)
        val session = server.store.sessions.remove(params.sessionId!!)!!   // the stand-in refuses an unknown session
        reportAllRight(params)
        compose.onNodeWithText(getString2(R.string.report_finish)).performClick()
        advanceUntil { compose.onAllNodesWithText(getString2(R.string.report_resubmit)).fetchSemanticsNodes().isNotEmpty() }
        saveScreen("practice_report_page_submit_failed")
        server.store.sessions[session.id] = session
        compose.onNodeWithText(getString2(R.string.report_resubmit)).performClick()
        advanceUntil { route() == "practice_continue_sign_page" }
        assertNotNull(server.store.sessions[session.id]!!.submitted)
    }

    /** The session that completes a plan holds the report's success path behind the plan-completed dialog until it is closed. */
    @Test fun completingAPlanShowsItsDialogFirst() {
        launch()
        val params = startPractice(CategoryType.MATH, PracticeType.REVIEW_PLAN) { kid ->
            val reply = RetrofitUtil.apiService().post("api/app/v2/plan/create", mapOf("kidId" to kid, "subject" to 2, "unitIdList" to listOf("1")))
                .execute().body()!!.string()
            Regex("\"data\":\"(\\w+)\"").find(reply)!!.groupValues[1]
        }
        reportAllRight(params)                                 // a maths report submits by itself
        advanceUntil { compose.onAllNodesWithText(getString2(R.string.report_retry_confirm)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, server.store.plans[params.planId]!!.status)   // done
        saveScreen("practice_report_page_plan_completed")
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)[PracticeReportViewModel::class.java]
        assertFalse(vm.submitted.value)
        compose.onNodeWithText(getString2(R.string.report_retry_confirm)).performClick()
        advanceUntil { vm.signInfo != null }                   // the success path ran: submitted, sign-in info asked for
        assertTrue(vm.submitted.value)
    }

    /** The practice timer tells its observers of each time-up: run to the end, started again, run to the end again. */
    @Test fun timerReportsEveryTimeUp() {
        val scope = MainScope()
        val timer = PausableCancellableTimer(2_000L, 1_000L, scope)
        val timeUps = mutableListOf<Long>()
        scope.launch { timer.timeUpState.collect { if (it == 0L) timeUps += it } }
        timer.start()
        advanceUntil { timeUps.size == 1 }
        timer.start()
        advanceUntil { timeUps.size == 2 }
        scope.cancel()
    }

    /** The home card's streak opens the record calendar on this month and the last, today marked and practised; the
     *  previous-month arrow pages back and adds the month before; the rates are the stand-in's sums of the submitted practice. */
    @Test fun recordCalendarShowsTheMonthsAndRates() {
        launch()
        val session = submittedMathsPractice()
        compose.runOnUiThread { ZNavigator.navigateToHome() }
        advanceUntil { route() == "home" }
        advanceUntil { compose.onAllNodesWithText(getString2(Res.R.string.F9), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(getString2(Res.R.string.F9), useUnmergedTree = true).performClick()
        advanceUntil { route() == "practice_record_page" }
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)[PracticeRecordViewModel::class.java]
        val month = DateTimeFormatter.ofPattern("yyyy年M月")
        val now = YearMonth.now()
        advanceUntil { vm.months.all { it.isDataLoaded } && vm.continueDays.intValue == 1 }
        assertEquals(listOf(now.minusMonths(1), now).map { it.format(month) }, vm.months.map { it.monthStr })
        val today = vm.months[1].days.single { it.isToday }
        assertEquals(java.time.LocalDate.now().toString(), today.date)
        assertEquals(listOf(today), vm.months.flatMap { it.days }.filter { it.isSign().value })   // the practised day
        assertEquals(session.results.values.count { it == 1 } * 100 / session.results.size, vm.mathCorrectRate.intValue)
        compose.onNodeWithText(now.format(month)).assertExists()
        saveScreen("practice_record_page")
        val title = compose.onNodeWithText(now.format(month), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodes(hasClickAction())
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.right <= title.left && it.boundsInRoot.center.y in title.top..title.bottom }]
            .performClick()
        advanceUntil { vm.months.size == 3 && vm.monthTitle.value == now.minusMonths(1).format(month) }
        assertEquals(now.minusMonths(2).format(month), vm.months[0].monthStr)
        compose.onNodeWithText(getString2(Res.R.string.record_back_to_current_month)).assertExists()
    }
}
