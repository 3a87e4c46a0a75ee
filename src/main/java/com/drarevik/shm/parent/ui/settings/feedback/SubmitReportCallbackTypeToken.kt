/*
 * Gson type token for `Boolean?`, used to read a report reply's `data`.
 */
package com.drarevik.shm.parent.ui.settings.feedback

import com.google.gson.reflect.TypeToken

class SubmitReportCallbackTypeToken : TypeToken<Boolean?>()
