package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

/**
 * 首页卡片内容 Bean
 *
 * @property type 卡片类型
 * @property img 图片地址
 * @property jumpUrl 跳转地址
 * @property wordType 字词类型
 * @property word 词语
 * @property speechUrl 发音地址
 * @property explain 解释
 * @property pinyin 拼音
 * @property strokeCount 笔画数
 * @property radical 部首
 * @property structure 结构
 * @property phrases 词语搭配
 * @property hanziSvgJsonUrl SVG动画地址
 * @property tempSessionId 会话ID
 * @property ipa 国际音标
 * @property sentence 代表句
 * @property sentenceCn 代表句翻译
 */
data class HomeCardItemBean(
    val type: String? = null,
    val img: String? = null,
    val jumpUrl: String? = null,
    // 语文
    val wordType: String? = null,
    val word: String? = null,
    val speechUrl: String? = null,
    val explain: String? = null,
    val pinyin: String? = null,
    val strokeCount: Int = 0,
    val radical: String? = null,
    val structure: String? = null,
    val phrases: String? = null,
    val hanziSvgJsonUrl: String? = null,
    val tempSessionId: String? = null,
    // 英语
    val ipa: String? = null,
    val sentence: String? = null,
    val sentenceCn: String? = null,
    val image: String? = null,
) : BaseBean()
