/*
 * Gson type token that captures BaseBean, so response data can be deserialized into it.
 */
package com.tortetra.biz.user.ui.login.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.BaseBean

class BaseBeanTypeToken : TypeToken<BaseBean>()
