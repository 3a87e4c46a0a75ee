/*
 * Type token that lets Gson deserialize JSON into the generic UserBean type.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.UserBean

internal class UserBeanType : TypeToken<UserBean>()
