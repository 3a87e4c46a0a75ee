/*
 * Gson type token that captures GradeBookData for the typed parse in FetchBooksCallback.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.GradeBookData

class FetchBooksCallbackTypeToken : TypeToken<GradeBookData>()
