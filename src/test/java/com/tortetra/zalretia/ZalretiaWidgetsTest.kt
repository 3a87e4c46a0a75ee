package com.tortetra.zalretia

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.ui.practice.math.toItemConfig
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.shengma.AppTest
import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.base.widgets.SwipeRefresh
import com.tortetra.ui.widget.SwipeRefresh as NotebookSwipeRefresh
import com.tortetra.zalretia.components.VerticalDivisionEngine
import com.tortetra.zalretia.components.syncVerticalDivisionRealtime
import com.tortetra.zalretia.shareui.chinese.CnPinYinPracticeView10x
import com.tortetra.zalretia.shareui.chinese.poetryremember.CnPoetryRememberWidget122
import com.tortetra.zalretia.shareui.chinese.poetryremember.PoetrySentence
import com.tortetra.zalretia.shareui.chinese.poetryremember.PoetryWords
import com.tortetra.zalretia.shareui.math.MathPracticeItemView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/** The answer rules of the Chinese widgets the practice pages host (called as ChinesePracticePageKt calls them), and the
 *  paging and pull rules of the shared list the record and notebook pages show. */
class ZalretiaWidgetsTest : AppTest() {
    private val log = mutableListOf<String>()

    private var shown: ActivityController<ComponentActivity>? = null

    private fun show(content: @Composable () -> Unit) {
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup().apply { get().setContent { content() } }
        compose.waitForIdle()
    }

    /** Poetry recall (122): a pick fills the selected blank and moves to the next empty one; with a wrong blank,
     *  Next marks it (picked→answer) and advances only later; all right advances at once. */
    @Test fun poetryRecallPicksBlanksAndMarksWrongOnes() {
        val poem = listOf(PoetrySentence(0, listOf(PoetryWords(0, listOf("床", "窗"), "床"), PoetryWords(1, listOf("前", "钱"), "前")), "，"))
        show {
            CnPoetryRememberWidget122(Modifier, "静夜思", "李白", poem, FontFamily.Default, null, true,
                { i, w -> log += "answer $i $w" }, { log += "click" }, { log += "next" })
        }
        compose.onNodeWithText("窗").performClick()
        compose.onNodeWithText("前").performClick()
        assertEquals(listOf("answer 0 窗", "answer 1 前"), log)
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("下一题").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("窗→床").assertExists()
        assertEquals("click", log.last())
        compose.mainClock.advanceTimeBy(3_100)
        assertEquals("next", log.last())
    }

    /** Pinyin choice (10x): a right pick lets Next advance at once; a wrong one reveals the answer and waits 3 s. */
    @Test fun pinyinChoiceAdvancesAtOnceOnlyWhenRight() {
        val options = listOf(ChooseItemBean(0, "ma1", "mā", isAnswer = true), ChooseItemBean(0, "ma2", "má"))
        show {
            CnPinYinPracticeView10x(Modifier, "妈", options, FontFamily.Default, false, { log += "pick $it" }, { log += "click" }, { log += "next" })
        }
        compose.onNodeWithText("mā").performClick()
        compose.onNodeWithText("完成").performClick()
        assertEquals(listOf("pick ma1", "click", "next"), log)

        log.clear()
        show {
            CnPinYinPracticeView10x(Modifier, "麻", options, FontFamily.Default, true, { log += "pick $it" }, { log += "click" }, { log += "next" })
        }
        compose.onNodeWithText("má").performClick()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("下一题").performClick()
        assertEquals(listOf("pick ma2", "click"), log)
        compose.mainClock.advanceTimeBy(3_100)
        assertEquals("next", log.last())
    }

    /** Pinyin choice (10x) given the next question's options at the same place: a tap picks the new option, not the one
     *  it replaced (the previous pick's text no longer blocks it). */
    @Test fun pinyinChoicePicksTheOptionsThatReplacedTheOldOnes() {
        val options = mutableStateOf(listOf(ChooseItemBean(0, "ma1", "mā", isAnswer = true), ChooseItemBean(0, "ma2", "má")))
        show { CnPinYinPracticeView10x(Modifier, "妈", options.value, FontFamily.Default, true, { log += "pick $it" }, {}, {}) }
        compose.onNodeWithText("mā").performClick()
        compose.runOnUiThread { options.value = listOf(ChooseItemBean(0, "ba1", "bā", isAnswer = true), ChooseItemBean(0, "ba2", "bá")) }
        compose.waitForIdle()
        Thread.sleep(900)   // past the options' 800 ms tap guard (wall clock)
        compose.onNodeWithText("bā").performClick()
        assertEquals(listOf("pick ma1", "pick ba1"), log)
    }

