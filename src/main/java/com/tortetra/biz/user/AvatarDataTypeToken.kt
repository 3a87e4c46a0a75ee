/*
 * Gson type token that carries the generic type AvatarData.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken

class AvatarDataTypeToken : TypeToken<AvatarData>() {}
