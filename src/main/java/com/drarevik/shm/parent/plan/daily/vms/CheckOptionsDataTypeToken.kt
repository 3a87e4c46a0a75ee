/*
 * Gives Gson the exact CheckOptionsData type for deserializing JSON.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CheckOptionsData

internal class CheckOptionsDataTypeToken : TypeToken<CheckOptionsData>()
