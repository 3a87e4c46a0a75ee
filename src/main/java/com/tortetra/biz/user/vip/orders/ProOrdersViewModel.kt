/*
 * Keeps one list, one error flag and one loading flag per order tab. OrderTab maps the page's tab
 * index to a tab and falls back to PURCHASE. selectTab requests a tab only the first time it is
 * shown, while reloadCurrentTab requests the shown tab again every time. isCurrentListEmpty,
 * isCurrentLoading and hasCurrentError read the fields of the tab at _tabIndex, so the page reads
 * the visible tab's state only through them.
 */
package com.tortetra.biz.user.vip.orders

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.network.util.RetrofitUtil

/**
 * The two order lists of the orders page.
 */
enum class OrderTab(val index: Int, val title: String) {
    PURCHASE(0, "购买订单"),
    REFUND(1, "售后记录");

    companion object {
        /**
         * An index with no tab, for example 5, gives PURCHASE.
         */
        fun fromIndex(index: Int): OrderTab = entries.firstOrNull { it.index == index } ?: PURCHASE
    }
}

/**
 * Loads the purchase and refund orders of the signed-in user, each tab on first view or reload.
 */
class ProOrdersViewModel : ViewModel() {
    private val _tabIndex = mutableIntStateOf(OrderTab.PURCHASE.index)
    val tabIndex: State<Int> = _tabIndex

    val purchaseOrders = mutableStateListOf<PurchaseOrderItem>()
    val refundOrders = mutableStateListOf<RefundOrderItem>()
    val purchaseError = mutableStateOf(false)
    val refundError = mutableStateOf(false)
    private val purchaseLoading = mutableStateOf(false)
    private val refundLoading = mutableStateOf(false)
    /**
     * The tabs requested at least once; add returns false for a tab already in the set.
     */
    private val loaded = mutableSetOf<OrderTab>()

    val isCurrentListEmpty: Boolean
        get() = when (OrderTab.fromIndex(_tabIndex.intValue)) {
            OrderTab.PURCHASE -> purchaseOrders.isEmpty()
            OrderTab.REFUND -> refundOrders.isEmpty()
        }

    /**
     * The purchase tab is requested as soon as the view model is created.
     */
    init {
        selectTab(OrderTab.PURCHASE.index)
    }

    /** Shows the tab and loads it the first time it is shown. */
    fun selectTab(index: Int) {
        // The index is stored as given, even out of range; every reader maps it through fromIndex.
        _tabIndex.intValue = index
        val tab = OrderTab.fromIndex(index)
        // Example: selecting tab 1 twice loads refunds only the first time. A failed load still
        // stays in loaded, so a retry has to go through reloadCurrentTab.
        if (loaded.add(tab)) load(tab)
    }

    fun reloadCurrentTab() = load(OrderTab.fromIndex(_tabIndex.intValue))

    fun isCurrentLoading(): Boolean = when (OrderTab.fromIndex(_tabIndex.intValue)) {
        OrderTab.PURCHASE -> purchaseLoading.value
        OrderTab.REFUND -> refundLoading.value
    }

    fun hasCurrentError(): Boolean = when (OrderTab.fromIndex(_tabIndex.intValue)) {
        OrderTab.PURCHASE -> purchaseError.value
        OrderTab.REFUND -> refundError.value
    }

    private fun load(tab: OrderTab) {
        when (tab) {
            OrderTab.PURCHASE -> {
                purchaseLoading.value = true
                // The loading flag is cleared on every answer. On success the list is replaced; on
                // failure the old list stays and only the error flag is set.
                RetrofitUtil.postBody<PurchaseOrderListData>(url = "api/app/v1/vip/order/list") { response ->
                    purchaseLoading.value = false
                    purchaseError.value = !response.isSuccess()
                    if (response.isSuccess()) {
                        purchaseOrders.clear()
                        purchaseOrders.addAll(response.data?.list.orEmpty())
                    }
                }
            }
            OrderTab.REFUND -> {
                refundLoading.value = true
                RetrofitUtil.postBody<RefundOrderListData>(url = "api/app/v1/vip/refund/list") { response ->
                    refundLoading.value = false
                    refundError.value = !response.isSuccess()
                    if (response.isSuccess()) {
                        refundOrders.clear()
                        refundOrders.addAll(response.data?.list.orEmpty())
                    }
                }
            }
        }
    }
}
