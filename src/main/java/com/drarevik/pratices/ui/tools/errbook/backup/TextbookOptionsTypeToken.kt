/*
 * Subclassing TypeToken keeps the List<UnitOptionsResData> element type at runtime, so Gson can
 * deserialize the list.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

class TextbookOptionsTypeToken : TypeToken<List<UnitOptionsResData>>()
