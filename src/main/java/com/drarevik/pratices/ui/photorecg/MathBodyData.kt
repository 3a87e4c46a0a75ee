/*
 * Wraps exactly one MathRecogResult, held in the property ITRResult.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathBodyData(val ITRResult: MathRecogResult) : BaseBean()
