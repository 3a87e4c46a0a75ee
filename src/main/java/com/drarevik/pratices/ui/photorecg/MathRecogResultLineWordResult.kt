/*
 * Carries word start and end coordinates, word texts and float values as separate lists.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathRecogResultLineWordResult(
    val beg_pos_x: List<Int>,
    val beg_pos_y: List<Int>,
    val end_pos_x: List<Int>,
    val end_pos_y: List<Int>,
    val word_content: List<String>,
    val word_gwpp: List<Float>,
) : BaseBean()
