/*
 * Holds the Compose state of a VIP purchase screen and runs its network requests. Construction
 * resets the shared pay status to IDLE, resolves the selected child, starts two parallel page-data
 * requests that count down a shared counter, fills the privilege list and asks for a campaign
 * popup. Each pay method posts a create-order request with its own pay type and sets paying, which
 * blocks further payments and refreshes. restorePendingOrder polls the order status, and a
 * confirmed order locks later checks and runs CheckUserInfoAction.
 */
package com.tortetra.biz.user.vip.pay

import android.app.Activity
import Res.R
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kotlin.jvm.internal.Ref
import androidx.lifecycle.viewModelScope
import com.drarevik.payment.PayManager
import com.drarevik.payment.model.PayType
import com.tortetra.base.model.VipFreeCampaignPopupResponse
import com.tortetra.base.util.showVipFreeCampaignPopup
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class PayViewModel(kidId: String) : ViewModel() {

    /**
     * Keeps the running status poll so checkOrderAndUser never starts a second one while it is
     * active.
     */
    private var orderCheckJob: Job? = null

    /**
     * When true, checkOrderAndUser returns at once; it is set after a confirmed order and cleared
     * through setOrderCheckLocked(false).
     */
    private var orderCheckLocked = false

    var kidId by mutableStateOf(kidId)

    val refreshing = mutableStateOf(false)
    val paying = mutableStateOf(false)
    val refreshSuccess = mutableStateOf(false)

    val selectedPayType = mutableStateOf<PayType?>(null)

    val alipayAvailable = mutableStateOf(false)
    val wxAvailable = mutableStateOf(false)
    val extraAvailable = mutableStateOf(false)

    val selectedGoodsId = mutableStateOf("")

    val dataReady = mutableStateOf(false)
    val vip = mutableStateOf(false)
    val subscribed = mutableStateOf(false)
    /**
     * Starts as the pending order found for the current owner, or empty when there is none.
     */
    var orderId = PendingPaymentRecovery.findPendingOrder().orEmpty()

    val childNickname = mutableStateOf("")
    val keepSelectedChild = mutableStateOf(false)
    val selectedChild = mutableStateOf<ChildInfo?>(null)
    val childCount = mutableStateOf(0)

    val vipTip = mutableStateOf("")

    /**
     * Value 0 sends kidId with a create-order request; any other value sends an empty kidId.
     */
    val kidFilterMode = mutableIntStateOf(1)

    val vipGoods = mutableStateListOf<GoodsInfo>()
    val extraGoods = mutableStateListOf<GoodsInfo>()

    val privileges = mutableStateListOf<ProPrivilegeItem>()
    internal val campaignPopup = mutableStateOf<VipFreeCampaignPopupResponse?>(null)
    val hasCampaignPopup: State<Boolean> = derivedStateOf { campaignPopup.value != null }

    /**
     * Pay status is reset first; the requests started below finish asynchronously, after
     * construction returns.
     */
    init {
        Interfaces.getUserProvider().setPayStatus(PayStatus.IDLE)
        refreshChildSelection()
        refreshPageData()
        initPrivileges()
        checkVipTip()
    }

    fun initPrivileges() {
        // Appends rather than replaces, so each further call adds the nine items again.
        privileges.apply {
            addAll(
                listOf(
                    ProPrivilegeItem(getString2(R.string.ug), true),
                    ProPrivilegeItem(getString2(R.string.vg), true),
                    ProPrivilegeItem(getString2(R.string.wg), true),
                    ProPrivilegeItem(getString2(R.string.Eg), true),
                    ProPrivilegeItem(getString2(R.string.Cg), true),
                    ProPrivilegeItem(getString2(R.string.tg), false),
                    ProPrivilegeItem(getString2(R.string.Hg), false),
                    ProPrivilegeItem(getString2(R.string.Dg), false),
                    ProPrivilegeItem(getString2(R.string.yg), false, ProPrivilegeType.FAMILY),
                )
            )
        }
    }

    fun payAlipay(activity: Activity) {
        // The availability flags are false during a refresh, so taps in that window are ignored
        // too.
        if (paying.value || !alipayAvailable.value) {
            return
        }
        // The owner is captured before the request and handed to the callback with the view model
        // and activity.
        val owner = PendingPaymentRecovery.owner()
        // Set before enqueueing so a second tap stops at the guard above.
        paying.value = true
        val data = mapOf(
            "goodsId" to selectedGoodsId.value,
            "payType" to 2,
            "kidId" to if (kidFilterMode.intValue == 0) kidId else "",
        )
        // The call is also stored in the call map, keyed by its path.
        val ret = "api/app/v1/pay/create"
        val call = RetrofitUtil.getApiService().post(ret, data)
        RetrofitUtil.getCallMap().put(ret, call)
        call.enqueue(PayAlipayPostCallback(ret, true, false, owner, this, activity))
    }

    fun payWx() {
        if (paying.value || !wxAvailable.value) {
            return
        }
        // This check runs before paying is set, so a failure shows a text and leaves the screen
        // ready for another attempt.
        if (!PayManager.isWxPayAvailable()) {
            showShortAppText(getString2(R.string.ag))
            return
        }
        val owner = PendingPaymentRecovery.owner()
        paying.value = true
        val data = mapOf(
            "goodsId" to selectedGoodsId.value,
            "payType" to 1,
            "kidId" to if (kidFilterMode.intValue == 0) kidId else "",
        )
        val ret = "api/app/v1/pay/create"
        val call = RetrofitUtil.getApiService().post(ret, data)
        RetrofitUtil.getCallMap().put(ret, call)
        call.enqueue(PayWxCallback(ret, true, false, owner, this))
    }

    fun refreshChildSelection() {
        val children = Interfaces.getUserProvider().getChildList()
        // Nickname and count always come from the kidId match, whatever keepSelectedChild says.
        var selectedChild = children?.find { it.kidId == kidId }
        childCount.value = children?.size ?: 0
        childNickname.value = selectedChild?.nickname.orEmpty()
        // Example: selectedChild was B and kidId is A; with keepSelectedChild true and B still
        // listed, B stays selected, otherwise A is used.
        if (keepSelectedChild.value && children != null) {
            selectedChild = children.find { it.kidId == this.selectedChild.value?.kidId } ?: selectedChild
        }
        this.selectedChild.value = selectedChild
    }

    fun refreshPageData() {
        // A running refresh or payment makes this call a no-op.
        if (paying.value || refreshing.value) {
            return
        }
        refreshing.value = true
        refreshSuccess.value = false
        // Clearing these until the methods response arrives keeps both pay buttons inert and drops
        // any earlier choice.
        alipayAvailable.value = false
        wxAvailable.value = false
        extraAvailable.value = false
        selectedPayType.value = null
        // Must equal the number of requests enqueued below.
        val latchNum = 2
        // Ref cells let both callbacks share one success flag and one countdown.
        val anySuccess = Ref.BooleanRef()
        val completeNum = Ref.IntRef()
        completeNum.element = latchNum

        run {
            val data = emptyMap<String, Any>()
            val ret = "api/app/v1/vip/goods/list"
            val call = RetrofitUtil.getApiService().post(ret, data)
            RetrofitUtil.getCallMap().put(ret, call)
            call.enqueue(RefreshPageDataCallback(ret, true, false, this, anySuccess, completeNum))
        }


        run {
            val data = emptyMap<String, Any>()
            val ret = "api/app/v1/pay/methods"
            val call = RetrofitUtil.getApiService().post(ret, data)
            RetrofitUtil.getCallMap().put(ret, call)
            call.enqueue(RefreshPayMethodsCallback(ret, true, false, this, anySuccess, completeNum))
        }
    }

    /** A new order unlocks the status check and is remembered as this user's pending order. */
    fun setOrderCheckLocked(locked: Boolean) {
        orderCheckLocked = locked
        // A blank orderId is never remembered, so orderId must be set before unlocking.
        if (!locked && orderId.isNotBlank()) PendingPaymentRecovery.remember(PendingPaymentRecovery.owner(), orderId)
    }

    fun restorePendingOrder() {
        // Reloads only when empty, so an orderId already in memory is kept.
        if (orderId.isBlank()) {
            orderId = PendingPaymentRecovery.findPendingOrder().orEmpty()
        }
        if (orderId.isBlank()) return
        checkOrderAndUser()
    }

    fun dismissCampaignPopup() {
        // Cleared before showing, so hasCampaignPopup turns false at once.
        val popup = campaignPopup.value ?: return
        campaignPopup.value = null
        showVipFreeCampaignPopup(kidId, popup) {}
    }

    private fun checkOrderAndUser() {
        if (orderCheckJob?.isActive == true) return
        if (orderCheckLocked) return
        val owner = PendingPaymentRecovery.owner()
        // Snapshot used for the query and for the staleness check after polling.
        val orderId = orderId
        orderCheckJob = viewModelScope.launch {
            var success = false
            var showFail = false
            // A user who is already VIP skips polling and goes straight to checkUserInfo.
            if (!vip.value) {
                var count = 0
                // Count goes 0 to 9, giving at most ten queries; the loop also stops if the owner
                // changes.
                while (!success && count++ < 10 && PendingPaymentRecovery.owner() == owner) {
                    // Example: 9106, 9106, then 200 gives two one-second waits and success; a
                    // timeout yields -1, which ends the loop with a failure text.
                    val queryResult = withTimeoutOrNull(10.seconds) {
                        queryOrderStatusCoroutine(orderId)
                    } ?: -1
                    if (queryResult == 200) {
                        success = true
                    } else if (queryResult == 9106) {
                        // 9106: query again after a short delay
                        delay(1.seconds)
                    } else {
                        showFail = true
                        break
                    }
                }
            }
            if (showFail) {
                showShortAppText(getString2(R.string.Xf))
            }
            // If the user or order changed while polling, the result is dropped without touching
            // state.
            if (PendingPaymentRecovery.owner() != owner || this@PayViewModel.orderId != orderId) {
                return@launch
            }
            if (success || vip.value) {
                orderCheckLocked = true
                checkUserInfo()
            } else {
                // Clearing paying lets the user pay or refresh again.
                paying.value = false
            }
        }
    }

    private suspend fun queryOrderStatusCoroutine(orderId: String): Int {
        // A blank id yields -1, so the first loop pass ends with the failure text.
        if (orderId.isNullOrBlankText()) {
            return -1
        }
        // The continuation goes to OrderStatusCallback, and this call stays suspended until it is
        // resumed or the surrounding timeout cancels it.
        return suspendCancellableCoroutine { co ->
            val ret = "api/app/v1/pay/query"
            val data = mapOf("orderId" to orderId)
            val call = RetrofitUtil.getApiService().post(ret, data)
            RetrofitUtil.getCallMap().put(ret, call)
            call.enqueue(OrderStatusCallback(ret, true, false, co))
        }
    }

    fun checkUserInfo() {
        // Owner and orderId are captured now, before the coroutine starts.
        val owner = PendingPaymentRecovery.owner()
        val orderId = orderId
        viewModelScope.launch {
            CheckUserInfoAction(owner, orderId, this@PayViewModel).execute()
        }
    }

    private fun checkVipTip() {
        val ret = "api/app/v1/vip/free-campaign/popup"
        val data = mapOf(
            "kidId" to kidId,
            "popupPosition" to 2,
        )
        val call = RetrofitUtil.getApiService().post(ret, data)
        RetrofitUtil.getCallMap().put(ret, call)
        // The response is handled by VipTipCallback with this view model.
        call.enqueue(VipTipCallback(ret, true, false, this))
    }

    companion object {
        /** Each refresh request reports here; the last one to finish publishes the result. */
        fun notifyRefreshPartDone(anySuccess: Ref.BooleanRef, completeNum: Ref.IntRef, viewModel: PayViewModel, success: Boolean) {
            // Example: goods fails and methods succeed, so the counter goes 2 to 1 to 0 and
            // refreshSuccess ends true.
            if (success) anySuccess.element = true
            completeNum.element--
            if (completeNum.element == 0) {
                viewModel.refreshSuccess.value = anySuccess.element
                viewModel.refreshing.value = false
            }
        }
    }
}
