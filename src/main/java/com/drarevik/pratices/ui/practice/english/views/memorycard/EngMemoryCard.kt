/*
 * Shows a timed flash card for one English word: an optional image, the word split into coloured
 * parts, the IPA, the translation, an optional example sentence and a footer hint.
 * WordDeconstructor runs a frame-driven progress clock from 0 to 1. The clock only advances while
 * the view model is active, the lifecycle is resumed and this question is current. It reports the
 * remaining milliseconds and phase starts upward, and drives the fade of the word parts.
 * EngMemoryCard stores the remaining time to feed the circular timer and replays the question on
 * each phase start. When the clock ends, it submits the target word and moves on.
 */
package com.drarevik.pratices.ui.practice.english.views.memorycard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.AsyncImage
import com.drarevik.pratices.R
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.views.countdown.CircularTimer
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.cardBackground
import com.tortetra.ui.theme.cardBorder
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.tagBackground
import com.tortetra.ui.theme.textHint
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textSecondary

/**
 * Each part's colour is interpolated from this base colour toward its alternating part colour as
 * partAlpha rises from 0 to 1.
 */
val PartTextColor = Color(0xFF111111)
val EvenPartColor = Color(0xFF8273F0)
val OddPartColor = Color(0xFFADCE42)

/**
 * Splits originalWord into parts that fade apart over durationMillis, while shrinking the font
 * until the row fits the available width. Callbacks report the remaining time, phase starts (1, 2,
 * 3) and the single end of the animation.
 */
