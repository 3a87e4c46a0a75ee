/*
 * Wraps a single non-null list of MathRecogResultLineWordResult entries, named line_word_result.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathRecogResultData(val line_word_result: List<MathRecogResultLineWordResult>) :
        BaseBean()
