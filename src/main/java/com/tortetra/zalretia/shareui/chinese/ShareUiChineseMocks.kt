package com.tortetra.zalretia.shareui.chinese

import com.tortetra.zalretia.base.views.ChooseItemBean

/**
 * 汉语拼音练习的 Mock 题目，供 PinYinPracticeView10x 预览。
 * 每条：题型编号、题型名称、出题题干、4 个选项。
 */
object ShareUiChineseMocks {

    /**
     * Builds a new list on every call, so callers may keep or reorder the result without affecting
     * later calls. It holds nine cases, with questionType running 101 to 109 in order. Each case
     * has exactly four options, OptionId 1 to 4, and exactly one of them sets IsCurrect = true.
     * That correct option is not always OptionId 1: cases 106, 108 and 109 mark OptionId 2. A
     * preview that checks answers must therefore read IsCurrect rather than assume a position. For
     * the tone cases 104 and 107, Content and PlainContent differ. Content carries a syllable plus
     * a trailing tone digit, while PlainContent carries the tone-marked form; for example "ma1"
     * pairs with "mā" and "hang2" with "háng". In every other case the two fields are the same
     * string. Some values are kept deliberately non-standard as wrong answers, such as "lu:e", "lv
     * e" and "jü", so they must not be normalised.
     */
    fun pinYinPracticeView10xCases(): List<PinYinPractice10xMockCase> = listOf(
        PinYinPractice10xMockCase(
            questionType = 101,
            questionTypeName = "声母选择",
            title = "“妈”的拼音里，声母是哪个？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "m", PlainContent = "m", IsCurrect = true),
                ChooseItemBean(OptionId = 2, Content = "a", PlainContent = "a"),
                ChooseItemBean(OptionId = 3, Content = "ma", PlainContent = "ma"),
                ChooseItemBean(OptionId = 4, Content = "ā", PlainContent = "ā"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 102,
            questionTypeName = "韵母选择",
            title = "“春”的拼音里，韵母是哪个？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "un", PlainContent = "un", IsCurrect = true),
                ChooseItemBean(OptionId = 2, Content = "ch", PlainContent = "ch"),
                ChooseItemBean(OptionId = 3, Content = "c", PlainContent = "c"),
                ChooseItemBean(OptionId = 4, Content = "u", PlainContent = "u"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 103,
            questionTypeName = "整体认读识别",
            title = "下面哪个音节属于整体认读音节？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "zhi", PlainContent = "zhi", IsCurrect = true),
                ChooseItemBean(OptionId = 2, Content = "an", PlainContent = "an"),
                ChooseItemBean(OptionId = 3, Content = "mei", PlainContent = "mei"),
                ChooseItemBean(OptionId = 4, Content = "kuo", PlainContent = "kuo"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 104,
            questionTypeName = "声调标注",
            title = "“妈”的正确读音是哪个？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "ma1", PlainContent = "mā", IsCurrect = true),
                ChooseItemBean(OptionId = 2, Content = "ma2", PlainContent = "má"),
                ChooseItemBean(OptionId = 3, Content = "ma3", PlainContent = "mǎ"),
                ChooseItemBean(OptionId = 4, Content = "ma4", PlainContent = "mà"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 105,
            questionTypeName = "零声母选择",
            title = "下面哪个音节是零声母音节？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "ai", PlainContent = "ai", IsCurrect = true),
                ChooseItemBean(OptionId = 2, Content = "mai", PlainContent = "mai"),
                ChooseItemBean(OptionId = 3, Content = "cai", PlainContent = "cai"),
                ChooseItemBean(OptionId = 4, Content = "sai", PlainContent = "sai"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 106,
            questionTypeName = "标调规则",
            title = "复韵母“iu”标调时，声调应标在哪个字母上？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "i", PlainContent = "i"),
                ChooseItemBean(OptionId = 2, Content = "u", PlainContent = "u", IsCurrect = true),
                ChooseItemBean(OptionId = 3, Content = "两个都可以", PlainContent = "两个都可以"),
                ChooseItemBean(OptionId = 4, Content = "都不标", PlainContent = "都不标"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 107,
            questionTypeName = "读音辨析",
            title = "“银行”里的“行”，正确读音是哪个？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "hang2", PlainContent = "háng", IsCurrect = true),
                ChooseItemBean(OptionId = 2, Content = "xing2", PlainContent = "xíng"),
                ChooseItemBean(OptionId = 3, Content = "hang4", PlainContent = "hàng"),
                ChooseItemBean(OptionId = 4, Content = "xing4", PlainContent = "xìng"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 108,
            questionTypeName = "拼写规范",
            title = "下面哪个拼音拼写是规范的？",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "lue", PlainContent = "lue"),
                ChooseItemBean(OptionId = 2, Content = "lüe", PlainContent = "lüe", IsCurrect = true),
                ChooseItemBean(OptionId = 3, Content = "lu:e", PlainContent = "lu:e"),
                ChooseItemBean(OptionId = 4, Content = "lv e", PlainContent = "lv e"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 109,
            questionTypeName = "拼写判断",
            title = "判断“jü”这个拼写是否正确。",
            options = listOf(
                ChooseItemBean(OptionId = 1, Content = "正确", PlainContent = "正确"),
                ChooseItemBean(OptionId = 2, Content = "错误", PlainContent = "错误", IsCurrect = true),
                ChooseItemBean(OptionId = 3, Content = "应写作 ju", PlainContent = "应写作 ju"),
                ChooseItemBean(OptionId = 4, Content = "应写作 jv", PlainContent = "应写作 jv"),
            ),
        ),
    )
}
