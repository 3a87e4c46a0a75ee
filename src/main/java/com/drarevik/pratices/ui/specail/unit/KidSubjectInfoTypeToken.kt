/*
 * Holds KidSubjectInfo's type for Gson, used by BookInfoCallback's conversion.
 */
package com.drarevik.pratices.ui.specail.unit

import com.drarevik.shm.parent.plan.daily.vms.KidSubjectInfo
import com.google.gson.reflect.TypeToken

class KidSubjectInfoTypeToken : TypeToken<KidSubjectInfo>()
