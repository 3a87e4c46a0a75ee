/*
 * Holds a sensitive flag, false by default, and an optional error message.
 */
package com.tortetra.biz.user.ui.userinfo.vm

data class NicknameCheckResult(
    val sensitive: Boolean = false,
    val errorMessage: String? = null
)
