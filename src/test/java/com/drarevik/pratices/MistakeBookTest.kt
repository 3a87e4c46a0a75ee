package com.drarevik.pratices

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.extension.appContext
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.closeFirstBadge
import com.tortetra.shengma.await
import com.tortetra.shengma.signInWithKid
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.Session
import java.util.concurrent.TimeUnit

/** Waits for [condition], letting the main looper's clock run (delays, timers, replies). */
fun AppTest.runUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition()
}

fun AppTest.showsText(text: String) = runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in with a kid and submits a daily maths practice through its report page: the first answer right, the others "0". */
fun AppTest.submittedMathsPractice(): Session {
    signInWithKid()
    val params = PracticeParams(CategoryType.MATH.value, Interfaces.getUserProvider().getCurrentChild()!!.kidId, PracticeType.DAILY, "练习")
    compose.runOnUiThread { Interfaces.getPracticeProvider().startPractice(params, MainScope()) }
    runUntil { route() == "practice_preview_page" }
    val questions = Interfaces.getPracticeProvider().getQuestions(params.sessionId!!)!!
    questions.forEachIndexed { i, q ->
        q.userAnswers = listOf(if (i == 0) q.answers!!.first() else "0")
        q.answerState().value = if (i == 0) AnswerState.RIGHT else AnswerState.WRONG
    }
    open("practice_report_page", mapOf("questions" to questions,
        "resultInfo" to PracticeResultInfo(questions, params.categoryId, 60_000L, params.childId, params.sessionId!!)))
    runUntil { server.store.sessions[params.sessionId]!!.submitted != null }
    closeFirstBadge()
    return server.store.sessions[params.sessionId]!!
}

/** The maths rows as the mistake views show them, e.g. "235+148 = 383", in question order: of those answered [status] (2 wrong, null all). */
fun Session.rows(status: Int? = 2) = questions.filter { status == null || results[it["pid"]] == status }.map { "${it["displayText"]} = ${it["answer"]}" }

/** Orders a month for [kid]; the test, not the stand-in, marks it paid. */
fun AppTest.payFor(kid: String) {
    val order = RetrofitUtil.apiService().post("api/app/v1/pay/create", mapOf("goodsId" to "1-1", "kidId" to kid, "payType" to 1)).execute().body()!!.string()
    server.store.markOrderPaid(Regex("\"orderId\":\"(\\w+)\"").find(order)!!.groupValues[1])
    val refresh = MainScope().launch { Interfaces.userProvider.refreshUserInfo() }
    await { refresh.isCompleted }
}

/** The practice part's mistake-book routes: the mistake collection and the mistake practice set-up it leads to. */
class MistakeBookTest : AppTest() {
    @Test fun mistakeCollectionListsTheMistakesAndItsPracticeStartsOnThem() {
        launch()
        val practised = submittedMathsPractice()
        val kid = practised.kidId
        open("practice_err_book_detail_page", mapOf("categoryType" to CategoryType.MATH, "kidId" to kid))
        showsText(practised.questions[1]["kpCode"] as String)    // the knowledge point of a wrong answer
        saveScreen("practice_err_book_detail_page")
        payFor(kid)                                           // the practice button is behind runIfVip
        compose.onNodeWithText(getString2(R.string.err_book_weak_practice)).performClick()
        runUntil { route() == "practice_err_book_weak_page" }
        showsText(getString2(R.string.start_practice))
        saveScreen("practice_err_book_weak_page")
        compose.onNodeWithText(getString2(R.string.start_practice)).performClick()
        runUntil { route() == "practice_preview_page" }
        val session = server.store.sessions.values.last()
        assertEquals("mistake", session.kind)
        assertEquals(practised.rows().toSet(), session.rows(null).toSet())
    }

    @Test fun todaysMistakesLeaveTheErrorViewOnRetry() {
        launch()
        signInWithKid()
        val kidId = Interfaces.userProvider.kidIdState.value
        val kid = synchronized(server.store) { server.store.kids.remove(kidId)!! }   // the server refuses the first loads
        open("practice_today_err_book_page")
        showsText(getString2(Res.R.string.net_error_tip))
        synchronized(server.store) { server.store.kids[kidId] = kid }
        val network = appContext.getSystemService(ConnectivityManager::class.java)!!   // retry asks for a network that reaches the internet
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        compose.onNodeWithText(getString2(Res.R.string.retry)).performClick()
        runUntil { compose.onAllNodesWithText(getString2(Res.R.string.net_error_tip)).fetchSemanticsNodes().isEmpty() }
    }
}
