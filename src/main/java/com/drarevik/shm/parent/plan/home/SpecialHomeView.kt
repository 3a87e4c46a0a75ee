/*
 * Renders the parent plan home screen and routes taps on plan cards to their detail pages.
 * SpecialHomeView watches the lifecycle, and on every resume it reloads the view model's plan list
 * unless the current user still needs binding. It then lays out header, label, data and spacer
 * rows from planItems and pins the create entry below the list. PlanHomeLabelItem,
 * PlanHomeDataItem and PlanHomeCreateItem each draw one kind of row, and PlanHomeDataItem also
 * takes an isHistory flag. A tapped card calls navigateToDetail, which turns the subject into a
 * category with toCategoryType and picks a route by plan type.
 */
package com.drarevik.shm.parent.plan.home

import Res.R
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.R as ParentR
import com.drarevik.shm.parent.plan.view.PlanProgressView
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType
import com.tortetra.base.views.DashedBorderContainer
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.extension.isEmptyText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.zClickable
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.TextSecondary
import com.tortetra.ui.theme.TextTitle
import com.tortetra.ui.theme.White
import com.tortetra.ui.theme.ZTS
import com.tortetra.ui.theme.themeColors
import com.tortetra.ui.widget.StatusBarSettingEffect

@Composable
fun SpecialHomeView() {
    // The fixed key makes every call from this screen share one view model instance, so the plan
    // list survives recomposition.
    val viewModel: SpecialHomeViewModel = viewModel(key = "special_home_page")
    val listState = rememberLazyListState()
    // This flag only gates loading below; it is re-read from the user provider on each resume.
    val showBindDialog = remember { mutableStateOf(false) }
    val dialogTranslateY = remember { Animatable(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The effect is keyed on the lifecycle owner, so the observer is removed and added again if
    // the owner changes, and it is removed when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val userInfo = Interfaces.userProvider.getUserInfo()
                // A missing user or a null needBind counts as no binding needed.
                showBindDialog.value = userInfo?.needBind ?: false
                // While binding is needed the plan list is not fetched. Resuming after binding
                // finishes loads it, because this check runs on every ON_RESUME.
                if (showBindDialog.value.not()) {
                    viewModel.loadPlanList()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    StatusBarSettingEffect(true)
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = PageBackground)
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
            ) {
                // the create entry is pinned below the list instead
                val planItems = viewModel.planItems.filter { it.type != PlanItemType.Create }
                // Keys must be unique within the list. Two items that match in planId, type,
                // planName and planType would produce the same key.
                items(planItems, key = { "${it.planId}_${it.type}_${it.planName}_${it.planType}" }) { item ->
                    when (item.type) {
                        PlanItemType.Header -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(182.dp),
                                contentAlignment = Alignment.BottomCenter
                            ) {
                                Image(
                                    painter = painterResource(id = ParentR.mipmap.bg_special_home_header),
                                    contentDescription = "",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(
                                    modifier = Modifier
                                        .clip(
                                            RoundedCornerShape(100.dp, 100.dp, 0.dp, 0.dp)
                                        )
                                        .fillMaxWidth()
                                        .height(16.dp)
                                        .background(color = PageBackground)
                                )
                            }
                        }
                        PlanItemType.Label -> {
                            // The label whose planId is "2" gets 7dp of top padding and every
                            // other label gets 20dp.
                            PlanHomeLabelItem(item, (if (item.planId == "2") 7f else 20f).dp)
                        }
                        // Never reached in practice, because Create items are filtered out above.
                        PlanItemType.Create -> {
                        }
                        PlanItemType.Data -> {
                            PlanHomeDataItem(item)
                        }
                        PlanItemType.Spacer -> {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(20.dp)
                            )
                        }
                    }
                }
            }
            // The create entry sits outside the LazyColumn with no top padding, so it stays
            // visible however far the list scrolls.
            PlanHomeCreateItem(getString(R.string.plan_create_entry), 0.dp)
        }
        // status bar background
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(DensityUtil.px2dp(getStatusBarHeight()).dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFFB3ABF7), Color(0xFFBFB8F8)),
                    )
                )
                .graphicsLayer(alpha = 1f)
        )
        // The error view is drawn over the list and status bar strip. Its retry action calls
        // loadPlanList with true, unlike the lifecycle reload.
        if (viewModel.errorState.value) {
            NetErrorView(false, {
            }, {
                viewModel.loadPlanList(true)
            })
        }
        // Drawn last, so the loading dialog sits above everything else in the Box.
        LoadingDialog(viewModel.loadingState) {
        }
    }
}

