/*
 * Renders a Chinese-to-English choice question as a prompt, a list of options built from the
 * question, and a button. Tapping an option saves its text locally and passes it to the view
 * model. The button submits the saved text for this question and then calls onNext, in that order.
 */
package com.drarevik.pratices.ui.practice.english.views.englishchoosewidget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.tortetra.base.getSpacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.ColorBlue2
import com.tortetra.ui.theme.ColorPurple3
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.ColorWhiteBg
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding

/**
 * The button label comes from nextBtnText on each recomposition, so the caller can change the
 * label by writing to that state.
 */
@Composable
fun EnglishCn2EngView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    nextBtnText: MutableState<String>,
    isPlaying: MutableState<Boolean>,

    viewModel: EnglishPracticeViewModel,

    onPlayAudio: (question: QuestionBean) -> Unit,
    onNext: () -> Unit
) {

    // Scroll state for the content column, so a long prompt or option list scrolls while the
    // button stays fixed below it.
    val scrollState = rememberScrollState()

    // Holds the text of the last tapped option. It starts empty, so pressing the button before any
    // tap passes an empty string to onAnswer.
    val selectedText = remember { mutableStateOf("") }

    // Keyed on qid and options, so the beans are rebuilt only when the question or its option list
    // changes, not on every recomposition.
    val items = remember(question.qid, question.options) {
        // Each option becomes a bean whose id is its list index. isAnswer is true when the
        // option's text equals the last entry of answers: answers ["a", "apple"] marks the option
        // with text "apple". Null options give an empty list.
        question.options?.mapIndexed { index, item ->
            ChooseItemBean(
                id = index,
                text = item.text ?: "",
                displayText = item.content?:"",
                isAnswer = question.answers?.last().equals(item.text)
            )
        } ?: emptyList()
    }

    // Pads for the navigation bar so the bottom button is not drawn behind it.
    Column(
        modifier = modifier
            .safeNavigationBarsPadding()
    ) {

        // weight(1f) gives this scrolling column all the height the button leaves free, which
        // keeps the button pinned at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shows the question prompt above the options, or nothing if content is null.
            Text(
                text = question.content ?: "",
                modifier = Modifier.padding(top = 50.dp),
                style = customTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                ),
            )

            // 选择题目
            EngChooseWidget(
                modifier = Modifier
                    .padding(
                        start = getSpacingSize(),
                        top = 70.dp,
                        end = getSpacingSize()
                    )
                    .fillMaxWidth(),
                itemsData = items,
            ) {
                // Keeps the tapped text for the button press, and the view model also hears of the
                // change at once.
                selectedText.value = it.text
                viewModel.onSpeechChanged(it.text)
            }

            // Leaves a gap below the options at the end of the scrolled content.
            Spacer(modifier = Modifier.size(20.dp))

        }

        // 操作按钮
        CustomButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 20.dp)
                .width(147.dp),
            height = 59,
            text = nextBtnText.value,
            textStyle = customTextStyle(
                color = ColorWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            ),
            backgroundColor = ColorBlue2,
            shadowColor = ColorPurple3,
            disabledTextStyle = customTextStyle(
                color = ColorWhiteBg,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
        ) {
                // Records the answer with the view model before onNext moves on, so the submission
                // belongs to the question still shown.
                viewModel.onAnswer(selectedText.value, question)
                onNext()

        }

    }
}
