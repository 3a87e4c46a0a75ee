/*
 * Draws the VIP purchase page from a PayViewModel keyed by the kid id. The page has a top bar
 * whose background fades in as the page scrolls, the kid's nickname, selectable goods cards, the
 * pay method chips, the privileges, and a bottom buy button. Tapping a goods card stores its id
 * and sets kidFilterMode to 0 for a card from vipGoods or 1 for one from extraGoods. The buy
 * button is enabled only when a goods id and a pay type are chosen and no payment is running. It
 * calls payWx or payAlipay according to the chosen pay type.
 */
package com.tortetra.biz.user.vip.pay

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.payment.model.PayType

/**
 * The VIP purchase page (route pay_page): the goods of the kid's plan, the pay methods the server
 * offers, the privileges, and the buy button. Back on the page, a pending order is checked again.
 */
@Composable
fun PayPage(kidId: String) {
    // The key holds the kid id, so each kid gets its own view model.
    val viewModel: PayViewModel = viewModel(key = "pay_page_$kidId", factory = PayViewModelFactory(kidId))
    // The cast requires the composition's context to be an Activity; payAlipay receives it.
    val activity = LocalContext.current as Activity
    // restorePendingOrder runs on every resume; the handler PayPageOnPauseOrDispose returns is
    // what runs on pause or dispose.
    LifecycleResumeEffect(viewModel) {
        viewModel.restorePendingOrder()
        PayPageOnPauseOrDispose(this)
    }
    // The first goods item is selected once the list arrives.
    LaunchedEffect(viewModel.vipGoods.size) {
        if (viewModel.selectedGoodsId.value.isBlank()) {
            viewModel.selectedGoodsId.value = viewModel.vipGoods.firstOrNull()?.goodsId.orEmpty()
            viewModel.kidFilterMode.intValue = 0
        }
    }
    // The campaign popup is dismissed as soon as its flag turns true.
    LaunchedEffect(viewModel.hasCampaignPopup.value) {
        if (viewModel.hasCampaignPopup.value) viewModel.dismissCampaignPopup()
    }
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF6F6FB))) {
        val scrollState = rememberScrollState()
        // The status bar background shows more as the page scrolls.
        val statusBarBgAlpha = remember { mutableFloatStateOf(0f) }
        // Example: a scroll of 100 px gives alpha 0.5; a scroll of 200 px or more gives 1.
        statusBarBgAlpha.floatValue = (scrollState.value / 200f).coerceIn(0f, 1f)
        PayPageTopBar(statusBarBgAlpha)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(scrollState).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (viewModel.childNickname.value.isNotBlank()) {
                Text(text = viewModel.childNickname.value, fontSize = 15.sp, color = Color(0xFF666666))
            }
            (viewModel.vipGoods + viewModel.extraGoods).forEach { goods ->
                val selected = goods.goodsId == viewModel.selectedGoodsId.value
                // Cards from both lists share one selection; the accent border marks the card
                // whose id equals selectedGoodsId.
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
                        .border(2.dp, if (selected) Color(0xFF6C63FF) else Color.Transparent, RoundedCornerShape(12.dp))
                        .clickable { viewModel.selectedGoodsId.value = goods.goodsId; viewModel.kidFilterMode.intValue = if (goods in viewModel.vipGoods) 0 else 1 }
                        .padding(12.dp)
                ) {
                    if (goods.promotionText.isNotBlank()) PayGoodsPromotion(goods)
                    Text(text = goods.goodsName, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // A null priceText shows as empty text.
                    Text(text = goods.priceText.orEmpty(), fontSize = 20.sp, color = Color(0xFFE5533D))
                    goods.benefitText?.let { Text(text = it, fontSize = 13.sp, color = Color(0xFF888888)) }
                }
            }
            // A chip shows only when the server offers that pay method; while selectedPayType is
            // null, the buy button stays disabled.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (viewModel.wxAvailable.value) PayTypeChip("WeChat", viewModel.selectedPayType.value == PayType.WXPAY) {
                    viewModel.selectedPayType.value = PayType.WXPAY
                }
                if (viewModel.alipayAvailable.value) PayTypeChip("Alipay", viewModel.selectedPayType.value == PayType.ALIPAY) {
                    viewModel.selectedPayType.value = PayType.ALIPAY
                }
            }
            // A free privilege gets a check mark; any other gets a star.
            viewModel.privileges.forEach { item ->
                Text(text = (if (item.free) "\u2713 " else "\u2605 ") + item.title, fontSize = 14.sp, color = Color(0xFF444444))
            }
        }
        // The paying flag blocks a second tap while a payment is running.
        val canBuy = viewModel.selectedGoodsId.value.isNotBlank() && viewModel.selectedPayType.value != null && !viewModel.paying.value
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp).height(52.dp).clip(RoundedCornerShape(26.dp))
                .background(if (canBuy) Color(0xFF6C63FF) else Color(0xFFBDBDD6))
                .clickable(enabled = canBuy) {
                    when (viewModel.selectedPayType.value) {
                        PayType.WXPAY -> viewModel.payWx()
                        PayType.ALIPAY -> viewModel.payAlipay(activity)
                        null -> showGoodsSnackBar()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // A user who already has VIP sees a check mark instead of "Buy"; whether the button is
            // enabled still depends only on canBuy.
            Text(text = if (viewModel.vip.value) "\u2713" else "Buy", fontSize = 17.sp, color = Color.White)
        }
    }
}

/**
 * The selected chip is filled with the accent color and has white text; the others are white with
 * dark text.
 */
@Composable
private fun PayTypeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFF6C63FF) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (selected) Color.White else Color(0xFF333333),
        fontSize = 14.sp
    )
}
