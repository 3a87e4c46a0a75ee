/*
 * Renders one English cloze question in Compose, switching between an answering layout and a
 * result layout on viewModel.isSubmitted. While answering, EnglishFillWidget reports which blank
 * has focus and hands over that blank's text field state. EngChooseWidget then shows the options
 * for that blank, and a click writes the option into the field and into answerMap. Once every
 * blank id in destroySet has a non-blank answer, the answers are submitted in blank order and
 * isSubmitted is set. After submission the view shows the result tag, the result pieces, related
 * words, the explanation and the next button. The next button also triggers a one-shot star
 * animation.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.pratices.R
import com.drarevik.pratices.ui.practice.english.Eng313ResultPieceType
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.english.views.EnglishRelateWordsView
import com.drarevik.pratices.ui.practice.english.views.RelatedWord
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.ChooseItemBean
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EngChooseWidget
import com.tortetra.base.getSpacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getResString
import com.tortetra.ui.theme.ContentTextColor
import com.tortetra.ui.theme.DeletedTextColor
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.HintTextColor
import com.tortetra.ui.theme.NextButtonBackground
import com.tortetra.ui.theme.NextButtonBorder
import com.tortetra.ui.theme.NextButtonText
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.TagTextColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.themeColors

/**
 * 英语填空界面view
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EnglishLearnFillView(
    modifier: Modifier,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    nextBtnText: MutableState<String>,
    onNext: () -> Unit
) {
    val scrollState = rememberScrollState()
    // Only used to build the Coil image request for the question image.
    val context = LocalContext.current
    // Holds the field state of the blank that last reported focus, so an option click can write
    // straight into that field. While it is null, the option click's `textFieldState?.value =`
    // does nothing, but the answer is still recorded.
    var textFieldState by remember { mutableStateOf<MutableState<TextFieldValue>?>(null) }
    // Maps blank id to answer. Each change builds a new map and reassigns it, so the change is a
    // state write rather than an in-place edit of the held map.
    var answerMap by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // 各个空的 id，按顺序提交答案时使用
    val destroySet = remember { mutableListOf<String>() }

    // Lottie动画相关状态
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("stars/data.json"),
        imageAssetsFolder = "stars/images"
    )
    // Its progress is read lazily by LottieAnimation below, so playback only drives drawing.
    val lottieAnimatable = rememberLottieAnimatable()
    // Set by the next button and cleared by the effect below once one play finishes.
    var isShowLottie by remember { mutableStateOf(false) }

    // 监听Lottie动画状态
    LaunchedEffect(composition, isShowLottie) {
        // The effect restarts whenever composition or the flag changes. If the flag is set before
        // the composition has loaded, neither branch runs, and the effect waits for the
        // composition to arrive and restart it.
        if (composition != null && isShowLottie) {
            // animate suspends until the single iteration ends, so the flag is only cleared after
            // playback.
            lottieAnimatable.animate(composition, iterations = 1, initialProgress = 0f)
            // Clearing the flag restarts the effect, which then takes the snap branch and rewinds
            // progress to 0.
            isShowLottie = false
        } else if (!isShowLottie) {
            lottieAnimatable.snapTo(composition, progress = 0f)
        }
    }

    // True only while the latest key from questionKeyFlow matches this question; it is passed to
    // EnglishFillWidget.
    val isViewVisible = remember { mutableStateOf(false) }

    // 监听问题ID
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and the collector compares keys against the
        // question object held when the effect launched.
        viewModel.questionKeyFlow.collect(MatchCollector(isViewVisible, question))
    }

    // Mirrors the text of the focused blank and is passed to EngChooseWidget as selectedText.
    val currentInputText = remember { mutableStateOf("") }
    // Empty until EnglishFillWidget reports a focused blank.
    val currentBlankId = remember { mutableStateOf("") }

    // 当前空对应的选项
    val chooseItems = remember(question.qid, question.clozeOptions, question.answers, currentBlankId.value) {
        // Blank ids are read as 1-based numbers. For example, id "2" gives index 1, so the options
        // come from clozeOptions[1] and the correct one is the option whose text equals
        // answers[1]. An empty or non-numeric id falls back to index 0. An id of "0" or one past
        // the last option list yields an empty list.
        val currentIndex = (currentBlankId.value.toIntOrNull() ?: 1) - 1
        // Each option's text is what gets filled in, its content is shown, and its displayText
        // becomes the translation; each id is the option's position in the list.
        question.clozeOptions
            ?.takeIf { options -> currentIndex >= 0 && currentIndex < options.size }
            ?.getOrNull(currentIndex)
            ?.mapIndexed { index, option ->
                ChooseItemBean(
                    id = index,
                    text = option.text.orEmpty(),
                    displayText = option.content.orEmpty(),
                    translation = option.displayText.orEmpty(),
                    isAnswer = option.text == question.answers?.getOrNull(currentIndex)
                )
            }
            .orEmpty()
    }
    // Stacks the weighted content area, then the next button row, then a fixed bottom gap.
    Column(
        modifier = modifier
            .background(color = PageBackground)
    )
    {
        // weight(1f) gives this Box all height left over by the button row, so the explanation
        // card can be pinned to its bottom over the scrolling content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
            ) {
                // 内容描述图片
                if (!question.image.isNullOrBlankText()) {
                    // The same placeholder image is used while loading and on error.
                    val request = ImageRequest.Builder(context)
                        .data(question.image)
                        .placeholder(R.mipmap.img_placeholder)
                        .error(R.mipmap.img_placeholder)
                        .crossfade(true)
                        .build()
                    AsyncImage(
                        model = request,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(162.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

                // 问题标题
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = getSpacingSize(),
                            end = getSpacingSize(),
                            top = 16.dp
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = question.title.orEmpty(),
                        style = customTextStyle(
                            color = TitleTextColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 21.sp
                        )
                    )
                    // 作答结果标签
                    AnimatedVisibility(
                        visible = viewModel.isSubmitted.value,
                        enter = fadeIn(tween(300)),
                        exit = fadeOut(tween(100))
                    ) {
                        // The tag background follows the same RIGHT check: translucent green when
                        // right, translucent red otherwise.
                        val isRight = question.answerState().value == AnswerState.RIGHT
                        Text(
                            text = if (isRight) getResString(R.string.answer_right) else getResString(R.string.answer_wrong),
                            modifier = Modifier
                                .padding(start = 10.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(if (question.answerState().value == AnswerState.RIGHT) 0x4D46D830 else 0x4DFF3838))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            style = customTextStyle(
                                color = TagTextColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                                fontType = FontType.DEFAULT
                            )
                        )
                    }
                }

                // 填空题干
                AnimatedVisibility(
                    visible = !viewModel.isSubmitted.value,
                    enter = fadeIn(tween(100)),
                    exit = fadeOut(tween(10))
                ) {
                    // The parts are rebuilt whenever this block recomposes. destroySet is cleared
                    // first so blank ids do not pile up across recompositions; it is then refilled
                    // in content order, which fixes the order answers are submitted in.
                    val parts = viewModel.buildClozeParts(question.content.orEmpty(), question.answers ?: emptyList())
                    destroySet.clear()
                    parts.forEachIndexed { _, part ->
                        if (part is ClozeQuestion.Part.Blank) {
                            destroySet.add(part.id)
                        }
                    }
                    val clozeQuestion = ClozeQuestion(parts)
                    // The first callback handles focus and the second handles typing; input is
                    // allowed only while the view model has not locked it.
                    EnglishFillWidget(
                        clozeQuestion,
                        { id, fieldState ->
                            currentBlankId.value = id
                            // The focused field is kept so later option clicks can overwrite its
                            // text, and currentInputText takes that field's text, or "" when no
                            // field state is given.
                            textFieldState = fieldState
                            currentInputText.value = fieldState?.value?.text ?: ""
                        },
                        { id, answer ->
                            val map = answerMap.toMutableMap()
                            // Typed answers are recorded here but never trigger submission; only
                            // an option click checks whether all blanks are filled.
                            map[id] = answer
                            answerMap = map
                        },
                        Modifier
                            .padding(start = getSpacingSize(), top = 20.dp, end = getSpacingSize())
                            .fillMaxWidth(),
                        20,
                        32,
                        Color(0xFF4C4C4C),
                        true,
                        themeColors.primary,
                        Color(0xFFE0E4ED),
                        Color(0xFFA695F3),
                        viewModel.isSubmitted,
                        isViewVisible,
                        !viewModel.isInputLocked.value,
                        questionTarget = question.questionTarget.orEmpty()
                    )
                }

                // 选项
                AnimatedVisibility(
                    visible = !viewModel.isSubmitted.value,
                    enter = fadeIn(tween(100)),
                    exit = fadeOut(tween(10))
                ) {
                    // chooseItems is recomputed from currentBlankId, so the options always belong
                    // to the blank that last had focus.
                    EngChooseWidget(
                        Modifier
                            .padding(start = getSpacingSize(), top = 32.dp, end = getSpacingSize())
                            .fillMaxWidth(),
                        chooseItems,
                        selectedText = currentInputText,
                        isAnswerVisible = viewModel.isSubmitted,
                        size = 2
                    ) { chooseItemBean ->
                        textFieldState?.value = TextFieldValue(
                            chooseItemBean.text,
                            TextRange(chooseItemBean.text.length)
                        )
                        // The field text is set with the cursor placed after the last character,
                        // and the same text is mirrored for the option list.
                        currentInputText.value = chooseItemBean.text
                        val map = answerMap.toMutableMap()
                        // With no focused blank, the answer is stored under the key "", which is
                        // not in destroySet, so it never counts toward completion.
                        map[currentBlankId.value] = chooseItemBean.text
                        answerMap = map
                        // 所有空都已作答时提交
                        var allFilled = true
                        // answerMap here already returns the map assigned just above, so the click
                        // being handled counts. For example, with blanks "1","2" and {"1":"went"},
                        // clicking "home" for blank 2 makes every id non-blank.
                        destroySet.forEach { id ->
                            if (answerMap[id].isNullOrBlankText()) {
                                allFilled = false
                            }
                        }
                        // If the content has no blanks, destroySet is empty, so allFilled stays
                        // true and the first option click submits an empty list.
                        if (allFilled) {
                            // Answers follow destroySet order, not the order the blanks were
                            // filled, giving ["went","home"] in the example above.
                            val answers = mutableListOf<String>()
                            destroySet.forEach { id ->
                                answers.add(answerMap[id] ?: "")
                            }
                            viewModel.submitAnswers(answers, question)
                            // Setting the flag hides the stem and options and shows the result
                            // sections, the explanation and the next button.
                            viewModel.isSubmitted.value = true
                        }
                    }
                }

                // 作答结果
                AnimatedVisibility(
                    visible = viewModel.isSubmitted.value,
                    enter = fadeIn(tween(100)),
                    exit = fadeOut(tween(10))
                ) {
                    // FlowRow wraps the result pieces across lines, spaced 6dp apart horizontally
                    // and 4dp vertically.
                    FlowRow(
                        modifier = Modifier
                            .padding(start = getSpacingSize(), top = 20.dp, end = getSpacingSize())
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        viewModel.buildEng313ResultPieces(question).forEach { piece ->
                            when (piece.type) {
                                // Plain sentence text.
                                Eng313ResultPieceType.CONTENT -> {
                                    Text(
                                        text = piece.text,
                                        style = customTextStyle(
                                            color = ContentTextColor,
                                            fontSize = 20.sp
                                        )
                                    )
                                }

                                // Text drawn struck through in the deleted-text color.
                                Eng313ResultPieceType.DELETE -> {
                                    Text(
                                        text = piece.text,
                                        style = customTextStyle(
                                            color = DeletedTextColor,
                                            fontSize = 20.sp,
                                            textDecoration = TextDecoration.LineThrough
                                        )
                                    )
                                }

                                // ANSWER and TARGET pieces share one chip layout and differ only
                                // in color: orange for TARGET, blue for ANSWER. Any aheadStr and
                                // afterStr text sits in the same Row, so it wraps together with
                                // the chip.
                                Eng313ResultPieceType.ANSWER, Eng313ResultPieceType.TARGET -> {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        if (!piece.aheadStr.isNullOrEmpty()) {
                                            Text(
                                                text = piece.aheadStr,
                                                style = customTextStyle(
                                                    color = ContentTextColor,
                                                    fontSize = 20.sp
                                                )
                                            )
                                        }
                                        Text(
                                            text = piece.text,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(
                                                    Color(if (piece.type == Eng313ResultPieceType.TARGET) 0xFFFFE3CF else 0xFFE0F8FF)
                                                )
                                                .padding(horizontal = 4.dp, vertical = 1.dp),
                                            style = customTextStyle(
                                                color = Color(if (piece.type == Eng313ResultPieceType.TARGET) 0xFFE86E2C else 0xFF32C1ED),
                                                fontSize = 20.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        )
                                        if (!piece.afterStr.isNullOrEmpty()) {
                                            Text(
                                                text = piece.afterStr,
                                                style = customTextStyle(
                                                    color = ContentTextColor,
                                                    fontSize = 20.sp
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 相关词汇
                AnimatedVisibility(
                    visible = viewModel.isSubmitted.value,
                    enter = fadeIn(tween(100)),
                    exit = fadeOut(tween(10))
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The central word pairs questionTarget with displayText, with "" for
                        // either one when it is missing.
                        val word = RelatedWord(
                            question.questionTarget ?: "",
                            question.displayText ?: ""
                        )
                        // Associations without a relevance default to 0.1f, and a missing
                        // translation becomes ""; with no associations at all, the list is empty.
                        val relatedWords = question.associations?.map { associatedWord ->
                            RelatedWord(
                                associatedWord.word,
                                associatedWord.translate ?: "",
                                relevance = associatedWord.relevance ?: 0.1f
                            )
                        } ?: emptyList()
                        EnglishRelateWordsView(
                            word,
                            relatedWords,
                            Modifier
                                .padding(start = getSpacingSize(), top = 10.dp, end = getSpacingSize())
                                .fillMaxWidth()
                        )
                        Text(
                            text = "*蓝色为相关词汇，灰色为反向相关词汇",
                            modifier = Modifier
                                .padding(start = getSpacingSize(), top = 10.dp, end = getSpacingSize())
                                .fillMaxWidth(),
                            style = customTextStyle(
                                color = HintTextColor,
                                fontSize = 14.sp,
                                lineHeight = 21.sp
                            )
                        )
                    }
                }

                // The spacer and the star animation exist only in the answering layout, since the
                // result layout never draws them.
                if (!viewModel.isSubmitted.value) {
                    Spacer(modifier = Modifier.weight(1f))
                    if (isShowLottie) {
                        // Drawn only while the flag is set. The progress lambda reads the
                        // animatable on each frame, so the animation updates without recomposing
                        // the screen.
                        LottieAnimation(
                            composition,
                            { lottieAnimatable.progress },
                            Modifier.align(Alignment.CenterHorizontally)
                        )
                    }
                }
            }

            // 解析
            if (viewModel.isSubmitted.value && !question.explanation.isNullOrBlankText()) {
                // Aligned to the bottom of the weighted Box, this card is drawn over the scrolling
                // column. It appears only after submission and only when the explanation is not
                // blank.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = getSpacingSize(), end = getSpacingSize(), bottom = 30.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .fillMaxWidth()
                        .background(Color(0xFFFFFDF3))
                        .border(1.dp, Color(0xFFF9EDAE), RoundedCornerShape(8.dp))
                ) {
                    Text(
                        text = question.explanation.orEmpty(),
                        modifier = Modifier
                            .padding(horizontal = 17.dp, vertical = 20.dp)
                            .fillMaxWidth(),
                        style = customTextStyle(
                            color = ContentTextColor,
                            fontSize = 16.sp,
                            lineHeight = 21.sp
                        )
                    )
                    // Declared after the text, so the icon is drawn on top of the card's top-start
                    // corner.
                    Image(
                        painter = painterResource(R.mipmap.ic_explanation),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .size(44.dp)
                    )
                }
            }
        }

        // 下一题按钮
        AnimatedVisibility(
            visible = viewModel.isSubmitted.value,
            enter = fadeIn(tween(500)),
            exit = fadeOut(tween(200))
        ) {
            Row(
                Modifier
                    .padding(start = 25.dp, bottom = 40.dp, end = 25.dp)
                    .fillMaxWidth()
                    .height(59.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // The button row fades in over 500ms after submission. The click sets the
                // animation flag before calling onNext.
                CustomButton(
                    text = nextBtnText.value,
                    modifier = Modifier.width(147.dp),
                    height = 59,
                    disabledTextStyle = customTextStyle(
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    borderColor = NextButtonBorder,
                    backgroundColor = NextButtonBackground,
                    textStyle = customTextStyle(
                        color = NextButtonText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    onClick = {
                        isShowLottie = true
                        onNext()
                    }
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }

}
