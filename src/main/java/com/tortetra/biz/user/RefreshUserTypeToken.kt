/*
 * Gson type token for List<ChildBean?>, whose elements may be null.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.ChildBean

class RefreshUserTypeToken : TypeToken<List<ChildBean?>>()
