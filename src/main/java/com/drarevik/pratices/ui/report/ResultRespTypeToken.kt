/*
 * A Gson type token that captures ResultResp, so its full Type is available at runtime for
 * deserialization.
 */
package com.drarevik.pratices.ui.report

import com.google.gson.reflect.TypeToken

internal class ResultRespTypeToken : TypeToken<ResultResp>()
