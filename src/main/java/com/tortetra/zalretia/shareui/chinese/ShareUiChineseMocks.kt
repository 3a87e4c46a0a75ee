/*
 * Supplies a fixed set of pinyin multiple-choice questions as PinYinPractice10xMockCase values,
 * each carrying its answer choices as ChooseItemBean items. The object holds no state, and its
 * single function builds every case and option anew on each call, so lists from separate calls
 * share no instances. No order of calls is required. The cases cover initials, finals,
 * whole-syllable recognition, tone placement, zero-initial syllables, reading disambiguation and
 * spelling rules. Their data is written inline rather than loaded from anywhere.
 */
package com.tortetra.zalretia.shareui.chinese

import com.tortetra.zalretia.base.views.ChooseItemBean

/**
 * 汉语拼音练习的 Mock 题目，供 PinYinPracticeView10x 预览。
 * 每条：题型编号、题型名称、出题题干、4 个选项。
 */
object ShareUiChineseMocks {

    /**
     * Returns nine cases in a fixed order with questionType running from 101 to 109, one per type.
     * Option ids restart at 1 through 4 inside each case, so an id identifies an option only
     * together with its case. Exactly one option per case sets isAnswer = true, and the rest leave
     * it to the ChooseItemBean default. In most options text and displayText match, but in types
     * 104 and 107 text encodes the tone as a trailing digit while displayText shows the tone mark.
     * For example, text "ma1" is displayed as "mā", and "hang2" as "háng".
     */
    fun pinYinPracticeView10xCases(): List<PinYinPractice10xMockCase> = listOf(
        PinYinPractice10xMockCase(
            questionType = 101,
            questionTypeName = "声母选择",
            title = "“妈”的拼音里，声母是哪个？",
            options = listOf(
                ChooseItemBean(id = 1, text = "m", displayText = "m", isAnswer = true),
                ChooseItemBean(id = 2, text = "a", displayText = "a"),
                ChooseItemBean(id = 3, text = "ma", displayText = "ma"),
                ChooseItemBean(id = 4, text = "ā", displayText = "ā"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 102,
            questionTypeName = "韵母选择",
            title = "“春”的拼音里，韵母是哪个？",
            options = listOf(
                ChooseItemBean(id = 1, text = "un", displayText = "un", isAnswer = true),
                ChooseItemBean(id = 2, text = "ch", displayText = "ch"),
                ChooseItemBean(id = 3, text = "c", displayText = "c"),
                ChooseItemBean(id = 4, text = "u", displayText = "u"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 103,
            questionTypeName = "整体认读识别",
            title = "下面哪个音节属于整体认读音节？",
            options = listOf(
                ChooseItemBean(id = 1, text = "zhi", displayText = "zhi", isAnswer = true),
                ChooseItemBean(id = 2, text = "an", displayText = "an"),
                ChooseItemBean(id = 3, text = "mei", displayText = "mei"),
                ChooseItemBean(id = 4, text = "kuo", displayText = "kuo"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 104,
            questionTypeName = "声调标注",
            title = "“妈”的正确读音是哪个？",
            options = listOf(
                ChooseItemBean(id = 1, text = "ma1", displayText = "mā", isAnswer = true),
                ChooseItemBean(id = 2, text = "ma2", displayText = "má"),
                ChooseItemBean(id = 3, text = "ma3", displayText = "mǎ"),
                ChooseItemBean(id = 4, text = "ma4", displayText = "mà"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 105,
            questionTypeName = "零声母选择",
            title = "下面哪个音节是零声母音节？",
            options = listOf(
                ChooseItemBean(id = 1, text = "ai", displayText = "ai", isAnswer = true),
                ChooseItemBean(id = 2, text = "mai", displayText = "mai"),
                ChooseItemBean(id = 3, text = "cai", displayText = "cai"),
                ChooseItemBean(id = 4, text = "sai", displayText = "sai"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 106,
            questionTypeName = "标调规则",
            title = "复韵母“iu”标调时，声调应标在哪个字母上？",
            options = listOf(
                ChooseItemBean(id = 1, text = "i", displayText = "i"),
                ChooseItemBean(id = 2, text = "u", displayText = "u", isAnswer = true),
                ChooseItemBean(id = 3, text = "两个都可以", displayText = "两个都可以"),
                ChooseItemBean(id = 4, text = "都不标", displayText = "都不标"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 107,
            questionTypeName = "读音辨析",
            title = "“银行”里的“行”，正确读音是哪个？",
            options = listOf(
                ChooseItemBean(id = 1, text = "hang2", displayText = "háng", isAnswer = true),
                ChooseItemBean(id = 2, text = "xing2", displayText = "xíng"),
                ChooseItemBean(id = 3, text = "hang4", displayText = "hàng"),
                ChooseItemBean(id = 4, text = "xing4", displayText = "xìng"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 108,
            questionTypeName = "拼写规范",
            title = "下面哪个拼音拼写是规范的？",
            options = listOf(
                ChooseItemBean(id = 1, text = "lue", displayText = "lue"),
                ChooseItemBean(id = 2, text = "lüe", displayText = "lüe", isAnswer = true),
                ChooseItemBean(id = 3, text = "lu:e", displayText = "lu:e"),
                ChooseItemBean(id = 4, text = "lv e", displayText = "lv e"),
            ),
        ),
        PinYinPractice10xMockCase(
            questionType = 109,
            questionTypeName = "拼写判断",
            title = "判断“jü”这个拼写是否正确。",
            options = listOf(
                ChooseItemBean(id = 1, text = "正确", displayText = "正确"),
                ChooseItemBean(id = 2, text = "错误", displayText = "错误", isAnswer = true),
                ChooseItemBean(id = 3, text = "应写作 ju", displayText = "应写作 ju"),
                ChooseItemBean(id = 4, text = "应写作 jv", displayText = "应写作 jv"),
            ),
        ),
    )
}
