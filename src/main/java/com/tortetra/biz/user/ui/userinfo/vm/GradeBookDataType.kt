/*
 * Type token that lets Gson deserialize JSON into the generic GradeBookData type.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.GradeBookData

internal class GradeBookDataType : TypeToken<GradeBookData>()
