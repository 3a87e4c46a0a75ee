/*
 * Shows the membership detail list for one kidId as a full-screen page with a title bar, a
 * scrolling list of record cards, a contact entry and a loading overlay. The page reads records,
 * loading and error from ProDetailViewModel and redraws whenever those values change.
 * ProDetailItem renders each record as a card. DetailLine gives that card's three text rows a
 * shared style.
 */
package com.tortetra.biz.user.vip.detail

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.PageLoadingView
import com.tortetra.base.views.common.ContactServiceEntry
import com.tortetra.base.views.NetErrorView
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.detailLineColor
import com.tortetra.ui.theme.packageTypeColor
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.theme.pageBackgroundColor
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeSystemBarsPadding

@Composable
fun ProDetailPage(kidId: String = "") {
    // Both the key and the factory include kidId, so each kidId gets its own view model instance
    // and the same kidId reuses its cached instance.
    val vm = viewModel<ProDetailViewModel>(
        key = "pro_detail_$kidId",
        factory = ProDetailPageVMFactory(kidId),
    )

    SystemAppearance(darkIcons = false)

    // The error screen replaces the page only when there are no records to show, so records that
    // are already loaded stay visible after a later error. Retry calls loadRecordList on the same
    // view model.
    if (vm.error.value && vm.records.isEmpty()) {
        NetErrorView(onBack = { ZNavigator.popBack() }, onRetry = { vm.loadRecordList() })
        return
    }

    Box(modifier = Modifier.fillMaxSize().background(pageBackgroundColor)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CommonTitleBar(
                title = "会员明细",
                backIcon = R.mipmap.ic_back,
                titleStyle = customTextStyle(color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp),
                onBackClick = { ZNavigator.popBack() },
            )

            // weight(1f) lets the list fill the height left over after the title bar, which keeps
            // the contact entry below it at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The empty-state text appears only after loading ends. While the first load runs,
                // the list stays empty and the overlay below covers it.
                if (vm.records.isEmpty() && !vm.loading.value) {
                    item { Text(text = "暂无会员明细", color = detailLineColor, fontSize = 12.sp) }
                } else {
                    // The index is part of the key so that two records with the same openTime and
                    // grantDetail still get distinct keys. For example, two matching records at
                    // positions 0 and 1 end in _0 and _1.
                    itemsIndexed(vm.records, key = { index, item -> "${item.openTime}_${item.grantDetail}_$index" }) { _, item ->
                        ProDetailItem(item)
                    }
                }
            }

            ContactServiceEntry(modifier = Modifier.align(Alignment.CenterHorizontally)) {}
        }

        // The overlay is declared after the Column inside the Box, so it is drawn on top of the
        // title bar and list while loading.
        if (vm.loading.value) {
            PageLoadingView(modifier = Modifier.align(Alignment.Center), backgroundColor = pageBackgroundColor)
        }
    }
}

@Composable
private fun ProDetailItem(item: ProDetailRecordItem) {
    // The inner card has 4dp of bottom padding applied before its own clip and white background.
    // This leaves a 4dp strip of the outer grey box visible along the bottom of each card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFDFE5ED))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the package name all the width the badge does not take, so the
                // badge sits at the right edge.
                Text(
                    text = item.packageType,
                    modifier = Modifier.weight(1f),
                    style = customTextStyle(color = packageTypeColor, fontSize = 16.sp, fontWeight = FontWeight.Bold),
                )
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFEAE3FF))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = item.grantDaysText,
                        style = customTextStyle(color = Color(0xFF9087F2), fontSize = 12.sp),
                    )
                }
            }
            DetailLine("开通时间：${item.openTime}")
            DetailLine("开通来源：${item.openSource}")
            DetailLine("发放明细：${item.grantDetail}")
        }
    }
}

/**
 * All three label rows of a card share this small grey style.
 */
@Composable
private fun DetailLine(text: String) {
    Text(text = text, style = customTextStyle(color = detailLineColor, fontSize = 12.sp))
}
