package com.tortetra.biz.user.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.tortetra.base.model.BaseBean

/**
 * 勋章数据类
 * @param badgeId 勋章id
 * @param badgeName 勋章名称
 * @param rule 规则
 * @param message 描述
 * @param badgeIconUrl 图标
 * @param awardedDate 获取日期
 * @param awarded 是否领取
 */
data class MedalBean(
    val badgeId: Int,
    val badgeName: String?,
    val rule: String?,
    val message: String?,
    val badgeIconUrl: String?,
    var awardedDate: String?,
    val awarded: Int = 0,
    private var isOwned: MutableState<Boolean>? = mutableStateOf(awarded == 1)
) : BaseBean() {
    /**
     * Returns the owned state, rebuilding it from awarded when null, so awarded 1 gives true and 0
     * gives false. copy() shares the same state object.
     */
    fun owned(): MutableState<Boolean> {
        return isOwned ?: mutableStateOf(awarded == 1).also {
            isOwned = it
        }
    }
}
