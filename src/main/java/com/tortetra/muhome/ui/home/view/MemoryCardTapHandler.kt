/*
 * Watches every gesture on a pager card on the Initial pointer pass without consuming it, and
 * waits for the first pointer to lift. It then decides whether the press was a tap on the settled
 * current card. A tap must travel less than 20dp and last under 500 ms, and it must come at least
 * 500 ms after the last accepted tap in the shared lastItemClickTime. An accepted tap navigates by
 * the item's type or wordType. Shared state links the cards: childClickInProgress vetoes a tap and
 * is cleared after every gesture, and lastItemClickTime debounces taps across all cards given the
 * same state object.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.practiceType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.muhome.ui.home.model.HomeCardItemBean
import com.tortetra.navigation.ZNavigator

/**
 * 处理卡片在 Initial 阶段的单击事件。
 * 不 consume 事件，允许子节点（按钮、图标）继续独立处理点击。
 */
private class MemoryCardTapHandler(
    val childClickInProgress: MutableState<Boolean>,
    val index: Int,
    val currentRealIndex: Int,
    val pagerState: PagerState,
    val lastItemClickTime: MutableLongState,
    val item: HomeCardItemBean,
    val displayItems: SnapshotStateList<HomeCardItemBean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture restarts this block for the next gesture after each one ends, including
        // the early returns below.
        awaitEachGesture {
            try {
                // requireUnconsumed = false still accepts a down that another node has already
                // consumed, and the Initial pass sees it before child nodes handle it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val pointerId = down.id
                val downPosition = down.position
                val downUptime = down.uptimeMillis
                // Both values are replaced by the release position and time before the loop exits,
                // so the checks below always measure from press to release.
                var lastPosition = downPosition
                var lastUptime = downUptime
                // Wait for this pointer to be released, ignoring consumption
                while (true) {
                    // Events are only read, never consumed, so buttons and icons inside the card
                    // still get the same events on later passes.
                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                    // If the tracked pointer is missing from an event, the gesture is dropped with
                    // no navigation, though the finally block still runs.
                    val change = event.changes.find { it.id == pointerId } ?: return@awaitEachGesture
                    // A release is a pressed-to-unpressed change on the first pointer only; moves
                    // and other pointers just keep the loop waiting.
                    if (change.previousPressed && !change.pressed) {
                        lastPosition = change.position
                        lastUptime = change.uptimeMillis
                        break
                    }
                }

                // The flag is checked only after release, so it vetoes the tap if it is true at
                // that moment, however the gesture went.
                if (childClickInProgress.value) {
                    Logger.error("---", "Tap rejected - child click in progress")
                    return@awaitEachGesture
                }
                // This is the straight-line offset from press to release, not the path length, so
                // a drag that ends near its start still counts as a tap.
                val moveDelta = lastPosition - downPosition
                // toPx uses the current density; for example, at density 3.0 the slop is 60 px.
                val slop = 20.dp.toPx()
                val elapsed = lastUptime - downUptime
                // Both limits are strict: a 19dp, 499 ms press passes, while one lasting exactly
                // 500 ms is ignored without a log.
                if (moveDelta.getDistance() < slop && elapsed < 500L) {
                    Logger.error("---", "Box tapped - index:${index}, currentRealIndex:${currentRealIndex}, offset:${pagerState.currentPageOffsetFraction}")
                    // The card must be the pager's current page and sit within 5% of a page of
                    // rest; for example, an offset of 0.03 passes and -0.06 is rejected.
                    if (currentRealIndex == index && kotlin.math.abs(pagerState.currentPageOffsetFraction) < 0.05f) {
                        // 防止重复点击
                        val timeSinceLastClick = lastUptime - lastItemClickTime.longValue
                        // Zero means no tap has been accepted yet. Otherwise, with a last tap at
                        // 10000 ms, a release at 10300 ms (300 ms later) is rejected and one at
                        // 10600 ms is accepted.
                        if (lastItemClickTime.longValue != 0L && timeSinceLastClick < 500L) {
                            Logger.error("---", "Tap rejected - repeated item click")
                            return@awaitEachGesture
                        }
                        // The time is stored before the item type is checked, so even an item
                        // matching no branch starts the 500 ms lockout.
                        lastItemClickTime.longValue = lastUptime

                        // Branch order matters: an item whose type is jump_banner opens the web
                        // page even if its wordType is also set.
                        when {
                            item.type == "jump_banner" -> {
                                // Opens the local web view with the item's jumpUrl in the Report
                                // top-bar style.
                                ZNavigator.navigateWithArguments(
                                    "local_webView_Page",
                                    mapOf(
                                        "params" to LocalWebPageParams(
                                            title = "邀请得会员",
                                            topBarStyle = LocalWebTopBarStyle.Report,
                                            url = item.jumpUrl,
                                            showStatusBar = true,
                                        ),
                                    ),
                                )
                            }
                            // Chinese word cards open the hanzi writing web page, keyed by the
                            // item's tempSessionId.
                            item.wordType == "chinese" -> {
                                ZNavigator.navigateWithArguments(
                                    "local_webView_Page",
                                    mapOf(
                                        "webContentType" to LocalWebContentType.WebTypeHanZiWrite,
                                        "params" to LocalWebPageParams(
                                            sessionId = item.tempSessionId,
                                            title = Res.R.string.hanzi_write_title.getString2(),
                                        ),
                                    ),
                                )
                            }
                            item.wordType == "english" -> {
                                // The global practice type is set before navigating, so it already
                                // holds VIEW_ERROR_WORDS when the practice page is shown.
                                practiceType.value = PracticeType.VIEW_ERROR_WORDS
                                ZNavigator.navigateWithArguments(
                                    "practice_eng_page",
                                    buildMap {
                                        // The tapped item's word is passed as initPid, together
                                        // with the current kid id and grade read from the user
                                        // provider at tap time.
                                        put(
                                            "params",
                                            PracticeParams(
                                                categoryId = CategoryType.ENGLISH.value,
                                                childId = Interfaces.userProvider.currentKidId.value,
                                                grade = Interfaces.userProvider.gradeState().value,
                                                practiceType = PracticeType.VIEW_ERROR_WORDS,
                                                initPid = item.word,
                                                isViewErrorWords = true,
                                                title = "单词卡片",
                                            ),
                                        )
                                        // Builds one read-card question for every English item
                                        // currently in displayItems, in display order, not just
                                        // the tapped one. A null word becomes an empty string in
                                        // each field, and every question starts in the RIGHT
                                        // answer state.
                                        val questions = displayItems
                                            .filter { it.wordType == "english" }
                                            .map { word ->
                                                QuestionBean(
                                                    null,
                                                    word.word ?: "",
                                                    word.word ?: "",
                                                    QuestionType.ENG_READ_CARD_301.value,
                                                    word.word ?: "",
                                                    "",
                                                    word.word ?: "",
                                                    word.speechUrl,
                                                    "",
                                                    word.explain,
                                                    word.image,
                                                    listOf(word.word ?: ""),
                                                    emptyList(),
                                                    null,
                                                    null,
                                                    0L,
                                                    false,
                                                    "",
                                                    emptyList(),
                                                    word.word ?: "",
                                                    word.ipa,
                                                    "",
                                                    "",
                                                    null,
                                                    word.sentence,
                                                    word.sentenceCn,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    word.word ?: "",
                                                    word.explain,
                                                    word.word ?: "",
                                                    word.pinyin,
                                                    word.explain,
                                                    emptyList(),
                                                    3,
                                                    "",
                                                    emptyList(),
                                                    "",
                                                    false,
                                                    null,
                                                    0L,
                                                    StatisticsBean(
                                                        qid = word.word?:"",
                                                        pid = word.word?:"",
                                                    ),
                                                    mutableStateOf(value = AnswerState.RIGHT),
                                                    emptyList(),
                                                )
                                            }
                                        // The question list goes into the same argument map as
                                        // params, under the key questions.
                                        put("questions", questions)
                                    },
                                )
                            }
                            else -> Unit
                        }
                    } else {
                        // Taps on a neighbouring card or on a pager still in motion are only
                        // logged.
                        Logger.error("---", "Tap rejected - not current page or pager scrolling")
                    }
                }
            } finally {
                // Runs on every exit, including early returns and cancellation, so a child's
                // in-progress flag never carries over into the next gesture.
                childClickInProgress.value = false
            }
        }
    }
}
