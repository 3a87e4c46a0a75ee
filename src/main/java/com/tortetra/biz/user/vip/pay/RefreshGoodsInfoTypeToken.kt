/*
 * Gson type token used to read a JSON reply as GetGoodsInfoResData.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.reflect.TypeToken

class RefreshGoodsInfoTypeToken : TypeToken<GetGoodsInfoResData>()
