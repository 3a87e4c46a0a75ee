/*
 * Gives Gson a reusable type token for deserializing OneBookInfo.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.OneBookInfo

class OneBookInfoTypeToken : TypeToken<OneBookInfo>()
