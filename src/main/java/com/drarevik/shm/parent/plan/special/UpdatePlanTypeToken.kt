/*
 * Reusable Gson type token that makes Gson deserialize JSON as untyped Any.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.reflect.TypeToken

class UpdatePlanTypeToken : TypeToken<Any>() {
}
