/*
 * Gson type token for `Any?`, used to convert a feedback reply's `data`.
 */
package com.drarevik.shm.parent.ui.settings.feedback

import com.google.gson.reflect.TypeToken

class SubmitCallbackTypeToken : TypeToken<Any?>()
