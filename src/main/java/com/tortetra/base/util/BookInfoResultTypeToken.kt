/*
 * Subclasses Gson's TypeToken to capture the generic GradeBookData type for deserialization.
 */
package com.tortetra.base.util

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.GradeBookData

class BookInfoResultTypeToken : TypeToken<GradeBookData>()
