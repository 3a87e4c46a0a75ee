/*
 * Shows a question as a title, one character in a grid cell and a list of options, all scrolling
 * above a fixed bottom button. Three remembered flags connect the parts. Picking an option records
 * whether that pick was the answer. A button click then either advances at once, or shows the
 * answer, disables the button and advances after three seconds. The reveal-and-wait path is taken
 * when the last pick was wrong or when nothing was picked.
 */
package com.tortetra.zalretia.shareui.chinese

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import com.tortetra.zalretia.base.HORI_PADDING
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.views.ShareUIChooseWidget
import com.tortetra.zalretia.base.views.ShareUiHanziGridText

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 选择题：标题 + 汉字格展示 + 选项列表 + 底部按钮。
 *
 * @param modifier 外部传入的 Modifier。
 * @param title 题首说明。
 * @param character 汉字格中展示的文字。
 * @param options 候选项。
 * @param fontFamily 标题、选项与按钮文字使用的字体。
 * @param fallbackFontFamily 汉字格使用的字体；传 null 时沿用 [fontFamily]。
 * @param hasNext 为 true 时底部按钮显示“下一题”；为 false 时显示“完成”。
 * @param onSelect 用户选择某个候选后回调，参数为候选文本。
 * @param onNextClick 按钮处于可用状态时点击底部按钮回调。
 * @param onNext 进入下一题或完成时回调；未答对时会先展示答案，3 秒后再回调。
 */
@Composable
fun CnWordPicPinYinWidget103(
    modifier: Modifier = Modifier,
    title: String,
    character: String,
    options: List<ChooseItemBean>,
    fontFamily: FontFamily,
    fallbackFontFamily: FontFamily? = null,
    hasNext: Boolean = true,
    onSelect: (String) -> Unit,
    onNextClick: () -> Unit,
    onNext: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // The list is cleared and refilled from options on every recomposition, so the widget always
    // gets the latest options argument and never keeps stale items.
    val chooseItems = remember { mutableStateListOf<ChooseItemBean>() }
    chooseItems.clear()
    chooseItems.addAll(options)
    // These flags are remembered without keys. They keep their values across recompositions of
    // this call site, even when title or options change.
    val showAnswer = remember { mutableStateOf(false) }
    val hasClickTrue = remember { mutableStateOf(false) }
    // This flag starts true, so the button begins enabled; it is passed below as enableState and
    // is set to false only when the answer is revealed.
    val hasCallbackFinished = remember { mutableStateOf(true) }

    Column(
        modifier = modifier
            .padding(start = HORI_PADDING, top = 20.dp, end = HORI_PADDING)
            .navigationBarsPadding(),
    ) {
        // The weight(1f) makes this scrolling area take all height left over after the button,
        // which keeps the button pinned to the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
        ) {
            Text(
                text = title,
                style = commonTextStyle(
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily,
                ),
            )

            ShareUiHanziGridText(
                character,
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 60.dp)
                    .size(101.dp),
                fallbackFontFamily ?: fontFamily,
                Color(0xFFC0B5F6),
                color_111,
            )

            // The showAnswer state object itself is passed, so setting it to true in the button
            // handler lets the option widget show the result.
            ShareUIChooseWidget(
                modifier = Modifier
                    .padding(top = 70.dp)
                    .fillMaxWidth(),
                itemsData = chooseItems,
                style = commonTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily,
                ),
                showResult = showAnswer,
            ) { bean ->
                onSelect(bean.text)
                // Only the latest pick counts: picking the answer and then a wrong option leaves
                // this false.
                hasClickTrue.value = bean.isAnswer
            }
        }

        CommonButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp, bottom = 20.dp)
                .width(147.dp),
            size = 59,
            text = if (hasNext) "下一题" else "完成",
            textStyle = commonTextStyle(
                color = Color(0xFFFFFFFF),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = fontFamily,
            ),
            enableState = hasCallbackFinished,
        ) {
            // onNextClick runs only while the button is enabled, but the branch below runs on
            // every click regardless of that flag.
            if (hasCallbackFinished.value) {
                onNextClick()
            }
            // 未答对且尚未展示答案时：先展示答案并禁用按钮，3 秒后再进入下一步
            if (!showAnswer.value && !hasClickTrue.value) {
                // Example: after a wrong pick both flags are false, so the button is disabled, the
                // answer is shown, and onNext fires 3000 ms later.
                hasCallbackFinished.value = false
                showAnswer.value = true
                // The job runs in rememberCoroutineScope, so it is cancelled if this composable
                // leaves composition before the delay ends, and onNext then does not run.
                coroutineScope.launch {
                    delay(3000L)
                    onNext()
                }
            } else {
                // This branch is reached when the last pick was the answer, or when showAnswer is
                // already true; onNext runs with no delay.
                onNext()
            }
        }
    }
}
