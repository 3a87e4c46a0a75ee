/*
 * Holds a user's id, token, device id, mobile text and flags; hasSetPasscode and children stay
 * reassignable after construction.
 */
package com.tortetra.common.projectbase.model

data class UserInfo(
    val userId: String?,
    val authToken: String?,
    val deviceId: String?,
    val mobileText:String?,
    val needBind:Boolean = true,
    var hasSetPasscode:Int = 0,
    val hasOtherKids:Int = 0,
    var children:List<ChildInfo>? = null
)
