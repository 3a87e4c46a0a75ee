/*
 * Declares a Gson type token capturing Any, so deserialization targets Object.
 */
package com.tortetra.base.ui.localweb

import com.google.gson.reflect.TypeToken

class SummaryTypeToken : TypeToken<Any?>()
