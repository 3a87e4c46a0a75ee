package com.tortetra.base.model

/**
 * VIP 免费领取活动弹窗响应 data 实体
 */
data class VipFreeCampaignPopupResponse(
    val showPopup: Boolean? = false,
    val popupType: Int? = 0,
    val status: Int? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val buttonText: String? = null,
    val freeCampaignUrl: String? = null
) : BaseBean()
