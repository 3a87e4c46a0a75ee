/*
 * Type token that lets Gson deserialize JSON into the generic CheckOptionsData type.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CheckOptionsData

internal class CheckOptionsDataType : TypeToken<CheckOptionsData>()
