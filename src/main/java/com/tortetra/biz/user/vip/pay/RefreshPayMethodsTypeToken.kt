/*
 * Gson type token used to read a JSON reply as PayMethodsResData.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.reflect.TypeToken

class RefreshPayMethodsTypeToken : TypeToken<PayMethodsResData>()
