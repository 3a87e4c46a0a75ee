/*
 * Gson type token that carries the plain String type.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken

class StringTypeToken : TypeToken<String>() {}
