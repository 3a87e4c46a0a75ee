/*
 * Gson type token capturing Any, yielding the untyped Object type.
 */
package com.tortetra.network.util

import com.google.gson.reflect.TypeToken

internal class PostRawBodyTypeToken : TypeToken<Any>()
