/*
 * Gson type token used to read a JSON reply as PrePayAliResData.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.reflect.TypeToken

class PayAlipayTypeToken : TypeToken<PrePayAliResData>()
