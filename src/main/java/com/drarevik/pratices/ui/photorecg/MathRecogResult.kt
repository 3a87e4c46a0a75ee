/*
 * Groups integer and string attributes, a multi_line_info that may be null, and a non-null
 * recog_result list.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathRecogResult(
        val attr_exception: Int,
        val category: String,
        val multi_line_info: MathRecogMutiLineInfo?,
        val recog_result: List<MathRecogResultData>,
        val version: String
) : BaseBean()
