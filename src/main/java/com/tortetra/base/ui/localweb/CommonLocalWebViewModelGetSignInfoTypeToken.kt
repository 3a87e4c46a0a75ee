/*
 * Declares a Gson type token that captures SignInfo for generic deserialization.
 */
package com.tortetra.base.ui.localweb

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.SignInfo

class CommonLocalWebViewModelGetSignInfoTypeToken : TypeToken<SignInfo>()
