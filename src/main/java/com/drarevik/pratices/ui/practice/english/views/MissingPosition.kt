/*
 * The three places where a word's missing part can sit.
 */
package com.drarevik.pratices.ui.practice.english.views

sealed class MissingPosition {
    object Start : MissingPosition() // 头部缺失
    object End : MissingPosition() // 尾部缺失
    data class Middle(val splitIndex: Int) : MissingPosition() // 中间缺失（指定分割位置）
}
