/*
 * Robolectric tests of how the Chinese and English practices mark answers, run through AppTest.
 * The photo tests share dictationToCheck, which signs in, starts a daily Chinese practice on the
 * test server and opens the photo page over its questions. They then feed bitmaps drawn by page
 * into the page's PhotoRecogViewmodel and compare the questions' answer states with the results
 * the server session receives. The model tests build bare questions with question, run each
 * view-model call on the UI thread through onUi and read the answer state the call leaves on the
 * question. advanceUntil lets the main looper's clock run while polling, so delays and replies
 * land between checks.
 */
package com.drarevik.pratices

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.tortetra.common.util.getString2
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onChildren
import androidx.compose.runtime.mutableStateOf
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.AnswerStateCollector
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.ViewModelProvider
import com.drarevik.pratices.ui.photorecg.PhotoRecogViewmodel
import com.drarevik.pratices.ui.practice.chinese.ChinesePracticeViewModel
import com.drarevik.pratices.ui.practice.english.Eng313ResultPieceType
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.utils.MatchStatus
import com.drarevik.pratices.utils.PinYinUtil
import com.drarevik.pratices.utils.matchDictationAnswers
import com.drarevik.pratices.views.camera.CapturedPhoto
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.AnswerState.RIGHT
import com.tortetra.common.projectbase.model.AnswerState.UNANSWERED
import com.tortetra.common.projectbase.model.AnswerState.WRONG
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PoetrySentence
import com.tortetra.common.projectbase.model.PoetryWords
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.signInWithKid
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Answers checked on the device: the photo check of a dictation and its matching rules. */
class PracticeCheckingTest : AppTest() {
    /**
     * Each poll idles the main looper for 100 ms of its clock, so timers and queued replies run
     * between checks; if the condition is still false after 20 000 ms, waitUntil throws and the
     * test fails.
     */
    private fun advanceUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition()
    }

    /** A page of handwriting stand-in: one word a line, in the font the device draws with. */
    private fun page(lines: List<String>) = Bitmap.createBitmap(900, 140 * lines.size + 40, Bitmap.Config.ARGB_8888).also { bmp ->
        val canvas = Canvas(bmp).apply { drawColor(Color.WHITE) }
        // A letter spacing of 0.4 em leaves a gap between the drawn characters. Text size 72 fits
        // inside the 140 px given to each line.
        val paint = Paint().apply { color = Color.BLACK; textSize = 72f; isAntiAlias = true; letterSpacing = 0.4f }
        // Baselines fall at 120 + 140·i, so two lines sit at 120 and 260 on a bitmap 320 px high
        // (140·2 + 40).
        lines.forEachIndexed { i, text -> canvas.drawText(text, 40f, 120f + 140f * i, paint) }
    }

    /** A daily Chinese practice fetched, and its dictation handed to the photo page as the dictation page does. */
    private fun dictationToCheck(): Pair<PracticeParams, List<QuestionBean>> {
        launch()
        signInWithKid()
        // the kid wizard leaves its page once its last reply lands: a page opened before would be the one closed
        advanceUntil { ZNavigator.backStackEntries.none { it.destination.route!!.startsWith("child_info_check_page") } }
        open("home")
        // The params start with no session id; startPractice fills it in, which is why
        // params.sessionId!! is read only after the preview page shows.
        val params = PracticeParams(CategoryType.CHINESE.value, Interfaces.getUserProvider().getCurrentChild()!!.kidId, PracticeType.DAILY, "练习")
        compose.runOnUiThread { Interfaces.getPracticeProvider().startPractice(params, MainScope()) }
        advanceUntil { route() == "practice_preview_page" }
        // The provider hands back the question objects the practice pages use, so states set on
        // them later are the ones the report reads.
        val questions = Interfaces.getPracticeProvider().getQuestions(params.sessionId!!)!!
        open("practice_photo_page", mapOf("questions" to questions,
            "resultInfo" to PracticeResultInfo(questions, params.categoryId, 60_000L, params.childId, params.sessionId!!)))
        // Only the listen-and-write (131) questions come back, in served order. The params come
        // back too, so callers can find their session in server.store.
        return params to questions.filter { it.ptype == QuestionType.CN_LISTEN_WRITE_131.value }
    }

    /** A recognised photo opens the report with each written character marked; the report submits the marks. */
    @Test fun photoCheckMarksEachWrittenCharacter() {
        val (params, dictations) = dictationToCheck()
        val dictation = dictations.take(2)
        // The destructuring needs at least two dictation questions and throws otherwise.
        val (right, wrong) = dictation.map { it.answers!!.first() }
        // the second word is written with its last character swapped for the first character of the first word
        val written = listOf(right, wrong.dropLast(1) + right.first())
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)[PhotoRecogViewmodel::class.java]
        val photo = page(written)
        // The same bitmap serves as both images of the captured photo.
        compose.runOnUiThread { vm.setCurrentPhoto(CapturedPhoto(photo, photo)) }
        compose.waitForIdle()
        saveScreen("practice_photo_page")
        compose.onNodeWithText(getString(R.string.photo_take_recognize)).performClick()
        advanceUntil { route() == "practice_report_page" }
        saveScreen("practice_report_page-photo-checked")
        assertEquals(AnswerState.RIGHT, dictation[0].answerState().value)
        assertEquals(AnswerState.WRONG, dictation[1].answerState().value)
        val marks = dictation[1].userAnswerWords!!
        assertEquals(written[1], marks.joinToString("") { it.content })
        // Every mark is right except the last; for a two-character word the expected list is
        // [RIGHT, WRONG].
        assertEquals(List(wrong.length) { if (it < wrong.length - 1) AnswerState.RIGHT else AnswerState.WRONG }, marks.map { it.answerState().value })
        marks.forEach { assertNotNull(it.picture) }
        compose.onNodeWithText(getString2(R.string.report_finish)).performClick()
        advanceUntil { server.store.sessions[params.sessionId]!!.submitted != null }
        val session = server.store.sessions[params.sessionId]!!
        // The server records 1 for a right answer and 2 for a wrong one, in dictation order.
        assertEquals(listOf(1, 2), dictation.map { session.results[it.pid] })
        // The recognised characters of the miswritten word reach the server one string per
        // character.
        assertEquals(written[1].map { "$it" }, session.ocrChars[dictation[1].pid])
    }

    /** No camera here: the shutter falls back to the check by hand, and the report submits the characters tapped as wrong. */
    @Test fun withoutACameraTheDictationIsMarkedByHand() {
        val (params, dictation) = dictationToCheck()
        // The shutter is found by its content description, not by a resource string.
        compose.onNodeWithContentDescription("Take photo").performClick()
        compose.onNodeWithText(getString(R.string.photo_check_cancel)).performClick()
        advanceUntil { route() == "practice_report_page" }
        // Takes the first character of the first dictation's first answer; it is the label the
        // test taps near.
        val first = dictation[0].answers!!.first().first().toString()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(first))
        val label = compose.onAllNodesWithText(first).onFirst().fetchSemanticsNode().boundsInRoot
        // The tap lands 24 dp above the top of the first label showing that character, and the
        // assertions below expect it to mark the first dictation wrong.
        compose.onRoot().performTouchInput { click(Offset(label.center.x, label.top - 24.dp.toPx())) }
        saveScreen("practice_report_page-by-hand")
        compose.onNodeWithText(getString2(R.string.report_finish)).performClick()
        advanceUntil { server.store.sessions[params.sessionId]!!.submitted != null }
        val session = server.store.sessions[params.sessionId]!!
        // Only the first dictation is reported as 2 (wrong); every other one is reported as 1.
        assertEquals(dictation.map { if (it === dictation[0]) 2 else 1 }, dictation.map { session.results[it.pid] })
        // The dictation marked by hand is submitted with the answer "0".
        assertEquals("0", session.answers[dictation[0].pid])
    }

    /** A photo kept in the strip opens from its thumbnail: the second tapped shows the preview on its page. */
    @Test fun aTakenPhotoOpensFromItsThumbnail() {
        dictationToCheck()
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)[PhotoRecogViewmodel::class.java]
        compose.runOnUiThread {
            // Each photo is set and then committed, so the strip holds two thumbnails in this
            // order.
            listOf("高兴", "国家").forEach { val photo = page(listOf(it)); vm.setCurrentPhoto(CapturedPhoto(photo, photo)); vm.commitCurrentPreview() }
        }
        compose.waitForIdle()
        // Index 1 is the second child of the scrollable strip, the second thumbnail.
        compose.onNode(hasScrollAction()).onChildren()[1].performClick()
        compose.waitForIdle()
        saveScreen("practice_photo_page-preview")
        // The preview counter reads 2/2 when the second of two photos is open.
        compose.onNodeWithText("2/2").assertExists()
    }

    /** The pinyin alignment finds each word in the recognised run, even a miswritten one, and tells which are right. */
    @Test fun dictationMatchingAlignsWordsByPinyin() {
        // Pinyin is built character by character and joined with spaces, the shape the matcher
        // receives for both answers and written text.
        fun pinyin(text: String) = text.map { PinYinUtil.toPinyin("$it") }.joinToString(" ")
        val words = listOf("高兴", "花朵", "国家", "老师")
        val questions = words.mapIndexed { i, w -> QuestionBean(pid = "$i", qid = "$i", speechUrl = null, answer = w, customPinYin = pinyin(w)) }
        val written = "高兴花多国家"
        // The written run holds 花多, which has the same pinyin as 花朵 but other characters, and
        // holds no 老师 at all.
        val results = matchDictationAnswers(questions, written, pinyin(written))
        assertEquals(listOf(MatchStatus.CORRECT, MatchStatus.INCORRECT, MatchStatus.CORRECT, MatchStatus.NOT_FOUND), results.map { it.matchStatus })
        // Only the three words found have a match text to check; the fourth is NOT_FOUND.
        assertEquals(listOf("高兴", "花多", "国家"), results.take(3).map { it.matchText })
    }

    /**
     * Runs block on the UI thread and hands back its result; result!! makes a block that returns
     * null fail the test.
     */
    private fun <T> onUi(block: () -> T): T { var result: T? = null; compose.runOnUiThread { result = block() }; return result!! }
    /**
     * Ids come from the type's name, so two questions of one type share pid and qid.
     */
    private fun question(ptype: QuestionType, answers: List<String>, target: String = "", blocks: List<PoetrySentence> = emptyList()) =
        QuestionBean(pid = "p$ptype", qid = "q$ptype", ptype = ptype.value, speechUrl = null, answer = answers.firstOrNull(),
            answers = answers, target = target, blocks = blocks)
    /** The Chinese page's model over [q] alone, past its count-down: [q] is the question shown. */
    private fun chinese(q: QuestionBean) =
        ChinesePracticeViewModel(listOf(q), PracticeParams(CategoryType.CHINESE.value, "kid", PracticeType.DAILY, "练习")).apply { handleTime() }

    /** Chinese answers: a picked pinyin against the first answer, a recited poem slot by slot, a traced stroke by the page's result. */
    @Test fun chineseAnswersAreCheckedOnTheDevice() {
        fun pick(answer: String) = question(QuestionType.CN_PICK_PINYIN_103, listOf("hǎo")).also { q ->
            onUi { chinese(q).apply { saveCurrentAnswer(answer); saveCurrentDraftAnswer() } }
        }.answerState().value
        // An empty pick stays UNANSWERED, "hǎo" matches the first answer, and "hào" differs only
        // in tone and is WRONG.
        assertEquals(listOf(UNANSWERED, RIGHT, WRONG), listOf("", "hǎo", "hào").map(::pick))

        // The poem has three slots over two sentences: 床 and 光, then 月, filled in that order by
        // slot index.
        val poem = listOf(PoetrySentence(parts = listOf(PoetryWords(answers = listOf("床")), PoetryWords(answers = listOf("光")))),
            PoetrySentence(parts = listOf(PoetryWords(answers = listOf("月")))))
        fun recite(slots: List<String>) = question(QuestionType.CN_POETRY_WRITE_122, emptyList(), blocks = poem).also { q ->
            onUi { chinese(q).apply { slots.forEachIndexed { i, s -> saveCurrentAnswer(s, i) }; saveCurrentDraftAnswer() } }
        }.answerState().value
        // Two empty slots leave it UNANSWERED, the three slots in order are RIGHT, and swapping 光
        // and 月 is WRONG.
        assertEquals(listOf(UNANSWERED, RIGHT, WRONG), listOf(listOf("", ""), listOf("床", "光", "月"), listOf("床", "月", "光")).map(::recite))

        val stroke = question(QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141, emptyList(), target = "永")
        // One view model serves all four results, so each call acts on the state the previous one
        // left.
        val vm = onUi { chinese(stroke) }
        // A correct stroke result for the target character returns true and sets RIGHT.
        assertTrue(onUi { vm.getWebviewResult(0, stroke.qid, """{"char":"永","type":"stroke","isCorrect":true,"userDrawnStrokeIndices":[0,1]}""") })
        assertEquals(RIGHT, stroke.answerState().value)
        // A radical result returns false, and so does a result for another character; neither
        // changes the RIGHT already set.
        assertFalse(onUi { vm.getWebviewResult(0, stroke.qid, """{"char":"永","type":"radical","isCorrect":false}""") })
        assertFalse(onUi { vm.getWebviewResult(0, stroke.qid, """{"char":"水","type":"stroke","isCorrect":false}""") })
        assertEquals(RIGHT, stroke.answerState().value)
        // A stroke result for the target that is not correct returns true and turns the state to
        // WRONG.
        assertTrue(onUi { vm.getWebviewResult(0, stroke.qid, """{"char":"永","type":"stroke","isCorrect":false}""") })
        assertEquals(WRONG, stroke.answerState().value)
    }

    /** English answers: lists element by element and in order, a typed word exactly, a blank one unanswered. */
    @Test fun englishAnswersAreCheckedOnTheDevice() {
        // The model starts with no questions; each question is passed to onAnswer directly.
        val vm = onUi { EnglishPracticeViewModel(emptyList(), PracticeParams(CategoryType.ENGLISH.value, "kid", PracticeType.DAILY, "练习")) }
        fun answer(answers: List<String>, given: Any) = question(QuestionType.ENG_CN2ENG_302, answers).also { onUi { vm.onAnswer(given, it) } }.answerState().value
        // A list answer must match element by element and in order: the same elements reversed are
        // WRONG.
        assertEquals(listOf(RIGHT, WRONG), listOf(listOf("a", "b"), listOf("b", "a")).map { answer(listOf("a", "b"), it) })
        // A blank typed answer counts as UNANSWERED, not WRONG.
        assertEquals(listOf(RIGHT, UNANSWERED, WRONG), listOf("cat", " ", "cap").map { answer(listOf("cat"), it) })
    }

    /** A fill answer collected as it is typed is right when it is the question's answer, not its id. */
    @Test fun englishFillAnswerIsCheckedAgainstTheAnswer() {
        val q = question(QuestionType.ENG_CLOZE_312, listOf("cat"))
        // Emits one typed value into a collector over q and returns the flag it sets.
        fun collect(given: String) = mutableStateOf(false).also { runBlocking { AnswerStateCollector(it, q).emit(given) } }.value
        // Giving the question's own qid as the answer is not accepted; only "cat" sets the flag.
        assertEquals(listOf(true, false, false), listOf("cat", "cap", q.qid).map(::collect))
    }

    /** English as served: a 313's result marks its target word inside quotes, a 310 with no answers is skipped, not a crash. */
    @Test fun englishResultMarksTheTargetAndSkipsASpellingWithoutAnswers() {
        val vm = onUi { EnglishPracticeViewModel(emptyList(), PracticeParams(CategoryType.ENGLISH.value, "kid", PracticeType.DAILY, "练习")) }
        val cloze = QuestionBean(pid = "p313", qid = "q313", ptype = QuestionType.ENG_CLOZE_STUDY_313.value, speechUrl = null, answer = "is",
            answers = listOf("is"), content = "He |____| \"happy\".", questionTarget = "happy")
        val target = onUi { vm.buildEng313ResultPieces(cloze) }.single { it.type == Eng313ResultPieceType.TARGET }
        // The target piece keeps the opening quote before it and the closing quote and full stop
        // after it.
        assertEquals(listOf("\"", "happy", "\"."), listOf(target.aheadStr, target.text, target.afterStr))
        // A 310 question with an empty answers list is reported as not answerable.
        assertFalse(onUi { vm.isAnswerable(question(QuestionType.ENG_SPELL_KEYBOARD_FREE_310, emptyList())) })
    }
}
