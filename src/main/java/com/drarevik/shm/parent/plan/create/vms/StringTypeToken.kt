/*
 * Gives Gson the String type; the plan callback uses it to reread response data as text.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

class StringTypeToken : TypeToken<String>() {
}