/**
 * Draws a section title row. It shows a history button only for the label whose text matches the
 * in-progress string.
 */
@Composable
fun PlanHomeLabelItem(
    item: PlanItem,
    topPadding: Dp = 20.dp
) {
    Row(
        modifier = Modifier
            .padding(start = spacingSize, top = topPadding, end = spacingSize, bottom = 10.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            item.planName ?: "",
            modifier = Modifier.weight(1f),
            style = ZTS(
                color = TextTitle,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            )
        )
        // The check compares display text against a string resource, so it depends on the view
        // model building the label from that same resource.
        if (item.planName == getString(R.string.plan_label_in_progress)) {
            CustomButton(
                Modifier.width(103.dp),
                30,
                3,
                8,
                getString(R.string.plan_history_entry),
                ZTS(
                    color = White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )
            ) {
                // The button opens the plan history page, which shares PlanHomeDataItem for its
                // rows.
                ZNavigator.navigateTo("parent_plan_history_page")
            }
        }
    }
}

/**
 * Draws one plan card. The card height and the rows shown depend on daily vs. special, history
 * mode and planStatus.
 */
@Composable
fun PlanHomeDataItem(item: PlanItem, isHistory: Boolean = false) {
    // A plan counts as daily if its type equals the daily type, or if isDailyType accepts its type
    // and sub type together.
    val isDaily = item.planType == PlanType.DAILY.type || PlanType.isDailyType(item.planType, item.subType)
    // history items that are not daily show their start and end dates
    val showDateRange = isHistory && !isDaily
    val isPaused = item.planStatus == PlanStatus.Pause.value
    val secondaryColor = if (isPaused) TextSecondary.copy(alpha = 0.6f) else TextSecondary
    // The fixed heights are chosen in order. Example: a history weak plan gets 180dp, the same
    // plan on the home screen in Done status gets 134dp, and in any other status it gets 154dp. A
    // daily plan always gets 130dp, even in history.
    Box(
        modifier = Modifier
            .padding(start = 11.dp, top = 10.dp, end = spacingSize)
            .fillMaxWidth()
            .height(
                when {
                    isDaily -> 130.dp
                    showDateRange -> 180.dp
                    // Deleted and done cards are shorter because they skip the progress row below,
                    // unless they are showing the date range.
                    item.planStatus == PlanStatus.Delete.value -> 134.dp
                    item.planStatus == PlanStatus.Done.value -> 134.dp
                    else -> 154.dp
                }
            )
    ) {
        // The grey layer fills the whole card. The white column has 4dp of bottom padding, so a
        // grey strip shows under the white face.
        Spacer(
            modifier = Modifier
                .padding(start = 5.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxSize()
                .background(color = Color(0xFFE0E4ED))
        )
        // The 33dp top padding leaves room for the tag drawn over the top-left corner. The whole
        // face and the link at the bottom both call navigateToDetail.
        Column(
            modifier = Modifier
                .padding(start = 5.dp, bottom = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxSize()
                .background(color = White)
                .padding(start = 20.dp, top = 33.dp, end = 20.dp, bottom = 10.dp)
                .zClickable {
                    item.navigateToDetail()
                }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // Daily names wrap freely with no weight. Other names are limited to one weighted,
                // ellipsized line so the lag badge keeps its space.
                Text(
                    item.planName ?: "",
                    modifier = if (isDaily) Modifier else Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (isDaily) Int.MAX_VALUE else 1,
                    style = ZTS(
                        color = if (isPaused) TextPrimary.copy(alpha = 0.6f) else TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp
                    )
                )
                if (!isDaily) {
                    Text(
                        when (item.progressLagLevel) {
                            0 -> getString(R.string.plan_progress_on_track)
                            2 -> getString(R.string.plan_progress_seriously_lagging)
                            else -> getString(R.string.plan_progress_lagging)
                        },
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                color = Color(
                                    when (item.progressLagLevel) {
                                        0 -> 0x3385D64E
                                        2 -> 0x33FF5656
                                        else -> 0x33FF9552
                                    }
                                )
                            )
                            .padding(start = 6.dp, top = 1.dp, end = 6.dp, bottom = 3.dp),
                        style = ZTS(
                            color = Color(
                                when (item.progressLagLevel) {
                                    0 -> 0xFF85D64E
                                    2 -> 0xFFFF5656
                                    else -> 0xFFFF9552
                                }
                            ),
                            fontSize = 12.sp
                        )
                    )
                }
            }
            if (isDaily) {
                Text(
                    if (item.currentProgress.isEmptyText()) {
                        getString(R.string.plan_progress_empty)
                    } else {
                        getString(R.string.plan_progress_format, item.currentProgress!!)
                    },
                    modifier = Modifier.padding(top = 6.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ZTS(
                        color = secondaryColor,
                        fontSize = 12.sp,
                        lineHeight = 26.sp
                    )
                )
                // The weighted spacer pushes the view-detail link down to the bottom of the
                // fixed-height card.
                Spacer(modifier = Modifier.weight(1f))
            } else {
                // The progress row shows for history cards with a date range, or for cards that
                // are neither deleted nor done.
                if (showDateRange ||
                    (item.planStatus != PlanStatus.Delete.value && item.planStatus != PlanStatus.Done.value)
                ) {
                    Row(
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            getString(R.string.plan_progress_title),
                            style = ZTS(
                                color = secondaryColor,
                                fontSize = 12.sp
                            )
                        )
                        PlanProgressView(
                            Modifier
                                .padding(start = 10.dp)
                                .weight(1f),
                            item.currentProcess ?: 0,
                            item.expectedProcess ?: 0,
                            if (!isHistory) item.progressLagLevel ?: 0 else 0
                        )
                    }
                }
                // Legacy pet plans skip the date and remaining-count lines, and they also skip the
                // view-detail link below.
                if (item.planType != PlanType.LEGACY_PET.type) {
                    if (showDateRange) {
                        Text(
                            getString(
                                R.string.plan_start_date_format,
                                item.startDate?.takeIf { it.isNotBlank() } ?: "—"
                            ),
                            modifier = Modifier.padding(top = 5.dp),
                            style = ZTS(
                                color = TextSecondary,
                                fontSize = 12.sp,
                                lineHeight = 16.sp
                            )
                        )
                    }
                    Text(
                        if (showDateRange) {
                            getString(
                                R.string.plan_end_date_format,
                                item.endDate?.takeIf { it.isNotBlank() } ?: "—"
                            )
                        } else {
                            getString(R.string.plan_expected_date_format, item.expectedDate ?: "")
                        },
                        modifier = Modifier.padding(top = 5.dp),
                        style = ZTS(
                            color = secondaryColor,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    )
                    Text(
                        getString(R.string.plan_remain_count_format, item.remainCount ?: 0),
                        modifier = Modifier.padding(top = 5.dp),
                        style = ZTS(
                            color = secondaryColor,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
            }
            if (item.planType != PlanType.LEGACY_PET.type) {
                Text(
                    getString(R.string.plan_view_detail),
                    modifier = Modifier
                        .align(Alignment.End)
                        .zClickable {
                            item.navigateToDetail()
                        },
                    style = ZTS(
                        color = themeColors.primary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }
        // The status badge sits at the top-right only for paused, done or deleted plans. Because
        // of this guard, the else branch below can only mean done.
        if (isPaused ||
            item.planStatus == PlanStatus.Done.value ||
            item.planStatus == PlanStatus.Delete.value
        ) {
            Text(
                getString(
                    when (item.planStatus) {
                        PlanStatus.Delete.value -> R.string.plan_status_deleted
                        PlanStatus.Pause.value -> R.string.plan_status_paused
                        else -> R.string.plan_status_done
                    }
                ),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(4.dp, 10.dp, 4.dp, 11.dp))
                    .background(color = Color(0x66E0E4ED))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                style = ZTS(
                    color = Color(0xFF909090),
                    fontSize = 12.sp
                )
            )
        }
        // The tag box has no start padding, while the card layers are inset 5dp, so the tag sticks
        // out past the card's left edge.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .width(44.dp)
                .height(22.dp)
        ) {
            Image(
                painter = painterResource(
                    id = if (isDaily) ParentR.mipmap.bg_plan_tag_daily else ParentR.mipmap.bg_plan_tag_special
                ),
                contentDescription = "",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Text(
                getString(if (isDaily) R.string.plan_tag_daily else R.string.plan_tag_special),
                modifier = Modifier.padding(start = 8.dp, bottom = 2.dp),
                style = ZTS(
                    color = White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}

/**
 * Draws the dashed create-plan entry. The click lambda passed to DashedBorderContainer opens the
 * plan type chooser.
 */
@Composable
fun PlanHomeCreateItem(title: String, topPadding: Dp = 10.dp) {
    DashedBorderContainer(
        Modifier.padding(
            start = spacingSize,
            top = topPadding,
            end = spacingSize,
            bottom = 10.dp
        ),
        1.dp,
        4.dp,
        4.dp,
        Color(0xFFE2AD63),
        10.dp,
        {
            ZNavigator.navigateTo("parent_plan_create_choose_page")
        }
    ) { _ ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = Color(0x80FCE6BD))
                .padding(vertical = 13.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.mipmap.ic_plan_create),
                contentDescription = "",
                modifier = Modifier.size(18.dp),
                contentScale = ContentScale.Inside
            )
            Text(
                title,
                modifier = Modifier.padding(start = 5.dp),
                style = ZTS(
                    color = Color(0xFF2F2D28),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )
            )
        }
    }
}

/**
 * Picks a detail route from planType. It does nothing when the subject does not map to a known
 * category, even for PET and KET routes that do not pass categoryType. A planType with no branch
 * also leads nowhere.
 */
fun PlanItem.navigateToDetail() {
    val categoryType = subject.toCategoryType() ?: return
    when (planType) {
        PlanType.DAILY.type -> {
            ZNavigator.navigateTo("parent_plan_daily_page", mapOf("categoryType" to categoryType))
        }
        PlanType.WEAK.type -> {
            // fall back to the plan name when no positive sub type is set
            val planSubType = subType?.takeIf { it > 0 } ?: planName.toErrBookSubType()
            ZNavigator.navigateTo(
                "parent_err_book_plan_detail_page",
                mapOf(
                    "categoryType" to categoryType,
                    "planId" to (planId ?: ""),
                    "planSubType" to planSubType
                )
            )
        }
        PlanType.PET.type, PlanType.KET.type -> {
            // A null subType is not in 1..2, so the tap does nothing. Within the range, the
            // learning sub type opens the learn page and anything else opens the review page.
            if (subType in 1..2) {
                val route = if (subType == ExamVocabPlanSubtype.LEARNING.type) {
                    "parent_ket_learn_plan_detail_page"
                } else {
                    "parent_ket_review_plan_detail_page"
                }
                ZNavigator.navigateTo(route, mapOf("planId" to (planId ?: "")))
            }
        }
        PlanType.REVIEW.type -> {
            ZNavigator.navigateTo(
                "parent_plan_review_page",
                mapOf("categoryType" to categoryType, "planId" to (planId ?: ""))
            )
        }
    }
}

/**
 * Maps a subject code to one of three categories. Null or any other code gives null, which makes
 * navigateToDetail return early.
 */
fun Int?.toCategoryType(): CategoryType? = when (this) {
    CategoryType.CHINESE.value -> CategoryType.CHINESE
    CategoryType.ENGLISH.value -> CategoryType.ENGLISH
    CategoryType.MATH.value -> CategoryType.MATH
    else -> null
}

/**
 * Returns 1 when the name contains the fixed marker text, and 2 otherwise, including for a null
 * name.
 */
fun String?.toErrBookSubType(): Int {
    if (this != null && this.contains("高频错题")) {
        return 1
    }
    return 2
}
