/*
 * Runs one author-picking quiz question: it shows a title and the options through
 * ShareUIChooseWidget, then a single button that moves on. Picking an option reports its text
 * through onSelect and remembers whether it was the answer. Pressing the button calls onNextClick
 * while the button is enabled. A correct pick advances at once through onNext. Otherwise the
 * answer is revealed, the button is disabled, and onNext follows 3000 ms later.
 */
package com.tortetra.zalretia.shareui.chinese

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.base.views.ShareUIChooseWidget
import com.tortetra.zalretia.base.views.CommonButton

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CnPoetryPickAuthorWidget121(
    modifier: Modifier = Modifier,
    title: String,
    options: List<ChooseItemBean>,
    fontFamily: FontFamily,
    optionalFontFamily: FontFamily? = null,
    hasNext: Boolean = true,
    onSelect: (String) -> Unit,
    onNextClick: () -> Unit,
    onNext: () -> Unit
) {
    // The scope belongs to this composition, so if the widget leaves composition within 3000 ms
    // the delayed onNext is cancelled and never runs.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // 备选列表数据
    val chooseItems = remember {
        mutableStateListOf<ChooseItemBean>()
    }.apply {
        // The same list instance is refilled on every recomposition, so the chooser always holds
        // the current options while its state object stays the same.
        clear()
        addAll(options)
    }

    // These states are remembered without keys, so new title or options do not reset them; only
    // leaving composition does.
    val showAnswer = remember { mutableStateOf(false) }
    val selectedIsAnswer = remember { mutableStateOf(false) }
    val finishEnable = remember { mutableStateOf(true) }
    Column(
        modifier = modifier
            .padding(start = 25.dp, end = 25.dp, top = 20.dp)
            .navigationBarsPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(scrollState)
        ) {
            Text(
                text = title,
                style = commonTextStyle(
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = fontFamily
                )
            )
            ShareUIChooseWidget(
                modifier = Modifier
                    .padding(top = 140.dp)
                    .fillMaxWidth(),
                itemsData = chooseItems,
                style = commonTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = fontFamily
                ),
                showResult = showAnswer,
                displayMode = 1
            ) {
                onSelect(it.text)
                // Each pick overwrites this, so only the last choice decides whether the button
                // advances at once.
                selectedIsAnswer.value = it.isAnswer
            }
        }
        CommonButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp, bottom = 20.dp)
                .width(147.dp),
            59,
            text = if (hasNext) "下一题" else "完成",
            textStyle = commonTextStyle(
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = fontFamily
            ),
            enableState = finishEnable,
            onClick = {
                if (finishEnable.value) {
                    // This is checked before the advance logic, so onNextClick fires only while
                    // the button is still enabled.
                    onNextClick()
                }
                if (showAnswer.value || selectedIsAnswer.value) {
                    // For example, a correct last pick goes straight to onNext, and a wrong pick
                    // or no pick falls to the reveal branch below.
                    onNext()
                } else {
                    //按钮不可点击
                    finishEnable.value = false
                    // This is the same state object given to ShareUIChooseWidget as showResult, so
                    // setting it makes the chooser reveal the answer.
                    showAnswer.value = true
                    coroutineScope.launch {
                        delay(3000)
                        onNext()
                    }
                }
            }
        )
    }
}
