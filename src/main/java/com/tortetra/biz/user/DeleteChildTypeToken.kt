/*
 * Gson type token that keeps List<ChildBean> for typed list deserialization.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.ChildBean

class DeleteChildTypeToken : TypeToken<List<ChildBean>>()
