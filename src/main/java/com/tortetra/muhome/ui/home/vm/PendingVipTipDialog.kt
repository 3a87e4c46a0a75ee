/*
 * Bundles a kid id with the VIP free campaign popup response as one value.
 */
package com.tortetra.muhome.ui.home.vm

import com.tortetra.base.model.VipFreeCampaignPopupResponse

internal data class PendingVipTipDialog(
    val kidId: String,
    val popupData: VipFreeCampaignPopupResponse
)