    /** A choice item (45 dp) shows its base layer (#E5E5E5) in the ledge under its 40 dp face, centred over it. */
    @Test @Config(qualifiers = "xxhdpi") fun choiceItemShowsItsBaseLayerUnderItsFace() {
        show { CnPinYinPracticeView10x(Modifier, "妈", listOf(ChooseItemBean(0, "ma1", "mā")), FontFamily.Default, true, {}, {}, {}) }
        val text = compose.onNodeWithText("mā").fetchSemanticsNode().boundsInRoot
        val dp = compose.onRoot().fetchSemanticsNode().layoutInfo.density.density
        val ledge = text.center.y + 21.25f * dp   // the face ends 20 dp below its centre, the item 22.5 dp
        val pixel = compose.onRoot().captureToImage().asAndroidBitmap().getPixel(text.center.x.toInt(), ledge.toInt())
        assertEquals(Integer.toHexString(0xFFE5E5E5.toInt()), Integer.toHexString(pixel))
    }

    /** A short list with more to come (every row among the last five, composed in one frame) asks for the next page once. */
    @Test fun swipeRefreshAsksForTheNextPageOnce() {
        val loading = mutableStateOf(false)
        show {
            SwipeRefresh(refreshing = false, loading = loading.value, hasMore = true, onRefresh = {},
                onLoad = { log += "load"; loading.value = true }, data = listOf("a", "b", "c")) { _, item -> Text(item) }
        }
        assertEquals(listOf("load"), log)
    }

    /** The notebook pages' list asks for the next page once as well, under the same short list. */
    @Test fun notebookListAsksForTheNextPageOnce() {
        val loading = mutableStateOf(false)
        show {
            NotebookSwipeRefresh(refreshing = false, loading = loading.value, canLoadMore = true, onRefresh = {},
                onLoad = { log += "load"; loading.value = true }, list = listOf("a", "b", "c")) { _, item -> Text(item) }
        }
        assertEquals(listOf("load"), log)
    }

    /** A finger drawn down in small steps over a list at rest mid-way scrolls it back up and starts no refresh. */
    @Test fun swipeRefreshPullsOnlyAtTheTopOfTheList() {
        val list = LazyListState(firstVisibleItemIndex = 20)
        show {
            SwipeRefresh(Modifier.fillMaxSize(), containerModifier = Modifier.fillMaxSize(), state = list, refreshing = false, loading = false, hasMore = false,
                onRefresh = { log += "refresh" }, onLoad = {}, data = (1..50).map { "row $it" }) { _, item -> Text(item, Modifier.height(40.dp)) }
        }
        compose.onRoot().performTouchInput { down(center); repeat(60) { moveBy(Offset(0f, 5f)) }; up() }
        compose.waitForIdle()
        assertEquals(emptyList<String>(), log)
        assertTrue(list.firstVisibleItemIndex < 20)
    }

    /** The list starts scrolling (the page scrolls it) while a pull is under way: the pull goes on, and its release
     *  refreshes and puts the list back at the top. */
    @Test fun swipeRefreshPullOutlastsAScrollOfTheList() {
        val list = LazyListState()
        var scope: CoroutineScope? = null
        show {
            scope = rememberCoroutineScope()
            SwipeRefresh(Modifier.fillMaxSize(), containerModifier = Modifier.fillMaxSize(), state = list, refreshing = false, loading = false, hasMore = false,
                onRefresh = { log += "refresh" }, onLoad = {}, data = (1..50).map { "row $it" }) { _, item -> Text(item, Modifier.height(40.dp)) }
        }
        compose.onRoot().performTouchInput { down(center); repeat(20) { moveBy(Offset(0f, 5f)) } }
        val scrolled = CompletableDeferred<Unit>()
        compose.runOnUiThread { scope!!.launch { list.scroll { scrolled.await() } } }
        compose.waitForIdle()
        scrolled.complete(Unit)
        compose.onRoot().performTouchInput { repeat(40) { moveBy(Offset(0f, 5f)) }; up() }
        compose.waitForIdle()
        assertEquals(listOf("refresh"), log)
        assertEquals(0f, compose.onNodeWithText("row 1").fetchSemanticsNode().boundsInRoot.top)
    }

    /** Vertical division with a remainder (100 ÷ 17 = 5 r 15): every cell typed right, in order, is reported right. */
    @Test fun divisionRemainderTypedInOrderIsRight() {
        val engine = VerticalDivisionEngine("100", "17", calculateDecimal = false)
        engine.allInputCells.toList().forEach { engine.handleHiddenInput(it.correctValue) }
        syncVerticalDivisionRealtime(true, engine, null, { q, r, ok -> log += "$q r $r $ok" }, mutableStateOf(""), mutableStateOf(""))
        assertEquals(listOf("5 r 15 true"), log)
    }

    /** A maths question with a decimal in its text (as MathPracticePage shows it) keeps the number whole. */
    @Test fun mathQuestionKeepsDecimalWhole() {
        val q = QuestionBean(pid = "p", qid = "q", speechUrl = null, content = "一支笔2.5元，两支|____|元。", answer = "5", answers = listOf("5"))
        show { MathPracticeItemView(config = q.toItemConfig(isLastQuestion = true), onNextQuestion = {}, onSubmitAnswer = {},
            onInputValueChange = { _, _ -> }, onShowSkipDialog = { _, _ -> }) }
        compose.onNodeWithText("2.5").assertExists()
    }
}
