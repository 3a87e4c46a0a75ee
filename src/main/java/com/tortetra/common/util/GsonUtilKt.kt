/*
 * Wraps Gson. decodeJson is reified, so its anonymous TypeToken keeps full generic types such as
 * List<Foo>, while toJson2 serializes using the runtime class of data.
 */
@file:JvmName("GsonUtilKt")

package com.tortetra.common.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T> decodeJson(json: String, gson: Gson = Gson()): T =
        gson.fromJson(json, object : TypeToken<T>() {}.type)

fun <T> toJson2(data: T, gson: Gson = Gson()) : String{
    return gson.toJson(data)
}
