/*
 * Declares a named Gson TypeToken subclass that captures the type Any.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.reflect.TypeToken

class ModifyPlayTypeToken : TypeToken<Any>()
