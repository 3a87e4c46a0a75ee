/*
 * Shows a global pro-purchase dialog built from a campaign popup response and routes the confirm
 * tap by popup type. Missing title, subtitle or button text become empty strings. By default,
 * onBuy runs the VIP check with an empty action, so a non-VIP user is sent to the pay or bind page
 * and a VIP user sees nothing happen.
 */
package com.tortetra.base.util

import Res.R
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.VipFreeCampaignPopupResponse
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController

fun showVipFreeCampaignPopup(
    kidId: String,
    popupData: VipFreeCampaignPopupResponse,
    onBuy: () -> Unit = { runIfVip(kidId) {} }
) {
    // Only type 2 counts as full screen. Any other type, for example 1, gets the animated small
    // icon at 154 by 202 with a top space of 76.
    val isFullScreen = popupData.popupType == 2
    val title = popupData.title.orEmpty()
    val desc = popupData.subtitle.orEmpty()
    val btnText = popupData.buttonText.orEmpty()
    GlobalDialogController.show(
        GlobalDialogContent.ProBuyDialogContent(
            title = title,
            desc = desc,
            btnText = btnText,
            iconId = if (isFullScreen) R.mipmap.ic_vip_campaign_large else R.mipmap.ic_vip_campaign,
            iconWidth = if (isFullScreen) 206 else 154,
            iconHeight = if (isFullScreen) 156 else 202,
            topSpace = if (isFullScreen) 50 else 76,
            isAnimatePic = !isFullScreen,
            onConfirm = {
                openCampaignOrAction(popupData, onBuy, kidId)
            },
            onCancel = {
            }
        )
    )
}


/**
 * 确认按钮的点击处理：类型 1、2 打开活动页面，类型 3 执行购买回调
 */
private fun openCampaignOrAction(
    popupData: VipFreeCampaignPopupResponse,
    onBuy: () -> Unit,
    kidId: String
) {
    when (popupData.popupType) {
        1, 2 -> {
            // A null or blank URL becomes null, so confirming does nothing for types 1 and 2
            // without a usable link.
            val normalizedUrl = popupData.freeCampaignUrl?.ifBlank { null }
            if (normalizedUrl != null) {
                ZNavigator.navigateWithArguments(
                    url = "local_webView_Page",
                    argument = mapOf(
                        "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                        "params" to LocalWebPageParams(
                        kidId = kidId,
                        url = normalizedUrl,
                        showStatusBar = false,
                        enableRemoteJsBridge = true
                    )
                ))
            }
        }

        // Type 3 calls onBuy. Any type other than 1, 2 or 3 matches no branch, so confirm just
        // closes without an action.
        3 -> {
            onBuy()
        }
    }
}
