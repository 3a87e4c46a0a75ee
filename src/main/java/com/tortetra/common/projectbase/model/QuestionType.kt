package com.tortetra.common.projectbase.model

/**
 * Codes group by subject: 1xx Chinese, 2xx math, 3xx English; declaration order does not follow
 * numeric order.
 */
enum class QuestionType(val value: Int) {
    //语文题库
    //拼音模块
    CN_PINYIN_100(100),                 //拼音-整体
    /**
     * Chinese codes leave gaps between modules: 100-109, 121-122, 131, 141-142.
     */
    CN_PY_INITIAL_SELECT_101(101),      //拼音-整体认读声母选择
    CN_PY_FINAL_SELECT_102(102),        //拼音-整体认读韵母选择
    CN_PICK_PINYIN_103(103),            //拼音-看拼音认读音节+'听音选音节'
    CN_PY_TONE_MARK_104(104),           //拼音-音节标调
    CN_PY_ZERO_INITIAL_105(105),        //拼音-隔音符号和y/w使用
    CN_PY_TONE_RULE_106(106),           //拼音-三字调和一不变调
    CN_PY_PRONUNCIATION_107(107),       //拼音-读准易错音
    CN_PY_SPELL_NORM_108(108),
    CN_PY_SPELL_JUDGE_109(109),         //拼音-拼读音节判正误
    //古诗模块
    CN_POETRY_AUTHOR_121(121),          //古诗-填诗句和填作者
    CN_POETRY_WRITE_122(122),           //古诗-听写
    //听写模块
    CN_LISTEN_WRITE_131(131),           //选字-看拼音听音选词
    //书写模块
    CN_WRITE_SEQUENCE_CERTAIN_141(141), //书写-确定笔顺
    CN_WRITE_SEQUENCE_RADICAL_142(142), //书写-逐步描笔
    //数学题库：教材名-解决问题
    MATH(201),                          //数学-解决问题通配
    /**
     * Codes 21 and 26 fall outside the 2xx block, so range checks on value miss them.
     */
    MATH_CALCULATE(21),                 //数学计算模块
    MATH_COMPARE(26),                   //比较大小

    //英文题库
    //1.符合已启动的复习方式
    //识字模块
    ENG_READ_CARD_301(301),             //英文抽认卡模块
    //单词模块
    ENG_CN2ENG_302(302),                //英文中英单词理解，中文帮选英文，L1选择题
    ENG_ENG2CN_303(303),                //英文中英单词理解，英文帮选中文，L1选择题
    ENG_LISTEN_ENG_PICK_CN_304(304),    //英文中英单词理解，听英文帮选中文，L1选择题
    ENG_CN_PICK_ENG_VOICE_305(305),     //英文中英单词理解，中文帮选英文读音，L1选择题
    ENG_CHOOSE_RIGHT_SPELL_306(306),    //英文听音选出拼写正确的单词，L1选择题
    ENG_CHOOSE_SPLIT_307(307),          //英文拼读，拖卡片组成单词，L2拖拽题
    ENG_SPELL_WITH_OPTIONS_308(308),    //英文拼读，点击字母组成单词，L2拖拽题
    ENG_SPELL_KEYBOARD_WITH_COUNT_LIMIT_309(309), //英文拼读，选中几个词，键盘输入整个单词，L2键盘题
    ENG_SPELL_KEYBOARD_FREE_310(310),   //识记模块
    //语法模块
    ENG_CLOZE_WITH_OPTIONS_311(311),    //识记模块
    ENG_CLOZE_312(312),                 //听写模块
    ENG_CLOZE_STUDY_313(313),           //掌握模块
}
