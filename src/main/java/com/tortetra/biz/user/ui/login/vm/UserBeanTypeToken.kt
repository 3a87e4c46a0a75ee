/*
 * A Gson type token that captures UserBean as the target type for deserialization.
 */
package com.tortetra.biz.user.ui.login.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.UserBean

class UserBeanTypeToken : TypeToken<UserBean>() {}
