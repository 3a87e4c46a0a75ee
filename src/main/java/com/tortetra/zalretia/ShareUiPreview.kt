/*
 * Declares Compose previews for the IDE. One renders the whole catalog, two render the 10x pinyin
 * practice view from mock cases at indexes 0 and 3, and one renders the 100 view with an inline
 * option list. Every lambda passed is empty, so each preview shows a static layout only.
 */
package com.tortetra.zalretia

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview

import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.catalog.ShareUiCatalog
import com.tortetra.zalretia.shareui.chinese.CnPinYinPracticeView100
import com.tortetra.zalretia.shareui.chinese.CnPinYinPracticeView10x
import com.tortetra.zalretia.shareui.chinese.ShareUiChineseMocks

@Preview(showBackground = true)
@Composable
fun ShareUiCatalogPreview() {
    ShareUiCatalog()
}

@Preview(
    name = "PinYin Practice 10x 101",
    widthDp = 390,
    heightDp = 760,
    showBackground = true
)
@Composable
fun CnPinYinPracticeView10xInitialPreview() {
    CnPinYinPracticeView10xPreviewContent(selectedQuestionIndex = 0)
}

@Preview(
    name = "PinYin Practice 10x 104",
    widthDp = 390,
    heightDp = 760,
    showBackground = true
)
@Composable
fun CnPinYinPracticeView10xTonePreview() {
    CnPinYinPracticeView10xPreviewContent(selectedQuestionIndex = 3)
}

@Composable
private fun CnPinYinPracticeView10xPreviewContent(
    selectedQuestionIndex: Int
) {
    // This indexes the mock list directly, so an index at or past its size throws. Index 3 needs
    // at least four cases.
    val question = ShareUiChineseMocks.pinYinPracticeView10xCases()[selectedQuestionIndex]
    // The title joins the question type, a period, a space and the title. For example, a type 7
    // with title T gives "7. T".
    CnPinYinPracticeView10x(
        Modifier,
        "${question.questionType}. " + question.title,
        question.options,
        FontFamily.SansSerif,
        true,
        {},
        {},
        {}
    )
}

@Preview(
    heightDp = 760,
    showBackground = true,
    widthDp = 390
)
@Composable
fun CnPinYinPracticeView100Preview() {
    // In each option, text equals displayText, and the ids run 1 to 4.
    val tool = listOf(
        ChooseItemBean(id = 1, text = "en", displayText = "en"),
        ChooseItemBean(id = 2, text = "an", displayText = "an"),
        ChooseItemBean(id = 3, text = "eng", displayText = "eng"),
        ChooseItemBean(id = 4, text = "un", displayText = "un"),
    )
    // The template string has three |____| gaps, and the list passed after the options holds three
    // strings, with "eng" repeated.
    CnPinYinPracticeView100(
        Modifier,
        "按顺序补全缺失的鼻韵母（多选）",
        "an |____| in un |____| ang |____| ing ong",
        tool,
        true,
        listOf("en", "eng", "eng"),
        FontFamily.SansSerif,
        FontFamily.Serif,
        true,
        { _, _ -> },
        {},
        {},
        {}
    )
}
