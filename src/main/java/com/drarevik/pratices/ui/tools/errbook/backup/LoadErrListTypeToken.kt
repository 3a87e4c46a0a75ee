/*
 * Gson type token that parses the page response as a MistakeResData.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

class LoadErrListTypeToken : TypeToken<MistakeResData>()
