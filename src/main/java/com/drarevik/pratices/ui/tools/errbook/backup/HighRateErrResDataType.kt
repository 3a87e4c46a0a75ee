/*
 * Gives Gson a TypeToken subclass that carries the HighRateErrResData type.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

class HighRateErrResDataType : TypeToken<HighRateErrResData>() {
}
