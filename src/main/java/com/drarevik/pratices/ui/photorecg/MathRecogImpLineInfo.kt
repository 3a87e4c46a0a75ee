/*
 * Pairs one MathRecogImpLineRect with two integer fields, total_score and rec_rejection.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathRecogImpLineInfo(
        val imp_line_rect: MathRecogImpLineRect,
        val total_score: Int,
        val rec_rejection: Int
) : BaseBean()
