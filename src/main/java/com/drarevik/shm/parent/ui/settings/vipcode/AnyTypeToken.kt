/*
 * Wraps Any in a Gson TypeToken so fromJson can be given its reflected type.
 */
package com.drarevik.shm.parent.ui.settings.vipcode

import com.google.gson.reflect.TypeToken

class AnyTypeToken : TypeToken<Any>()
