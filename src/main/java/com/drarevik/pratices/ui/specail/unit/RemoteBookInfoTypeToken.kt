/*
 * Gson type token capturing OneBookInfo so JSON parses into that class.
 */
package com.drarevik.pratices.ui.specail.unit

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.OneBookInfo

class RemoteBookInfoTypeToken : TypeToken<OneBookInfo>()
