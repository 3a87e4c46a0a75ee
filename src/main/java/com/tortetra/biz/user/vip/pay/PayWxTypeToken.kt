/*
 * Gson type token used to read a JSON reply as PrePayWxResData.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.reflect.TypeToken

class PayWxTypeToken : TypeToken<PrePayWxResData>()
