/*
 * Immutable BaseBean record grouping a question's ids, answer text, duration, base64 images and
 * OCR characters.
 */
package com.drarevik.pratices.ui.report

import com.tortetra.base.model.BaseBean

data class QuestionParam(
    val pid: String,
    val qid: String,
    val status:Int,
    val kidAnswer:String,
    val itemDuration: Int,
    val imgBase64: List<String>,
    val ocrChars: List<String>,
    val ptype: Int? =0,
    val questionIndex:Int? = 0,
    val kidAnswers: List<String>? = emptyList(),
    val strokeIndex: List<Int>? = null,
    val markModel:String = ""
): BaseBean()
