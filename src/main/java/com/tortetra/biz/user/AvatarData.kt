/*
 * Pairs an avatar's base64 string with its part choices and clothes colour; all nullable.
 */
package com.tortetra.biz.user

import com.tortetra.base.model.BaseBean

data class AvatarData(
    val base64: String?,
    val avatar: AvatarDIYData?,
    val clothesColor: String?,
) : BaseBean()
