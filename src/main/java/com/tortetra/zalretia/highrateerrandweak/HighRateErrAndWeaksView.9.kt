package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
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

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_999
import com.tortetra.zalretia.base.views.CommonButton

// Lesson distribution card; shows nothing for math categories or when there is nothing to load or show.
@Composable
private fun HighRateLessonsScopeView(controller: ShareUiHighRateErrAndWeakController) {
    if (controller.isMathCategory) return
    val items = controller.lessonScopeItems()
    // The card stays visible while loading or after a failure even with no items, so those states
    // can show their status line and retry link.
    if (items.isEmpty() && !controller.isLessonDistributionLoading && !controller.isLessonDistributionFailed) return
    Column(
        modifier = Modifier
            .padding(top = 10.dp, bottom = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 5.dp, end = 20.dp, bottom = 16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp)
        ) {
            // A 4×16 dp accent bar beside the section title.
            Spacer(
                Modifier
                    .clip(RoundedCornerShape(2.dp))
                    .width(4.dp)
                    .height(16.dp)
                    .background(Color(0xFF9991F2))
            )
            Text(
                text = "课程分布",
                style = controller.highRateTextStyle(16.sp, color_111, 22.sp, weight = FontWeight.Medium),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        // Loading wins over failure, and failure wins over items, so at most one status or the
        // list is drawn.
        if (controller.isLessonDistributionLoading) {
            Text(
                text = "加载中...",
                style = controller.highRateTextStyle(12.sp, color_999, 17.sp),
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp)
            )
        } else if (controller.isLessonDistributionFailed) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp).fillMaxWidth()
            ) {
                Text(
                    text = "课程分布加载失败",
                    style = controller.highRateTextStyle(12.sp, Color(0xFFE9695A), 17.sp)
                )
                // Retry here goes straight to the controller, while the full-page failure view
                // leaves retry to its caller.
                Text(
                    text = "重试",
                    style = controller.highRateTextStyle(12.sp, Color(0xFF8379EE), 17.sp, weight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp).clickableNoRipple { controller.retryLessonDistribution() }
                )
            }
        } else if (items.isNotEmpty()) {
            // Reached only when neither loading nor failed, so a stale list never appears under a
            // status line.
            Column(modifier = Modifier.padding(top = 8.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                items.forEach { item ->
                    HighRateLessonItem(item, controller)
                }
            }
        }
    }
}

/**
 * Full-screen failure page; back and retry actions come from the caller.
 */
@Composable
private fun HighRateLoadFailed(
    controller: ShareUiHighRateErrAndWeakController,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier.fillMaxSize().background(Color(0xFFF6F7FB))
    ) {
        // System bar padding sits inside the Box so the background fills behind the bars while the
        // content stays clear of them.
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Passes an empty title, so only the bar's back action appears.
            HighRateTitleBar(controller, "", onBack, modifier = Modifier)
            // This spacer and the one after the button split the leftover height equally, centring
            // the message block below the title bar.
            Spacer(Modifier.weight(1f))
            Text(
                text = "加载失败",
                style = controller.highRateTextStyle(18.sp, color_333, weight = FontWeight.Medium)
            )
            Text(
                text = "请检查网络后重试",
                style = controller.highRateTextStyle(14.sp, color_666),
                modifier = Modifier.padding(top = 8.dp)
            )
            CommonButton(
                Modifier.padding(top = 16.dp).width(188.dp),
                47,
                4,
                12,
                "重新加载",
                controller.highRateTextStyle(16.sp, Color.White, weight = FontWeight.Medium)
            ) { onRetry() }
            Spacer(Modifier.weight(1f))
        }
    }
}
