/*
 * Runs a poem recitation exercise where each word of every sentence is a blank filled by tapping
 * one of that word's options. All state (the inputs, the selected blank, the wrong-answer display
 * and the finishing lock) is remembered per sentences value, so a new poem starts clean. Blanks
 * are indexed across the flattened word list, and the sentence rows, the option grid and the
 * button all use that one index space. Once the button is pressed, every click is locked until a
 * new poem arrives.
 */
package com.tortetra.zalretia.shareui.chinese.poetryremember

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Poetry recitation (type 122): every word of the poem is a blank filled by picking one of its
 * options. Blanks are numbered across all sentences; each pick reports (blank index, word). The
 * button reports onNextClick, then onNext at once when every blank is right, or after 3 s, with the
 * wrong blanks marked, otherwise.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CnPoetryRememberWidget122(
    modifier: Modifier = Modifier,
    title: String,
    author: String,
    sentences: List<PoetrySentence>,
    fontFamily: FontFamily,
    hanZiFontFamily: FontFamily? = null,
    hasNext: Boolean = true,
    onAnswer: (index: Int, content: String) -> Unit,
    onNextClick: () -> Unit,
    onNext: () -> Unit,
) {
    // Flattening gives each word a global index equal to its blank index, e.g. sentences of 5 and
    // 7 words give indexes 0..4 and 5..11.
    val words = remember(sentences) { sentences.flatMap { it.words } }
    // One empty string per word; an empty string means the blank is unfilled.
    val inputs = remember(sentences) { mutableStateListOf<String>().apply { repeat(words.size) { add("") } } }
    val selected = remember(sentences) { mutableIntStateOf(0) }
    val showWrong = remember(sentences) { mutableStateOf(false) }
    // Set only by the button and never cleared here, so after pressing the screen stays locked
    // until the sentences change.
    val finishing = remember(sentences) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val poemFont = hanZiFontFamily ?: fontFamily

    Column(
        modifier = modifier
            .padding(start = 25.dp, end = 25.dp, top = 20.dp)
            .navigationBarsPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = title, fontSize = 22.sp, fontFamily = poemFont, color = Color(0xFF333333))
            if (author.isNotBlank()) {
                Text(
                    text = author,
                    fontSize = 14.sp,
                    fontFamily = fontFamily,
                    color = Color(0xFF666666),
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp)
                )
            }
            // A running counter gives each sentence the global index of its first word.
            var flatIndex = 0
            sentences.forEach { sentence ->
                // Taken outside FlowRow: its content recomposes on its own and must not count on.
                val firstIndex = flatIndex
                // After this line the counter points past the sentence, e.g. 0 then 5 for a first
                // sentence of 5 words.
                flatIndex += sentence.words.size
                FlowRow(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.Center
                ) {
                    sentence.words.forEachIndexed { i, word ->
                        val index = firstIndex + i
                        // Blanks are marked only after a wrong submit; an unfilled blank differs
                        // from its answer, so it is marked too and shows "→answer".
                        val wrong = showWrong.value && inputs[index] != word.answer
                        Box(
                            modifier = Modifier
                                .widthIn(min = 40.dp)
                                .height(44.dp)
                                .border(
                                    width = if (selected.intValue == index) 2.dp else 1.dp,
                                    color = when {
                                        // Red outranks the selection colour, so a wrong blank
                                        // stays red even when selected.
                                        wrong -> Color(0xFFFF5A5A)
                                        selected.intValue == index -> Color(0xFF7B6CFF)
                                        else -> Color(0xFFE0E4ED)
                                    },
                                    shape = RoundedCornerShape(6.dp)
                                )
                                .clickable(enabled = !finishing.value) { selected.intValue = index }
                                .padding(horizontal = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (wrong) "${inputs[index]}→${word.answer}" else inputs[index],
                                fontSize = 24.sp,
                                fontFamily = poemFont,
                                color = if (wrong) Color(0xFFFF5A5A) else Color(0xFF111111)
                            )
                        }
                    }
                    // Punctuation sits at the end of the same flow row, after the sentence's last
                    // blank.
                    if (sentence.punct.isNotEmpty()) {
                        Text(text = sentence.punct, fontSize = 24.sp, fontFamily = poemFont, color = Color(0xFF111111))
                    }
                }
            }
            // The options belong to the selected blank; getOrNull leaves the grid empty when there
            // are no words.
            val options = words.getOrNull(selected.intValue)?.options.orEmpty()
            FlowRow(
                modifier = Modifier.padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                options.forEach { option ->
                    Box(
                        modifier = Modifier
                            .size(width = 72.dp, height = 52.dp)
                            .background(Color(0xFFF2F0FF), RoundedCornerShape(10.dp))
                            .clickable(enabled = !finishing.value) {
                                val index = selected.intValue
                                // This guard stops a write when there are no blanks, since
                                // selection starts at 0 even then.
                                if (index !in inputs.indices) return@clickable
                                // Picking overwrites the blank even when it is already filled, and
                                // every pick is reported, repeats included.
                                inputs[index] = option
                                onAnswer(index, option)
                                // Moves on to the next empty blank, if any.
                                val next = (index + 1 until inputs.size).firstOrNull { inputs[it].isEmpty() }
                                    ?: inputs.indices.firstOrNull { inputs[it].isEmpty() }
                                // The search looks for the first empty blank after this one, then
                                // wraps from the start. With inputs ["a","","b",""], a pick at 3
                                // moves to 1; when none are empty the selection stays put.
                                if (next != null) selected.intValue = next
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = option, fontSize = 22.sp, fontFamily = poemFont, textAlign = TextAlign.Center, color = Color(0xFF4C4C4C))
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp, bottom = 20.dp)
                .width(147.dp)
                .height(59.dp)
                .background(if (finishing.value) Color(0xFFD0D5E1) else Color(0xFF7B6CFF), RoundedCornerShape(16.dp))
                .clickable(enabled = !finishing.value) {
                    // onNextClick fires before the check, and finishing is set at once so a second
                    // tap does nothing.
                    onNextClick()
                    finishing.value = true
                    // With no words at all, all() is true and onNext runs at once.
                    val allRight = words.indices.all { inputs[it] == words[it].answer }
                    if (allRight) {
                        onNext()
                    } else {
                        showWrong.value = true
                        // The delay runs in the composition's scope, so if the widget leaves
                        // composition first the scope is cancelled and onNext is not called.
                        scope.launch {
                            delay(3000)
                            onNext()
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Only the label depends on hasNext; the click does the same either way.
            Text(text = if (hasNext) "下一题" else "完成", fontSize = 16.sp, fontFamily = fontFamily, color = Color.White)
        }
    }
}
