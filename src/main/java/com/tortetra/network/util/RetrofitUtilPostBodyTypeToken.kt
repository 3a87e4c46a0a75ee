/*
 * Gson type token that captures Any for untyped JSON parsing.
 */
package com.tortetra.network.util

import com.google.gson.reflect.TypeToken

class RetrofitUtilPostBodyTypeToken : TypeToken<Any>()
