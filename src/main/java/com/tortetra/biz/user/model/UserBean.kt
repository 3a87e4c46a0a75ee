package com.tortetra.biz.user.model

import com.tortetra.base.model.BaseBean
import com.tortetra.common.projectbase.model.UserInfo

data class UserBean(
    val userId: String?,
    val authToken: String?,
    val mobileText: String?,
    val deviceId: String?,
    var kidsList: List<ChildBean>?,

    val needBind: Boolean = true,
    var hasSetPasscode: Int = 0,
    val hasOtherKids: Int = 0,

    ) : BaseBean()

// Marks the current kid as selected (falling back to the last kid), fills in the device id
// and recomputes whether binding is needed
fun UserBean.withSelectedKid(
    currentUser: UserInfo?,
    currentKidId: String
): UserBean {
    val targetKidId = when {
        // Keep the current kid only if listed; otherwise select the last kid, or none when the
        // list is null or empty.
        kidsList?.firstOrNull { it.kidId == currentKidId }?.kidId != null -> currentKidId
        kidsList?.isNotEmpty() == true -> kidsList?.last()?.kidId
        else -> null
    }
    /**
     * An existing device id wins over the user's; binding is needed unless both user id and token
     * are non-blank.
     */
    return copy(
        deviceId = deviceId ?: currentUser?.deviceId,
        kidsList = kidsList?.map {
            it.copy(isSelected =  it.kidId == targetKidId)
        },
        needBind = !(userId?.isNotBlank() == true && authToken?.isNotBlank() == true)
    )
}
