/*
 * Gson type token that captures TextbookProgressData so it can be parsed with its full type.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.reflect.TypeToken

class FetchCommonTextbookProgressTypeToken : TypeToken<TextbookProgressData>()
