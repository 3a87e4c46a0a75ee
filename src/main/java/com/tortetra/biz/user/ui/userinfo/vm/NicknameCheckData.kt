package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.base.model.BaseBean

/**
 * 昵称校验返回数据。
 *
 * @property sensitive 是否敏感。
 */
data class NicknameCheckData(
    val sensitive: Boolean
) : BaseBean()
