/*
 * Gson type token that keeps the UserBean type for typed deserialization.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.UserBean

class LoadCachedUserTypeToken : TypeToken<UserBean>()
