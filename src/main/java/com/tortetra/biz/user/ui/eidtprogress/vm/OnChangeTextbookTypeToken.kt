/*
 * Gson type token for Any, which leaves parsed JSON in Gson's untyped form.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.reflect.TypeToken

class OnChangeTextbookTypeToken : TypeToken<Any>()
