/*
 * Groups Chinese, math and English mistake counts under a type, with summary defaulting to
 * "happy".
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

data class HomeMistakeCardBean(
    val type: String? = null,
    val chinese: HomeMistakeBean? = null,
    val math: HomeMistakeBean? = null,
    val english: HomeMistakeBean? = null,
    val summary: String? = "happy"
) : BaseBean()
