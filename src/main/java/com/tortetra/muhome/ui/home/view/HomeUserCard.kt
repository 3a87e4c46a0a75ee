/*
 * Draws the home screen's user card as one 301dp-tall Box whose children are all anchored to its
 * bottom-left corner and placed by their start and bottom padding. Data comes from HomeViewModel
 * (avatar, nickname, grade, children, streak days, memory cards, tip bubble) and from
 * Interfaces.userProvider (current child, VIP info, current kid id). Taps go one of two ways: back
 * into the view model through onAvatarClick, onChildSelected and saveChildSetting, or out to other
 * screens through ZNavigator routes. A pager state sized to cardItems has its current page copied
 * into a remembered counter by a keyed effect.
 */
package com.tortetra.muhome.ui.home.view

import android.app.Activity
import android.widget.ImageView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.placeholder
import com.tortetra.base.EditAvatarStatus
import com.tortetra.base.avatarEditStatus
import com.tortetra.base.views.AvatarView
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.util.getString2
import com.tortetra.muhome.R
import com.tortetra.muhome.ui.home.vm.HomeViewModel
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.cardTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.tipTextColor

// 用户信息卡片组件
@Composable
fun HomeUserCard(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel
) {
    // Remembered across recompositions and written only by the effect below, so it follows the
    // pager's current page.
    val curPageIndex = remember { mutableIntStateOf(0) }

    // 页数与卡片数量一致
    val pagerState = rememberPagerState(
        pageCount = { viewModel.cardItems.size }
    )
    // Reading currentPage during composition lets this composable recompose when the page changes,
    // and the value keys the effect below.
    val pageIndex = pagerState.currentPage
    // The effect is keyed on pageIndex, so it relaunches on each page change. For example, a swipe
    // from page 0 to page 1 relaunches it, and it writes 1 into curPageIndex.
    LaunchedEffect(pageIndex) {
        curPageIndex.intValue = pagerState.currentPage
    }

    // The cast assumes LocalContext is an Activity. If the card is hosted anywhere else, it throws
    // ClassCastException.
    val context = LocalContext.current as Activity

    // With BottomStart alignment, start padding works as an x offset from the left edge and bottom
    // padding as the distance from the bottom edge. The 252dp background therefore sits on the
    // bottom and leaves 49dp of the 301dp height empty above it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(301.dp), // 卡片高度
        contentAlignment = Alignment.BottomStart
    ) {
        // 背景图片区域
        Image(
            painter = painterResource(id = R.mipmap.R),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(252.dp) // 背景图片的高度
        )

        // Later children of a Box draw on top of earlier ones, so this 343x214 image covers part
        // of the background, inset 16dp from the left.
        Image(
            painter = painterResource(id = R.mipmap.S),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 16.dp)
                .width(343.dp)
                .height(214.dp)
        )

        // 用户头像，占位图按性别选择
        val kidInfo = Interfaces.userProvider.currentChild
        // The placeholder shows until the avatar URL loads. It is the first resource only when a
        // current child exists and its sex equals 1. Otherwise, including when there is no current
        // child, it is the second resource.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(viewModel.avatarUrl.value)
                .placeholder(if (kidInfo != null && kidInfo.sex == 1) Res.R.mipmap.j else Res.R.mipmap.k)
                .crossfade(true)
                .build(),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 22.dp, bottom = 150.dp) // 头像样式
                .width(97.dp)
                .height(103.dp)
                .clickableNoRipple {
                    // Tapping the avatar itself goes to the view model and does not navigate here.
                    // The no-ripple modifier suppresses the touch feedback.
                    viewModel.onAvatarClick()
                },
            contentScale = ContentScale.Crop
        )
        // The badge overlaps the avatar's lower-right corner. The avatar spans 22–119dp
        // horizontally and 150–253dp from the bottom, while the badge spans 97–134dp and
        // 136–173dp.
        Image(
            painter = painterResource(id = R.mipmap.g),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 97.dp, bottom = 136.dp) // 图标样式
                .width(37.dp)
                .height(37.dp)
                .clickableNoRipple {
                    // 点击编辑按钮
                    avatarEditStatus.value = EditAvatarStatus.IDLE
                    // The shared avatarEditStatus is reset to IDLE before navigating, which clears
                    // whatever a previous edit left in it. The route receives the view model's
                    // kidId.
                    ZNavigator.navigateWithArguments(
                        "parent_setting_avatar_page",
                        mapOf(
                            "kidId" to viewModel.kidId
                        )
                    )
                }
        )

        // The nickname sits 19dp above the grade row, which starts at the same x of 159dp and a
        // bottom offset of 146dp.
        Text(
            text = viewModel.nickname.value,
            modifier = Modifier.padding(
                start = 159.dp,
                bottom = 165.dp
            ),
            style = customTextStyle(
                textColor = cardTextColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp
            )
        )

        // The row keeps the grade text and the optional VIP badge on one line and centers them
        // vertically.
        Row(
            modifier = Modifier
                .padding(start = 159.dp, bottom = 146.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = viewModel.gradeText.value,
                style = customTextStyle(
                    textColor = cardTextColor,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            )

            // 如果是VIP时显示VIP图标
            val isVip = Interfaces.userProvider.getVipInfo(viewModel.kidId).isVip
            // The VIP check runs on every recomposition of this row, for the view model's kidId.
            if (isVip) {
                // FillBounds stretches the badge to exactly 45x14dp whatever its aspect ratio.
                Image(
                    painter = painterResource(id = Res.R.mipmap.j0),
                    contentDescription = getString2(Res.R.string.Ig),
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .width(45.dp)
                        .height(14.dp),
                    contentScale = ContentScale.FillBounds
                )
            }
        }

        // 孩子头像列表 - 仅当有2个及以上孩子时才显示
        if (viewModel.children.size > 1) {
            // 动态计算起始位置：宽度326，每个头像之间间隔40，从左到右排列
            viewModel.children.forEachIndexed { index, parent ->
                val avatarUrl = parent.avatarUrl ?: ""
                val sex = parent.sex
                // Status and type come from two separate getVipInfo calls for the same child.
                val vipStatus = Interfaces.userProvider.getVipInfo(parent.kidId).status
                val type = Interfaces.userProvider.getVipInfo(parent.kidId).type
                // Only the child whose id matches the view model's kidId is drawn as selected.
                val isSelected = parent.kidId == viewModel.kidId

                // 动态X坐标：宽度326，每个头像之间间隔40
                val startX = 326 - (viewModel.children.size - 1 - index) * 40
                // Avatars are right-aligned: the last one sits at x=326 and each earlier one 40dp
                // further left. With 3 children, indexes 0, 1 and 2 land at 246, 286 and 326. From
                // 10 children on, the leftmost raw value turns negative (326 − 9×40 = −34), and
                // maxOf clamps it to 0, so avatars can stack at the left edge.
                val avatarModifier = Modifier
                    .padding(
                        start = maxOf(0, startX).dp,
                        bottom = 217.dp
                    )

                // The arguments are positional, so their order must match AvatarView's signature.
                // The trailing lambda is the click handler.
                AvatarView(
                    avatarModifier,
                    avatarUrl,
                    sex,
                    vipStatus,
                    30,
                    18,
                    2,
                    3,
                    7,
                    isSelected,
                    getAppTheme().primary,
                    Color(0xFFF8F8F8),
                    type
                ) {
                    // A child avatar tap switches the current child through the view model.
                    onChildSelected(viewModel, parent)
                }
            }
        }

        // 奖章
        Column(modifier = Modifier.padding(start = 314.dp, bottom = 148.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon and caption use the provider's currentKidId, not the view model's kidId,
            // unlike the avatar edit route above.
            Image(
                painter = painterResource(id = R.mipmap.o),
                contentDescription = null,
                modifier = Modifier
                    .width(24.8.dp)
                    .height(30.dp)
                    .clickableNoRipple {
                        // 跳转到奖章页面
                        ZNavigator.navigateWithArguments("medal_page", mapOf("kidId" to Interfaces.userProvider.currentKidId.value))
                    }
            )
            // 图标下方的文字：与图标同时可点击并触发相同跳转
            Text(
                text = getString2(Res.R.string.W8),
                style = customTextStyle(
                    textColor = cardTextColor,
                    fontSize = 10.sp,
                    lineHeight = 10.sp
                ),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickableNoRipple {
                        // The kid id is read when the tap happens, not at composition, so it
                        // reflects the current child at that moment.
                        ZNavigator.navigateWithArguments("medal_page", mapOf("kidId" to Interfaces.userProvider.currentKidId.value))
                    }
            )
        }

        // 修炼天数
        Column(modifier = Modifier.padding(start = 264.dp, bottom = 148.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 先放置背景图，然后将数字完全居中显示
            Box(
                modifier = Modifier
                    .width(34.dp)
                    .height(30.dp)
                    .clickableNoRipple {
                        // 点击训练记录按钮，跳转到修炼记录页面
                        ZNavigator.navigate("practice_record_page")
                    },
                contentAlignment = Alignment.Center // 居中对齐内容
            ) {
                // 背景图片
                Image(
                    painter = painterResource(id = R.mipmap.t),
                    contentDescription = null,
                    modifier = Modifier
                        .width(34.dp)
                        .height(30.dp) // 背景图片大小
                )

                // 居中显示的天数
                Text(
                    text = "${viewModel.continueDays.intValue}",
                    modifier = Modifier.align(Alignment.Center),
                    style = customTextStyle(
                        textColor = getAppTheme().primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }

            // 天数文本
            Text(
                text = getString2(Res.R.string.F9),
                style = customTextStyle(
                    textColor = cardTextColor,
                    fontSize = 10.sp,
                    lineHeight = 10.sp
                ),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickableNoRipple {
                        // 点击天数文字也跳转到训练记录页面
                        ZNavigator.navigate("practice_record_page")
                    }
            )
        }

        // 底部区域
        Box(
            modifier = Modifier
                .padding(start = 25.dp, bottom = 22.dp)
                .width(325.dp)
                .height(100.dp),
            contentAlignment = Alignment.Center // 添加居中对齐
        ) {
            // 使用HomeMemoryCard组件，传入viewModel的cardItems
            HomeMemoryCard(
                modifier = Modifier.fillMaxSize(),
                cardData = viewModel.cardItems,
                onPinnedChange = { key, index ->
                    // 页面变化时的回调
                    saveChildSetting(viewModel, key, index)
                }
            )
        }

        // 气泡 - 在所有元素之上，仅在 tipVisible 为 true 时可见
        AnimatedVisibility(
            visible = viewModel.tipVisible.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 500)),
            exit = fadeOut(animationSpec = tween(durationMillis = 500))
        ) {
            // The bubble is placed at start 106dp and bottom 214dp with a fixed 51dp height. Its
            // width wraps the text plus the icon.
            ConstraintLayout(
                modifier = Modifier
                    .padding(start = 106.dp, bottom = 214.dp)
                    .wrapContentSize()
                    .height(51.dp)
            ) {
                // There are three references: text, icon and background. The background is sized
                // from the parent's edges, and the icon is chained after the text.
                val (tipTextRef, tipIconRef, tipBgRef) = createRefs()
                // 气泡背景
                AndroidView(
                    factory = { ctx ->
                        ImageView(ctx).apply {
                            // The drawable is loaded into a platform ImageView embedded through
                            // AndroidView.
                            setImageResource(R.drawable.a)
                            // FIT_XY stretches the drawable to whatever box the constraints give
                            // it, ignoring its aspect ratio.
                            scaleType = ImageView.ScaleType.FIT_XY
                        }
                    },
                    modifier = Modifier.constrainAs(tipBgRef) {
                        // The top margin of 16dp and the bottom margin of −10dp (asking for 10dp
                        // past the parent's bottom), combined with fillToConstraints, work out to
                        // a background height of 51 − 16 + 10 = 45dp.
                        top.linkTo(parent.top, 16.dp)
                        bottom.linkTo(parent.bottom, (-10).dp)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        // Width and height follow the linked edges instead of the ImageView's own
                        // size.
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    }
                )
                // The text is limited to one line, so a long tip does not grow the bubble's fixed
                // height.
                Text(
                    text = viewModel.tipText.value,
                    modifier = Modifier.constrainAs(tipTextRef) {
                        // The text starts 17dp in from the bubble's left edge and is centered on
                        // its 51dp height.
                        start.linkTo(parent.start, 17.dp)
                        centerVerticallyTo(parent)
                    },
                    maxLines = 1,
                    style = customTextStyle(
                        textColor = tipTextColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
                // tipImage.value is used directly as a resource id, so it must always hold a valid
                // drawable.
                Image(
                    painter = painterResource(id = viewModel.tipImage.value),
                    contentDescription = null,
                    modifier = Modifier
                        .size(37.dp)
                        .constrainAs(tipIconRef) {
                            // Both horizontal edges are linked and the size is fixed at 37dp, so
                            // the icon is centered in the gap between the text's end and 10dp
                            // before the bubble's end.
                            start.linkTo(tipTextRef.end)
                            end.linkTo(parent.end, 10.dp)
                        }
                )
            }
        }


    } // end Box (home_user_card)
}

/**
 * This is a thin adapter from the AvatarView click to the view model's child switch.
 */
private fun onChildSelected(viewModel: HomeViewModel, kid: ChildInfo) {
    // 儿童头像点击 - 切换当前孩子
    viewModel.switchChild(kid)
}

/**
 * It receives the key and index that HomeMemoryCard reports through onPinnedChange and passes them
 * unchanged to setTipSelection.
 */
private fun saveChildSetting(viewModel: HomeViewModel, key: String, index: Int) {
    // 保存孩子设置
    viewModel.setTipSelection(key, index)
}
