/*
 * Keeps two fixed lazy-list item lambdas, each showing EmptyOrderView with a placeholder message
 * for an empty order list.
 */
package com.tortetra.biz.user.vip.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 单例文件：缓存订单页空列表 items DSL。
 */
object ComposableSingletonsProOrdersPageKt {

    val noOrdersItem: @Composable LazyItemScope.() -> Unit = {
        EmptyOrderView("暂无购买订单")
    }

    val noRefundItem: @Composable LazyItemScope.() -> Unit = {
        EmptyOrderView("暂无售后记录")
    }
}
