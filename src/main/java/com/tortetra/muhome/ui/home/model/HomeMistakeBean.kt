/*
 * One subject's mistake count; when omitted, subject defaults to 1 and mistakeCount to 0.
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

data class HomeMistakeBean(
    val subject: Int? = 1,
    val mistakeCount: Int? = 0
) : BaseBean()
