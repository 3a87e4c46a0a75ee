/*
 * A Gson type token capturing SignInfo; SignInfoCallback uses its Type to parse the response data.
 */
package com.drarevik.pratices.ui.report

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.SignInfo

internal class SignInfoTypeToken : TypeToken<SignInfo>()
