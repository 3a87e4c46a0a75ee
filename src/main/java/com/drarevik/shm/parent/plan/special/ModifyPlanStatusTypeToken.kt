/*
 * Declares a Gson TypeToken subclass whose type argument is Any.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.reflect.TypeToken

class ModifyPlanStatusTypeToken : TypeToken<Any>()
