/*
 * Declares a Gson type token used to parse a JSON body into an untyped value.
 */
package com.tortetra.base.ui.localweb

import com.google.gson.reflect.TypeToken

class ChineseWriteDataType : TypeToken<Any>()
