/*
 * Gson type token for Any, used when parsing the save response's data.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.reflect.TypeToken

class SaveProgressTypeToken : TypeToken<Any>()
