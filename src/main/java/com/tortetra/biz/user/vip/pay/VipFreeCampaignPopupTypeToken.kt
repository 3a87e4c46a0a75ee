/*
 * Gives Gson a reified type for deserializing VipFreeCampaignPopupResponse.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.VipFreeCampaignPopupResponse

class VipFreeCampaignPopupTypeToken : TypeToken<VipFreeCampaignPopupResponse>()
