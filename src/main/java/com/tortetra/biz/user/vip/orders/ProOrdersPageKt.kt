/*
 * Builds the order-history screen: a two-tab pager of purchase orders and refund orders, filled
 * from the list and status state held by ProOrdersViewModel. The pager and the view model are kept
 * in step in both directions. A swipe reaches the view model through a LaunchedEffect keyed on the
 * current page. A tab click calls selectTab and also animates the pager. Whether the current tab
 * has an error, is loading or has an empty list decides if the page shows an error view, a loading
 * overlay or the cards, which share one container, detail-line and tag style.
 */
package com.tortetra.biz.user.vip.orders

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.ContactServiceEntry
import com.tortetra.base.views.common.PageLoadingView
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.appClickable
import com.tortetra.ui.theme.HighlightTextColor
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.PrimaryTextColor
import com.tortetra.ui.theme.SecondaryTextColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeStatusBarPadding
import kotlinx.coroutines.launch

@Composable
fun ProOrdersPage() {
    // The key and factory tie this screen to one view model instance in the current
    // ViewModelStoreOwner, so the lists and tab state survive recomposition; the factory only runs
    // when no instance exists under that key.
    val viewModel: ProOrdersViewModel = viewModel(key = "pro_orders", factory = ProOrdersPageVMFactory())
    val tabIndex by viewModel.tabIndex
    // tabIndex is read as Compose state, but initialPage only seeds the remembered pager state, so
    // later changes to tabIndex do not move the pager on their own.
    val pagerState = rememberPagerState(initialPage = tabIndex, pageCount = { OrderTab.entries.size })
    val coroutineScope = rememberCoroutineScope()

    SystemAppearance(true)

    // The effect restarts whenever currentPage changes, so swipes also update the view model;
    // after a tab click selectTab gets the same index a second time once the pager reaches that
    // page.
    LaunchedEffect(pagerState.currentPage) {
        viewModel.selectTab(pagerState.currentPage)
    }

    // Without any data for the current tab, an error replaces the whole page
    if (viewModel.hasCurrentError() && viewModel.isCurrentListEmpty) {
        // Both conditions must hold, so a failed refresh that still has rows keeps the list on
        // screen instead of this view.
        NetErrorView(
            onBack = { ZNavigator.popBack() },
            onRetry = { viewModel.reloadCurrentTab() }
        )
        // Returning here skips the title bar, so NetErrorView's onBack is the only way back from
        // this state.
        return
    }

    // A Box rather than a plain Column lets the loading overlay below be stacked over the whole
    // content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackgroundColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarPadding()
        ) {
            CommonTitleBar(
                title = "购买订单",
                backIcon = com.tortetra.res.R.mipmap.l,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(
                    color = TitleTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp
                ),
                onBackClick = {
                    ZNavigator.popBack()
                }
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 10.dp)
            ) {
                // The highlight follows pagerState.currentPage, not the view model, so it switches
                // as soon as a swipe passes the midpoint.
                OrderTabBar(
                    selectedIndex = pagerState.currentPage,
                    onTabClick = { index ->
                        viewModel.selectTab(index)
                        coroutineScope.launch {
                            // animateScrollToPage suspends, so it runs in the composition-bound
                            // scope, which cancels it if the page leaves composition.
                            pagerState.animateScrollToPage(index)
                        }
                    }
                )
            }

            // weight(1f) gives the pager all height left between the tab bar and the contact entry
            // at the bottom.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f)
            ) { page ->
                when (OrderTab.fromIndex(page)) {
                    OrderTab.PURCHASE -> PurchaseOrderListPage(
                        list = viewModel.purchaseOrders,
                        loading = viewModel.purchaseError.value
                    )

                    OrderTab.REFUND -> RefundOrderListPage(
                        list = viewModel.refundOrders,
                        loading = viewModel.refundError.value
                    )
                }
            }

            ContactServiceEntry(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = { }
            )
        }

        // Declared after the Column so it draws on top. Like the error check, it only covers the
        // page while the current list is empty.
        if (viewModel.isCurrentLoading() && viewModel.isCurrentListEmpty) {
            PageLoadingView(
                modifier = Modifier.align(Alignment.Center),
                backgroundColor = PageBackgroundColor
            )
        }
    }
}

@Composable
private fun OrderTabBar(
    selectedIndex: Int,
    onTabClick: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spacer goes only before tabs after the first; with two entries that makes a single
        // 36dp gap.
        OrderTab.entries.forEachIndexed { index, tab ->
            if (index > 0) {
                Spacer(modifier = Modifier.width(36.dp))
            }

            // Compares against tab.index, not the loop index, so the highlight is right only while
            // each tab's index matches the pager page it maps to.
            val selected = selectedIndex == tab.index
            Column(
                modifier = Modifier
                    .appClickable {
                        onTabClick(tab.index)
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = tab.title,
                    modifier = Modifier
                        .padding(bottom = 2.dp)
                        .drawBehind {
                            // drawBehind paints before the text, so the underline sits under the
                            // glyphs. Its size excludes the 2dp bottom padding applied outside it.
                            // For a label 64dp wide the 37dp bar starts at (64 - 37) / 2 = 13.5dp
                            // and fills the bottom 6dp of the text box.
                            if (selected) {
                                val underlineWidth = 37.dp.toPx()
                                val underlineHeight = 6.dp.toPx()
                                val underlineLeft = (size.width - underlineWidth) / 2
                                val underlineTop = size.height - underlineHeight
                                drawRoundRect(
                                    color = Color(0xFF9D94F4),
                                    topLeft = Offset(underlineLeft, underlineTop),
                                    size = Size(underlineWidth, underlineHeight),
                                    cornerRadius = CornerRadius(18.dp.toPx(), 18.dp.toPx())
                                )
                            }
                        },
                    style = customTextStyle(
                        color = if (selected) HighlightTextColor else SecondaryTextColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                        platformStyle = PlatformTextStyle(false)
                    )
                )
            }
        }
    }
}

