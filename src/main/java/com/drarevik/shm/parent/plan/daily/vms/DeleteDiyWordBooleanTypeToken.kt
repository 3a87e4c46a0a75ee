/*
 * Gson type token that reads a value as Boolean.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.reflect.TypeToken

class DeleteDiyWordBooleanTypeToken : TypeToken<Boolean>() {}
