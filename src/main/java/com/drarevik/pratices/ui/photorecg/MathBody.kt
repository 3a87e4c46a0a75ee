/*
 * Outermost holder: an integer code plus a MathBodyData payload, which nests down to
 * MathRecogResult.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathBody(val code: Int, val data: MathBodyData) : BaseBean()