@Composable
fun WordDeconstructor(
    originalWord: String,
    parts: List<String>,
    viewModel: EnglishPracticeViewModel,
    question: QuestionBean,
    durationMillis: Int = 3000,
    fontSize: Int = 32,
    onTimeUpdate: (Int) -> Unit = {},
    onAnimationEnd: () -> Unit = {},
    onPhaseStart: (Int) -> Unit = {}
) {

    // The same lifecycle drives both repeatOnLifecycle and the RESUMED check in canRun.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    val questionId = question.resolveQuestionId()

    // Fraction of durationMillis already elapsed, from 0 to 1; keyed so that a new question or
    // duration starts again from 0.
    var timeProgress by remember(questionId, durationMillis) { mutableFloatStateOf(0f) }
    // Wrapping the callbacks lets the long-running effect below call the latest lambdas without
    // being restarted when the caller recomposes.
    val onTimeUpdateNow by rememberUpdatedState(onTimeUpdate)
    val onAnimationEndNow by rememberUpdatedState(onAnimationEnd)
    val onPhaseStartNow by rememberUpdatedState(onPhaseStart)

    LaunchedEffect(viewModel, lifecycle, questionId, durationMillis) {
        // These flags live outside the repeatOnLifecycle block, so they survive pause and resume
        // within one effect run. The initial report and the end callback therefore are not
        // repeated after a resume.
        var started = false
        var finished = false
        var currentPhase = 0

        // Progress only advances while the timer runs, the page is resumed and this question is current
        fun canRun(): Boolean =
            viewModel.active.value && lifecycle.currentState == Lifecycle.State.RESUMED &&
                viewModel.questionKeyFlow.value == questionId

        // Reports the remaining time and fires each phase (1..3) once
        fun reportProgress() {
            if (canRun()) {
                // For example, with durationMillis 3000 and timeProgress 0.4, this reports (0.6 *
                // 3000) = 1800 ms remaining; the floor keeps it at 0 or above.
                onTimeUpdateNow(((1f - timeProgress) * durationMillis).toInt().coerceAtLeast(0))
                // Progress below 0.33 is phase 1, below 0.66 is phase 2, and anything else is
                // phase 3; since currentPhase starts at 0, the first report fires phase 1.
                val phase = when {
                    timeProgress < 0.33f -> 1
                    timeProgress < 0.66f -> 2
                    else -> 3
                }
                // Phases only move upward and each fires at most once; if one frame jumps from 0.2
                // to 0.7, phase 2 is never reported and only phase 3 fires.
                if (phase > currentPhase) {
                    currentPhase = phase
                    onPhaseStartNow(phase)
                }
            }
        }

        // The block is cancelled when the lifecycle drops below RESUMED and relaunched on resume,
        // which is why progress and flags are kept outside it.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (finished) return@repeatOnLifecycle
            // Runs once, so the full remaining time and phase 1 can be reported before the first
            // frame arrives (only if canRun holds).
            if (!started) {
                started = true
                reportProgress()
            }
            // A fresh baseline is taken on every entry, so the time spent paused is not added to
            // progress.
            var lastFrame = withFrameMillis { it }
            while (timeProgress < 1f) {
                val frame = withFrameMillis { it }
                if (canRun()) {
                    // Adds the frame delta as a fraction of the duration; for example, a 16 ms
                    // frame with durationMillis 3000 adds about 0.0053, capped at 1.
                    timeProgress = (timeProgress + (frame - lastFrame).toFloat() / durationMillis).coerceAtMost(1f)
                    reportProgress()
                }
                // The baseline moves even when canRun is false, so time while inactive or on
                // another question is dropped rather than credited later.
                lastFrame = frame
            }
            // Setting finished before the callback makes a later resume return at once, so
            // onAnimationEnd fires only once per effect run.
            finished = true
            onAnimationEndNow()
        }
    }

    // 根据整体动画进度控制透明度
    val partAlpha = remember(timeProgress) {
        // Parts fade in between 0.33 and 0.38, stay fully shown until 0.66 and fade out by 0.71;
        // for example, 0.355 gives (0.355 - 0.33) / 0.05 = 0.5.
        derivedStateOf {
            when {
                timeProgress < 0.33f -> 0f
                timeProgress < 0.33f + 0.05f -> (timeProgress - 0.33f) / 0.05f
                timeProgress < 0.66f -> 1f
                timeProgress < 0.66f + 0.05f -> 1f - (timeProgress - 0.66f) / 0.05f
                else -> 0f
            }
        }
    }

    // Empty parts are dropped; if none remain, the whole word becomes the single part, so the row
    // always has at least one Text.
    val wordParts = remember(parts, originalWord) { parts.filter { it.isNotEmpty() }.ifEmpty { listOf(originalWord) } }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // One merged style is used both for measuring and for drawing, so the fitted scale matches
    // what is rendered.
    val baseTextStyle = LocalTextStyle.current.merge(
        customTextStyle(color = PartTextColor, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
    )

    BoxWithConstraints(
        modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Used as a remember key so the scale is searched again whenever the available width
        // changes.
        val maxWidthPx = constraints.maxWidth

        // ── 第一阶段：二分查找满足宽度约束的最大 scale ──────────────────
        fun fitsWithScale(scale: Float): Boolean {
            // Measures every part as one unwrapped line at the trial font size and adds full
            // spacing between parts. Rendered spacing is that value times partAlpha, so a fit here
            // also covers the widest moment of the animation.
            val scaledStyle = baseTextStyle.copy(fontSize = (fontSize * scale).sp)
            var totalWidth = 0
            for (part in wordParts) {
                totalWidth += textMeasurer.measure(part, scaledStyle, softWrap = false, maxLines = 1).size.width
            }
            val spacingPx = with(density) { (10.dp * scale).roundToPx() }
            // For example, three parts totalling 300 px with 10 dp spacing at density 3 need 300 +
            // 30 * 2 = 360 px of width.
            return totalWidth + spacingPx * (wordParts.size - 1) <= constraints.maxWidth
        }

        val finalScale = remember(wordParts, baseTextStyle, textMeasurer, density, maxWidthPx) {
            // Skips the search when the text fits at full size.
            if (fitsWithScale(1f)) return@remember 1f

            // Bisection keeps lo as the largest tested scale that fitted and hi as one that did
            // not. Twelve halvings narrow the range to 1/4096, and if no tested scale fits, lo
            // stays 0.
            var lo = 0f
            var hi = 1f
            repeat(12) {
                val mid = (lo + hi) / 2f
                if (fitsWithScale(mid)) lo = mid else hi = mid
            }
            lo
        }

        // ── 第二阶段：应用 scale 渲染 ────────────────────────────────────
        val scaledTextStyle = baseTextStyle.copy(fontSize = (fontSize * finalScale).sp)
        // The gap is 0 while the parts are dim and grows to the full scaled width as partAlpha
        // reaches 1, so the parts separate visibly in phase 2.
        val finalSpacing = (10.dp * finalScale) * partAlpha.value

        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Even and odd indexes alternate between the two part colours, so adjacent parts
            // always differ.
            wordParts.forEachIndexed { index, part ->
                val targetColor = if (index % 2 == 0) EvenPartColor else OddPartColor

                // Baseline alignment keeps the parts on one text line even though each one is a
                // separate Text.
                Text(
                    text = part,
                    modifier = Modifier.alignByBaseline(),
                    softWrap = false,
                    maxLines = 1,
                    style = scaledTextStyle.copy(color = lerp(PartTextColor, targetColor, partAlpha.value)),
                )
                // Spacers go only between parts, matching the (size - 1) gaps counted in
                // fitsWithScale.
                if (index < wordParts.lastIndex) {
                    Spacer(modifier = Modifier.width(finalSpacing))
                }
            }
        }
    }
}

