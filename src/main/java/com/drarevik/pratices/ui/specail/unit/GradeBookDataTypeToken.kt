/*
 * Holds GradeBookData's type so Gson can deserialize into it.
 */
package com.drarevik.pratices.ui.specail.unit

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.GradeBookData

class GradeBookDataTypeToken : TypeToken<GradeBookData>()
