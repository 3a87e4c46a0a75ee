/*
 * Gson type token that keeps the ChildInfo type for typed deserialization.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.ChildInfo

class EditChildInfoTypeToken : TypeToken<ChildInfo>()
