/*
 * A speech entry whose qid, or pid when qid is blank, selects questions for filtering.
 */
package com.drarevik.pratices.ui.questionpreview

import com.tortetra.base.model.BaseBean

data class SpeechStatusBean(
    val pid: String,
    val qid: String?,
    val speechUrl: String?,
    val speechKey: String?,
) : BaseBean()
