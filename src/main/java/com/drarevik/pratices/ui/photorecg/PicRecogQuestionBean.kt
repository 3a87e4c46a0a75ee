package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

/**
 * Holds one recognized question: its pid and its recognized chars, which may be null.
 */
data class PicRecogQuestionBean(
    val pid: String,
    val chars: List<PicRecogWordBean>?,
) : BaseBean()
