/*
 * Gson type token describing a Boolean, used to parse Boolean responses.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.reflect.TypeToken

class PayViewModelCheckOrderStatusTypeToken : TypeToken<Boolean>()