/**
 * Full-height card for one question. WordDeconstructor's clock controls the timer display, the
 * question replays, and the final submission followed by onNext.
 */
@Composable
fun EngMemoryCard(modifier: Modifier = Modifier,question: QuestionBean,viewModel: EnglishPracticeViewModel, durationMillis: Int = 5000,
                  fontSize: Int = 36,
                  onPlayQuestion: (QuestionBean) -> Unit = {},onNext: () -> Unit = {}){

    // Holds the latest remaining milliseconds reported by WordDeconstructor; it starts at the full
    // duration.
    var remain by remember { mutableIntStateOf(durationMillis) }
    // For example, with durationMillis 5000 and remain 2000, progress is 1 - 0.4 = 0.6; the clamp
    // keeps progress between 0 and 1.
    val progress = 1f - (remain.toFloat() / durationMillis).coerceIn(0f, 1f)
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // For the lifetime of the composition, every key emitted that equals this card's question id
    // replays the question; phase starts replay it as well.
    LaunchedEffect(Unit) {
        viewModel.questionKeyFlow.collect { key ->
            if (key == question.resolveQuestionId()) {
                onPlayQuestion(question)
            }
        }
    }
    Box(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).fillMaxWidth().fillMaxHeight().background(cardBackground())
            .border(10.dp, cardBorder(), RoundedCornerShape(20.dp))
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        // Decorative dots in the four corners
        Spacer(modifier = Modifier.align(Alignment.TopStart).clip(CircleShape).size(12.dp).background(Color(0xFFFFEFB7)))
        Spacer(modifier = Modifier.align(Alignment.TopEnd).clip(CircleShape).size(12.dp).background(Color(0xFFFFEFB7)))
        Spacer(modifier = Modifier.align(Alignment.BottomStart).clip(CircleShape).size(12.dp).background(Color(0xFFFFEFB7)))
        Spacer(modifier = Modifier.align(Alignment.BottomEnd).clip(CircleShape).size(12.dp).background(Color(0xFFFFEFB7)))
        // The timer sits in the top-end corner and redraws from progress and remain whenever
        // onTimeUpdate changes remain.
        CircularTimer(
            Modifier.align(Alignment.TopEnd).padding(top = 17.dp),
            progress,
            remain,
            30.dp,
            4.dp,
            Color(0xFFA695F3)
        )

        Column(modifier = Modifier.fillMaxSize()) {
            // Takes all height above the footer hint and scrolls; vertical centering only shows
            // when the content is shorter than that area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Center
            ) {
                Column(
                    Modifier
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The image is shown only for a non-blank source, with the same resource used
                    // as placeholder and on error.
                    if (!question.image.isNullOrBlankText()) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(question.image)
                                .placeholder(R.mipmap.D0)
                                .error(R.mipmap.D0)
                                .crossfade(true)
                                .build(),
                            contentDescription = null,
                            contentScale = ContentScale.Fit, // Set the content scale to Fit
                            modifier = Modifier.padding(start = 40.dp, top = 60.dp, end = 40.dp, bottom = 24.dp)
                                .fillMaxWidth()
                                .height(162.dp) // Set the height of the box for the image
                        )
                    }
                    // Parts come from the option contents; a null content becomes "" and is
                    // filtered out inside WordDeconstructor, while null options fall back to the
                    // whole target word.
                    WordDeconstructor(
                        originalWord = question.target ?: "",
                        parts = question.options?.map { it.content ?: "" } ?: listOf(question.target ?: ""),
                        viewModel = viewModel,
                        question = question,
                        durationMillis = durationMillis,
                        fontSize = fontSize,
                        onTimeUpdate = {
                            remain = it
                        },
                        onAnimationEnd = {
                            viewModel.submitAnswer(listOf(question.target ?: ""), question)
                            onNext()
                        },
                        onPhaseStart = {
                            onPlayQuestion(question)
                        }
                    )
                    // The IPA tag is rendered only when the IPA text is non-blank.
                    if (!question.ipa.isNullOrBlankText()) {
                        Text(
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .clip(RoundedCornerShape(13.dp))
                                .background(tagBackground())
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            text = question.ipa ?: "", style = customTextStyle(
                                fontType = FontType.ROUNDED_ENG,
                                color = Color(0xFF919495),
                                fontSize = 14.sp
                            )
                        )
                    }
                    // The translation is always rendered, as an empty string when it is null.
                    Text( modifier = Modifier.padding(top = 15.dp), text = question.translation?:"",style = customTextStyle(
                        color = textPrimary(),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    ))
                }
                // The example sentence block, with its heading and both sentence lines, appears
                // only when the sentence is non-blank.
                if (!question.sentence.isNullOrBlankText()) {
                    Column(modifier = Modifier
                        .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 45.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .fillMaxWidth()
                        .background(tagBackground())
                        .padding(16.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // A small dot drawn with an accent-coloured circular border marks the
                            // heading of the sentence block.
                            Spacer(modifier = Modifier.size(10.dp).background(cardBackground()).border(3.dp, getAppTheme().accentColor,
                                CircleShape))
                            Text(modifier = Modifier.padding(start = 4.dp), text = getString2(
                                R.string.C8), style = customTextStyle(
                                color = textPrimary(),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            ))
                        }
                        Text(modifier = Modifier.padding(top = 10.dp), text = question.sentence?:"",style = customTextStyle(
                            color = textSecondary(),
                            fontSize = 14.sp
                        ))
                        // Shown even when sentenceCn is null, as an empty line under the sentence.
                        Text(modifier = Modifier.padding(top = 10.dp), text = question.sentenceCn?:"",style = customTextStyle(
                            color = textHint(),
                            fontSize = 14.sp
                        ))
                    }
                }
            }

            // The footer hint stays outside the scrolling area, so it is always visible at the
            // bottom.
            Row(
                modifier = Modifier.padding(bottom = 50.dp).align(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.mipmap.a),
                    contentDescription = "alarm",
                    modifier = Modifier.size(13.dp)
                )
                Text( text = getString2( R.string.D8), style = customTextStyle(
                    color = Color(0xFF919495),
                    fontSize = 12.sp
                ))
            }
        }
    }
}
