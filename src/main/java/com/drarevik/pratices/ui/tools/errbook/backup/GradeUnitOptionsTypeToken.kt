/*
 * Gson type token that parses the selector response as a list of UnitOptionsResData.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

class GradeUnitOptionsTypeToken : TypeToken<List<UnitOptionsResData>>()
