/*
 * Renders a fill-in-the-blank English question whose blanks are filled by tapping one of the
 * listed options. The view model splits the question content and answers into cloze parts.
 * EnglishFillWidget shows those parts and reports which blank has focus. EngChooseWidget lists the
 * options; a tap writes the option into the focused blank, records it per blank id, sends all
 * answers in blank order to the view model and marks the question submitted. Submission reveals
 * the explanation card and the next button, whose tap starts a one-shot star animation and then
 * calls onNext.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.ChooseItemBean
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EngChooseWidget
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.theme.explanationTextColor
import com.tortetra.ui.theme.buttonContainerColor
import com.tortetra.ui.theme.buttonDisabledColor
import com.tortetra.ui.theme.buttonTextColor
import com.tortetra.ui.theme.pageBackgroundColor

/**
 * The next button's label is read from the caller-owned nextBtnText state on every recomposition.
 */
@Composable
public fun EnglishFillWithOptionsView(modifier: Modifier, question: QuestionBean, viewModel: EnglishPracticeViewModel, nextBtnText: MutableState<String>, isNextBtnEnable: MutableState<Boolean>, onNext: () -> Unit) {
  val scrollState = rememberScrollState()
  val context = LocalContext.current
  // Input state of the blank that currently has focus
  var focusedField by remember { mutableStateOf<MutableState<TextFieldValue>?>(null) }
  // Filled-in answer per blank id
  var answerMap by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
  // A plain list rather than state, refilled on every composition of the scroll column so it
  // always matches the current parts' order; it fixes the order of answers sent to the view model.
  val blankIds = remember { ArrayList<String>() }
  val composition by rememberLottieComposition(LottieCompositionSpec.Asset("stars/data.json"), imageAssetsFolder = "stars/images")
  val lottieAnimatable = rememberLottieAnimatable()
  var isShowLottie by remember { mutableStateOf(false) }
  // The effect relaunches whenever the flag or the loaded composition changes. With the flag set
  // and the composition loaded, it plays once and clears the flag. Clearing the flag relaunches
  // the effect, which snaps progress back to 0 so the next play starts from the beginning and
  // removes the animation from the layout. A set flag waits until the composition has loaded.
  LaunchedEffect(composition, isShowLottie) {
    if (composition != null && isShowLottie) {
      lottieAnimatable.animate(composition, iterations = 1, initialProgress = 0f)
      isShowLottie = false
    }
    else if (!isShowLottie) {
      lottieAnimatable.snapTo(composition, progress = 0f)
    }
  }
  val isViewVisible = remember { mutableStateOf(false) }
  // Collects for as long as this view stays composed; isViewVisible is true only while the emitted
  // key equals this question's resolved id.
  LaunchedEffect(Unit) {
    viewModel.questionKeyFlow.collect { key ->
      isViewVisible.value = key == question.resolveQuestionId()
    }
  }
  val selectedText = remember { mutableStateOf("") }
  val selectedBlankId = remember { mutableStateOf("") }
  // Rebuilt only when qid, options or answers change. Only the first answer is compared, so an
  // option is marked correct only if its text equals answers[0]. Null options give an empty list.
  val chooseItems: List<ChooseItemBean> = remember(question.qid, question.options, question.answers) {
    (question.options ?: emptyList()).mapIndexed { index, option ->
      ChooseItemBean(index, option.text ?: "", option.content ?: "", isAnswer = option.text == question.answers?.getOrNull(0))
    }
  }
  Column(modifier = modifier.background(pageBackgroundColor())) {
    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
      Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
        // The image row appears only for a non-blank image; the placeholder also stands in when
        // loading fails.
        if (!isNullOrBlankText(question.image)) {
          val request = ImageRequest.Builder(context).data(question.image).placeholder(R.mipmap.img_placeholder).error(R.mipmap.img_placeholder).crossfade(true).build()
          AsyncImage(model = request, contentDescription = null, modifier = Modifier.fillMaxWidth().height(162.dp), contentScale = ContentScale.Crop)
        }
        val style = customTextStyle(titleTextColor(), fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp)
        Text(question.title ?: "", Modifier.fillMaxWidth().padding(start = spacingSize, top = 16.dp, end = spacingSize), style = style)
        // Parts are rebuilt on each recomposition from the content and answers, with null treated
        // as empty.
        val parts = viewModel.buildClozeParts(question.content ?: "", question.answers ?: emptyList())
        blankIds.clear()
        parts.forEach { part ->
          if (part is ClozeQuestion.Part.Blank) {
            blankIds.add(part.id)
          }
        }
        val clozeQuestion = ClozeQuestion(parts)
        // Keeps the focused blank's id and text state so a later option tap can write into it.
        // selectedText mirrors that blank's current text, or "" when no field is given.
        val onBlankSelected = { id: String, textField: MutableState<TextFieldValue>? ->
          selectedBlankId.value = id
          focusedField = textField
          selectedText.value = textField?.value?.text ?: ""
        }
        // Copies into a new map so the reassignment is seen as a state change; a later answer for
        // the same id replaces the earlier one.
        val onAnswer = { id: String, answer: String ->
          val newAnswers = answerMap.toMutableMap()
          newAnswers[id] = answer
          answerMap = newAnswers
        }
        // Passes the parts, both callbacks, the submitted state and the visibility state. The last
        // argument is true only while viewModel.transitioning is false.
        EnglishFillWidget(
          clozeQuestion,
          onBlankSelected,
          onAnswer,
          Modifier.padding(start = spacingSize, top = 16.dp, end = spacingSize).fillMaxWidth(),
          20,
          32,
          Color(4283190348L),
          true,
          appTheme.primaryColor,
          Color(4292928749L),
          Color(4289107443L),
          viewModel.isSubmitted,
          isViewVisible,
          !viewModel.transitioning.value
        )
        EngChooseWidget(
          Modifier.padding(start = spacingSize, top = 32.dp, end = spacingSize).fillMaxWidth(),
          chooseItems,
          selectedText = selectedText,
          isAnswerVisible = viewModel.isSubmitted,
        ) { item ->
          viewModel.onSpeechChanged(item.text)
          // With no blank focused, focusedField is null and no field changes. The answer is still
          // stored under selectedBlankId, which starts as "", an id that never appears in
          // blankIds.
          focusedField?.value = TextFieldValue(item.text, TextRange(item.text.length))
          selectedText.value = item.text
          // Starts from the answerMap seen by this composition and reassigns a fresh copy.
          val newAnswers = answerMap.toMutableMap()
          newAnswers[selectedBlankId.value] = item.text
          answerMap = newAnswers
          // Answers follow blankIds order, with "" for unanswered blanks. Example: blanks [b1, b2]
          // with answerMap {b1: "went"} gives ["went", ""].
          val values = ArrayList<String>()
          for (blankId in blankIds) {
            values.add(answerMap[blankId] ?: "")
          }
          viewModel.onAnswer(values, question)
          // Set only after the answer has been sent; this reveals the explanation card and the
          // next button.
          viewModel.isSubmitted.value = true
        }
        Spacer(Modifier.weight(1f))
        if (isShowLottie) {
          LottieAnimation(composition, { lottieAnimatable.progress }, Modifier.align(Alignment.CenterHorizontally))
        }
      }
      // Drawn over the scrolling content at the bottom of the box, only after submission and only
      // when an explanation text is present.
      if (viewModel.isSubmitted.value && !isNullOrBlankText(question.explanation)) {
        val modifier_5: Modifier = Modifier.align(Alignment.BottomCenter).padding(start = spacingSize, end = spacingSize, bottom = 30.dp).clip(RoundedCornerShape(8.dp)).fillMaxWidth().background(Color(4294966771L)).border(1.dp, Color(4294569390L), RoundedCornerShape(8.dp))
        Box(modifier = modifier_5) {
          Image(painterResource(R.mipmap.ic_explanation), contentDescription = null, modifier = Modifier.align(Alignment.TopStart).size(44.dp))
          val style_1 = customTextStyle(explanationTextColor(), fontSize = 16.sp, lineHeight = 21.sp)
          Text(question.explanation ?: "", Modifier.padding(horizontal = 17.dp, vertical = 20.dp).fillMaxWidth(), style = style_1)
        }
      }
    }
    // The next button row fades in and out over 300 ms as the submitted state changes.
    AnimatedVisibility(visible = viewModel.isSubmitted.value, enter = fadeIn(tween(300)), exit = fadeOut(tween(300))) {
      Row(
        modifier = Modifier.padding(start = 25.dp, end = 25.dp, bottom = 40.dp).fillMaxWidth().height(59.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
      ) {
        val textStyle = customTextStyle(Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val disabledTextStyle = customTextStyle(buttonTextColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        CustomButton(
          modifier = Modifier.width(147.dp),
          height = 59,
          text = nextBtnText.value,
          textStyle = textStyle,
          backgroundColor = buttonContainerColor(),
          backgroundColorDisabled = buttonDisabledColor(),
          disabledTextStyle = disabledTextStyle
        ) {
          // The flag is set before onNext runs, so the star animation is requested even if onNext
          // moves to another question.
          isShowLottie = true
          onNext()
        }
      }
    }
    // Keeps a fixed 20 dp gap below the button area, whether or not the button is shown.
    Spacer(Modifier.height(20.dp))
  }
}
