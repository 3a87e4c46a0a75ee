/*
 * Gson type token for deserializing JSON into KidSubjectInfo.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.reflect.TypeToken

class KidSubjectInfoTypeToken : TypeToken<KidSubjectInfo>()
