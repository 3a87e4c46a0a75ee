/*
 * Holds a nullable mutable list of RecogLineCharsBean entries plus a direction, a count and a Long
 * id, each nullable.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class RecogResultData(val words_result: MutableList<RecogLineCharsBean>?, val direction: Int?,
                           val words_result_num: Int?, val log_id: Long?): BaseBean()
