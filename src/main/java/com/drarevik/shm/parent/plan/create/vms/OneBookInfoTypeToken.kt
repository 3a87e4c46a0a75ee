/*
 * Gives Gson the OneBookInfo type for deserialising JSON into it.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.OneBookInfo

class OneBookInfoTypeToken : TypeToken<OneBookInfo>() {
}