@Composable
private fun PurchaseOrderListPage(
    list: List<PurchaseOrderItem>,
    loading: Boolean
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // While loading is true an empty list emits no rows at all rather than the placeholder.
        if (list.isEmpty() && !loading) {
            item {
                EmptyOrderView("暂无购买订单")
            }
        } else {
            itemsIndexed(
                items = list,
                key = { index, item -> "${item.orderId}_$index" }
            ) { _, item ->
                PurchaseOrderCard(item = item)
            }
        }
    }
}

@Composable
private fun RefundOrderListPage(
    list: List<RefundOrderItem>,
    loading: Boolean
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (list.isEmpty() && !loading) {
            item {
                EmptyOrderView("暂无退款列表")
            }
        } else {
            itemsIndexed(
                items = list,
                key = { index, item -> "${item.orderId}_${item.refundTime}_$index" }
            ) { _, item ->
                RefundOrderCard(item = item)
            }
        }
    }
}

@Composable
private fun PurchaseOrderCard(item: PurchaseOrderItem) {
    OrderCardContainer {
        // weight(1f) on the package name pushes the icon and status text to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.packageType,
                modifier = Modifier.weight(1f),
                style = customTextStyle(color = PrimaryTextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
            Image(
                painter = painterResource(com.tortetra.biz.user.R.mipmap.I),
                contentDescription = "支付成功",
                modifier = Modifier
                    .width(14.dp)
                    .height(14.dp)
            )
            Text(
                text = item.payStatusText,
                modifier = Modifier.padding(start = 4.dp),
                style = customTextStyle(color = Color(0xFF09BB07), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "订单编号：${item.orderId}",
                modifier = Modifier.weight(1f),
                style = customTextStyle(color = SecondaryTextColor, fontSize = 12.sp)
            )

            // isNullOrBlank smart-casts refundText to a non-null String for GrayTag and hides the
            // tag when the text is empty or whitespace.
            if (!item.refundText.isNullOrBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                GrayTag(item.refundText)
            }
        }

        OrderDetailLine("购买时长：${item.purchaseDuration}")
        OrderDetailLine("有效期：${item.validPeriod}")
        OrderDetailLine("支付时间：${item.payTime}")
        OrderDetailLine("支付方式：${item.payTypeText}")

        // padding comes before height, so the box takes 15 + 1 + 15 = 31dp and the background
        // paints only the inner 1dp line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp)
                .height(1.dp)
                .background(Color(0xFFEEEEEE))
        )

        // With one child, SpaceBetween places it at the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "已支付：${item.paidAmountText}",
                style = customTextStyle(color = PrimaryTextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
        }
    }
}

@Composable
private fun RefundOrderCard(item: RefundOrderItem) {
    OrderCardContainer {
        // The refund status tag sits at the right of the header, pushed there by the weighted
        // package name.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.packageType,
                modifier = Modifier.weight(1f),
                style = customTextStyle(color = PrimaryTextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )

            GrayTag(item.refundStatusText)
        }

        OrderDetailLine("订单编号：${item.orderId}")
        OrderDetailLine("购买时长：${item.purchaseDuration}")
        OrderDetailLine("支付方式：${item.payTypeText}")
        OrderDetailLine("支付金额：${item.paidAmountText}")
        OrderDetailLine("退款金额：${item.refundAmountText}")
        OrderDetailLine("退款时间：${item.refundTime}")
    }
}

@Composable
private fun OrderCardContainer(content: @Composable ColumnScope.() -> Unit) {
    // The white column is inset 4dp from the bottom of the grey box, so a 4dp grey strip shows
    // under each card as a lower edge; both layers use the same 20dp corner radius so the outlines
    // match.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFDFE5ED))
    ) {
        // The second padding comes after background, so it pads the content inside the white area,
        // and spacedBy puts 4dp between each line passed in.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            content()
        }
    }
}

@Composable
private fun OrderDetailLine(text: String) {
    Text(
        text = text,
        style = customTextStyle(color = SecondaryTextColor, fontSize = 12.sp)
    )
}

@Composable
private fun GrayTag(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFF1F2F4))
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(
            text = text,
            style = customTextStyle(color = SecondaryTextColor, fontSize = 12.sp)
        )
    }
}

@Composable
internal fun EmptyOrderView(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = customTextStyle(color = SecondaryTextColor, fontSize = 14.sp)
        )
    }
}
