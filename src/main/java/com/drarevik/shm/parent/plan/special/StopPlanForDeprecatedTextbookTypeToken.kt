/*
 * A Gson TypeToken subclass for deserializing a value as Any.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.reflect.TypeToken

class StopPlanForDeprecatedTextbookTypeToken : TypeToken<Any>()
