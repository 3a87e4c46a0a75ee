package com.tortetra.zalretia.shareui.chinese

/**
 * 题面的出题元件：
 *
 *  - [Text] 是要显示的文字；
 *  - [Blank] 是占位。
 */
internal sealed interface PinYinQuestionUnit { data class Text(val text: String) : PinYinQuestionUnit; data object Blank : PinYinQuestionUnit }
