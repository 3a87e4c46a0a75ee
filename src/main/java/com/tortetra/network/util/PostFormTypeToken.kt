/*
 * Gson type token for plain Any; conversions through it give Gson's generic maps, lists and
 * primitives.
 */
package com.tortetra.network.util

import com.google.gson.reflect.TypeToken

class PostFormTypeToken : TypeToken<Any>()
