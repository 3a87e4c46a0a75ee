/*
 * Gson type token whose target type is plain Any.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

class PreviewTypeToken : TypeToken<Any>()
