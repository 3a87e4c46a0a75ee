/*
 * Holds a nullable list of MathRecogImpLineInfo, so readers must handle both null and empty.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathRecogMutiLineInfo(val imp_line_info: List<MathRecogImpLineInfo>?) : BaseBean()
