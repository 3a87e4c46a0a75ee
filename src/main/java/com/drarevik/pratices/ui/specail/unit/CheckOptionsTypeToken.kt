/*
 * Gives Gson a concrete type token for parsing CheckOptionsData.
 */
package com.drarevik.pratices.ui.specail.unit

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CheckOptionsData

class CheckOptionsTypeToken: TypeToken<CheckOptionsData>() {
}
