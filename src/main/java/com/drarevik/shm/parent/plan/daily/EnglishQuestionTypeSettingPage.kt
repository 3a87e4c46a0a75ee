/*
 * Renders a settings screen for English question types, backed by EnglishQuestionTypeSettingVM,
 * which holds the item list, the per-group auto flags, each item's selected state, and the
 * loading, saving, exit-dialog and error flags. EnglishQuestionTypeSettingPage builds a layered
 * Box: a gradient backdrop, a solid sheet that fades in on scroll, a title bar with a save action,
 * and a LazyColumn that maps each item's type to NewWordItem, GroupHeaderView, SettingItemView or
 * GroupFooterView. A header, its data rows and its footer share the spacingSize inset and
 * cardBackground, so together they read as one rounded card. The auto switches and item taps write
 * Compose state held by the view model, so the list recomposes and hides or shows rows without any
 * explicit refresh call.
 */
package com.drarevik.shm.parent.plan.daily

import Res.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.plan.daily.vms.EnglishQuestionTypeGroup
import com.drarevik.shm.parent.plan.daily.vms.EnglishQuestionTypeSettingItem
import com.drarevik.shm.parent.plan.daily.vms.EnglishQuestionTypeSettingItemType
import com.drarevik.shm.parent.plan.daily.vms.EnglishQuestionTypeSettingVM
import com.drarevik.shm.parent.plan.daily.vms.EnglishQuestionTypeSettingVMFactory
import com.tortetra.base.spacingSize
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.base.views.common.PageLoadingView
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.itemClickable
import com.tortetra.ui.modifier.textClickable
import com.tortetra.ui.theme.cardBackground
import com.tortetra.ui.theme.pageBackground
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textRegular
import com.tortetra.ui.theme.textSecondary
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.theme.themeColors
import com.tortetra.ui.widget.safeStatusBarPadding

/**
 * desc   : 英语配置类型
 */

@Composable
fun EnglishQuestionTypeSettingPage(groupsToShow: List<String>) {
    // viewModel() returns the instance already stored for the current owner when there is one. The
    // factory, and so groupsToShow, only take effect the first time the view model is created; a
    // later call with a different list keeps the existing view model.
    val vm: EnglishQuestionTypeSettingVM =
        viewModel(factory = EnglishQuestionTypeSettingVMFactory(groupsToShow))
    // The list state is hoisted here because the backdrop fade reads the scroll position, not only
    // the LazyColumn.
    val listState = rememberLazyListState()

    // Height in dp from the window top to the bottom of the 44 dp title row: 44 plus the status
    // bar height passed through DensityUtil.px2dp. With a 24 dp status bar it is 68. It is
    // computed once and kept across recompositions.
    val titleHeight: MutableState<Int> = remember { mutableStateOf(44 + DensityUtil.px2dp(getStatusBarHeight())) }
    // derivedStateOf makes showSpace change only when the boolean flips, so scrolling triggers the
    // fade once per threshold crossing rather than on every scrolled pixel. It turns true once the
    // first item has scrolled fully away, or once that item's scroll offset, in pixels, passes
    // 120.
    val showSpace = remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 120
        }
    }

    // Children of this Box stack in declaration order. The backdrop spacers sit under the content
    // column, and the loading, dialog and error views declared after it draw on top of everything.
    Box(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // Backdrop gradient, 408 dp tall from the top edge, blending from a fixed purple into the
        // card colour. It shows through the transparent title bar and behind the top of the list.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(408.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFAEA8F9), cardBackground)
                    )
                )
        )

        // Once the list has scrolled, a solid pageBackground sheet fades in over the gradient
        // below the title row. Scrolled cards then no longer sit on the gradient, while the title
        // area keeps it.
        AnimatedVisibility(
            showSpace.value,
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(300))
        ) {
            // The top padding and the height add up to 408 dp, so the sheet ends exactly where the
            // gradient ends. For example, with titleHeight 68 the sheet starts at 68 dp and is 340
            // dp tall.
            Spacer(
                modifier = Modifier
                    .padding(top = titleHeight.value.dp)
                    .fillMaxWidth()
                    .height((408 - titleHeight.value).dp)
                    .background(pageBackground)
            )
        }

        // The 44 dp title row here matches the 44 that titleHeight adds to the status bar height,
        // which keeps the fading sheet aligned with the bottom of this row.
        Column(modifier = Modifier.fillMaxSize().safeStatusBarPadding()) {
            // The save label is placed in the same Box after CommonTitleBar, so it draws over the
            // right end of the bar.
            Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
                // Back in the title bar goes to vm.onBackPressed instead of calling
                // ZNavigator.back directly, as the error view and the exit dialog do. What happens
                // next is decided inside the view model.
                CommonTitleBar(
                    title = getString(R.string.D6),
                    backIcon = R.mipmap.l,
                    backgroundColor = Color.Transparent,
                    titleStyle = textStyle(
                        color = textRegular,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 25.sp
                    ),
                    onBackClick = {
                        vm.onBackPressed()
                    }
                )

                Text(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 20.dp)
                        .textClickable {
                            // Saves with the same true argument as the exit dialog's confirm
                            // button, so both save paths behave alike.
                            vm.saveSettings(true)
                        },
                    text = getString(R.string.tb),
                    style = textStyle(color = themeColors.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                )
            }

            // This extra Box lets the list fill all of the height remaining below the 44 dp title
            // row.
            Box(modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // idValue is the lazy key, so it must be unique across vm.items, because
                    // LazyColumn rejects duplicate keys. Items of groups missing from
                    // groupsToShow, and data rows of groups in auto mode, still take a slot in the
                    // list but compose nothing.
                    items(vm.items, key = { it.idValue }) {

                        // Group markers and data rows are filtered by the plain strings
                        // "SPELLING", "RECOGNITION" and "GRAMMAR". These are matched against
                        // groupsToShow exactly, including case.
                        when (it.typeValue) {

                            // 1. 新词
                            EnglishQuestionTypeSettingItemType.NewWord -> {
                                // The new-word card is drawn whatever groupsToShow contains.
                                NewWordItem()
                            }
                            EnglishQuestionTypeSettingItemType.SpellStart -> {
                                // 智能听写开始
                                if (vm.groupsToShow.contains("SPELLING")) {
                                    // The auto flag is passed as the MutableState itself rather
                                    // than its value. That lets the header's switch write the
                                    // flag, and the data rows of the same group react to it.
                                    GroupHeaderView(item = it, viewModel = vm, isAuto = vm.spellingAuto)
                                }
                            }
                            EnglishQuestionTypeSettingItemType.TranslateStart -> {
                                // 中英互译开始
                                if (vm.groupsToShow.contains("RECOGNITION")) {
                                    GroupHeaderView(item = it, viewModel = vm, isAuto = vm.recognitionAuto)
                                }
                            }
                            EnglishQuestionTypeSettingItemType.UseStart -> {
                                // 句型运用开始
                                if (vm.groupsToShow.contains("GRAMMAR")) {
                                    GroupHeaderView(item = it, viewModel = vm, isAuto = vm.grammarAuto)
                                }
                            }

                            // Each footer is gated by the same string as its header, so the
                            // opening and closing halves of a card appear or disappear together.
                            EnglishQuestionTypeSettingItemType.SpellEnd -> {
                                // 智能听写结束
                                if (vm.groupsToShow.contains("SPELLING")) {
                                    GroupFooterView()
                                }
                            }
                            EnglishQuestionTypeSettingItemType.TranslateEnd -> {
                                // 中英互译结束
                                if (vm.groupsToShow.contains("RECOGNITION")) {
                                    GroupFooterView()
                                }
                            }
                            EnglishQuestionTypeSettingItemType.UseEnd -> {
                                // 句型运用结束
                                if (vm.groupsToShow.contains("GRAMMAR")) {
                                    GroupFooterView()
                                }
                            }

                            // && binds tighter than ||, so this reads as three alternatives: a row
                            // shows when its group is listed in groupsToShow and that group's auto
                            // flag is off. For example, a Grammar row with "GRAMMAR" listed and
                            // grammarAuto false is shown. The same row with grammarAuto true
                            // composes nothing, and the group header then drops its bottom
                            // padding.
                            EnglishQuestionTypeSettingItemType.ItemData -> {
                                if (it.groupValue == EnglishQuestionTypeGroup.Spelling
                                    && !vm.spellingAuto.value
                                    && vm.groupsToShow.contains("SPELLING")
                                    || it.groupValue == EnglishQuestionTypeGroup.Grammar
                                    && vm.groupsToShow.contains("GRAMMAR")
                                    && !vm.grammarAuto.value
                                    || it.groupValue == EnglishQuestionTypeGroup.Recognition
                                    && vm.groupsToShow.contains("RECOGNITION")
                                    && !vm.recognitionAuto.value
                                ) {
                                    // Ids that have local resources get fixed strings here. Any
                                    // other id falls back to the item's own titleText, or to an
                                    // empty string when that is null.
                                    val title: String = when (it.idValue) {
                                        313 -> getString(R.string.u6)
                                        302 -> getString(R.string.c6)
                                        303 -> getString(R.string.e6)
                                        304 -> getString(R.string.g6)
                                        305 -> getString(R.string.i6)
                                        306 -> getString(R.string.k6)
                                        307 -> getString(R.string.m6)
                                        308 -> getString(R.string.o6)
                                        309 -> getString(R.string.q6)
                                        310 -> getString(R.string.s6)
                                        else -> it.titleText ?: ""
                                    }
                                    // The hint uses the same id table as the title, with the
                                    // item's descText as the fallback.
                                    val hint: String = when (it.idValue) {
                                        313 -> getString(R.string.t6)
                                        302 -> getString(R.string.b6)
                                        303 -> getString(R.string.d6)
                                        304 -> getString(R.string.f6)
                                        305 -> getString(R.string.h6)
                                        306 -> getString(R.string.j6)
                                        307 -> getString(R.string.l6)
                                        308 -> getString(R.string.n6)
                                        309 -> getString(R.string.p6)
                                        310 -> getString(R.string.r6)
                                        else -> it.descText ?: ""
                                    }
                                    // icon is the image shown when the row is selected and
                                    // resdrawable the one shown when it is not, as SettingItemView
                                    // picks between them. Ids 305 and 310 reuse the images of 304
                                    // and 309. Any other id gets 0.
                                    val icon: Int = when (it.idValue) {
                                        313 -> com.drarevik.shm.parent.R.mipmap.q
                                        302 -> com.drarevik.shm.parent.R.mipmap.c
                                        303 -> com.drarevik.shm.parent.R.mipmap.e
                                        304 -> com.drarevik.shm.parent.R.mipmap.g
                                        305 -> com.drarevik.shm.parent.R.mipmap.g
                                        306 -> com.drarevik.shm.parent.R.mipmap.i
                                        307 -> com.drarevik.shm.parent.R.mipmap.k
                                        308 -> com.drarevik.shm.parent.R.mipmap.m
                                        309 -> com.drarevik.shm.parent.R.mipmap.o
                                        310 -> com.drarevik.shm.parent.R.mipmap.o
                                        else -> 0
                                    }
                                    // A 0 here or in icon makes SettingItemView skip the image and
                                    // show the tips text instead. So an id outside this table
                                    // always shows its exampleText.
                                    val resdrawable: Int = when (it.idValue) {
                                        313 -> com.drarevik.shm.parent.R.mipmap.p
                                        302 -> com.drarevik.shm.parent.R.mipmap.b
                                        303 -> com.drarevik.shm.parent.R.mipmap.d
                                        304 -> com.drarevik.shm.parent.R.mipmap.f
                                        305 -> com.drarevik.shm.parent.R.mipmap.f
                                        306 -> com.drarevik.shm.parent.R.mipmap.h
                                        307 -> com.drarevik.shm.parent.R.mipmap.j
                                        308 -> com.drarevik.shm.parent.R.mipmap.l
                                        309 -> com.drarevik.shm.parent.R.mipmap.n
                                        310 -> com.drarevik.shm.parent.R.mipmap.n
                                        else -> 0
                                    }
                                    // Width and height, in dp, of the corner image for each id.
                                    // Unknown ids get 0f, but that size is never drawn, because
                                    // their image resources are 0 as well.
                                    val icWidth: Float = when (it.idValue) {
                                        313 -> 18f
                                        302 -> 18.5f
                                        303 -> 18.5f
                                        304 -> 17.5f
                                        305 -> 17.5f
                                        306 -> 17.2f
                                        307 -> 22f
                                        308 -> 21f
                                        309 -> 20.7f
                                        310 -> 20.7f
                                        else -> 0f
                                    }

                                    val icHeight: Float = when (it.idValue) {
                                        313 -> 15.5f
                                        302 -> 17f
                                        303 -> 17f
                                        304 -> 16f
                                        305 -> 16f
                                        306 -> 17.1f
                                        307 -> 17f
                                        308 -> 16f
                                        309 -> 15f
                                        310 -> 15f
                                        else -> 0f
                                    }
                                    // tips is displayed only when no image pair is set for this
                                    // id.
                                    SettingItemView(
                                        item = it,
                                        viewModel = vm,
                                        title = title,
                                        hint = hint,
                                        iconRes = icon,
                                        drawIconRes = resdrawable,
                                        iconWidth = icWidth,
                                        iconHeight = icHeight,
                                        tips = it.exampleText ?: ""
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // 加载
        if (vm.pageLoading.value && !vm.tipVisible.value) {
            // The loading view is suppressed while the error view is up, so the two never overlap.
            PageLoadingView(modifier = Modifier.fillMaxSize())
        }

        // Loading
        LoadingDialog(vm.saving) {
        }

        // Cancel leaves the page without saving. Confirm saves through the same call as the title
        // bar's save text.
        CommonVerifyDialog(
            showDialog = vm.showExitDialog,
            content = getString(R.string.E6),
            cancelText = getString(R.string.C),
            confirmText = getString(R.string.tb),
            dismissOnBackPress = false,
            onCancel = {
                ZNavigator.back()
            },
            onConfirm = {
                vm.saveSettings(true)
            }
        )

        // 错误界面
        if (vm.tipVisible.value) {
            // Retry calls loadSettings(true). As long as tipVisible stays true, this view covers
            // the list and PageLoadingView stays hidden.
            NetErrorView(
                showBack = true,
                onBack = {
                    ZNavigator.back()
                },
                onRetry = {
                    vm.loadSettings(true)
                }
            )
        }
    }
}




/**
 * Draws the top of a group card: a title, a switch image for the group's auto mode, and a
 * description. A click flips isAuto and then reports the new value to the view model along with
 * this item's type. Bottom padding is 0 dp when the group is in auto mode, because no data rows
 * follow and the 20 dp footer comes straight after; otherwise it is 10 dp.
 */
@Composable
fun GroupHeaderView(item: EnglishQuestionTypeSettingItem, viewModel: EnglishQuestionTypeSettingVM, isAuto: MutableState<Boolean>) {
    // The outer padding insets the card by spacingSize, then clip and background round only the
    // top corners. The bottom padding reads the view model's flags, which are the same states the
    // page passes in as isAuto, chosen by which Start type this header is.
    Column(
        modifier = Modifier
            .padding(start = spacingSize, top = 15.dp, end = spacingSize)
            .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = 0.dp, bottomStart = 0.dp))
            .background(cardBackground)
            .padding(start = 20.dp,
                top = 20.dp,
                end = 20.dp,
                bottom = if (viewModel.spellingAuto.value && item.typeValue == EnglishQuestionTypeSettingItemType.SpellStart) {
                    0.dp
                } else if (viewModel.recognitionAuto.value && item.typeValue == EnglishQuestionTypeSettingItemType.TranslateStart) {
                    0.dp
                } else if (viewModel.grammarAuto.value && item.typeValue == EnglishQuestionTypeSettingItemType.UseStart) {
                    0.dp
                } else {
                    10.dp
                }
            )
    ){
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Any type other than the three Start markers yields an empty title. The page only
            // ever passes Start markers here.
            Text(
                text = when (item.typeValue) {
                    // 智能听写
                    EnglishQuestionTypeSettingItemType.SpellStart -> {
                        getString(R.string.x6)
                    }

                    // 中英互译
                    EnglishQuestionTypeSettingItemType.TranslateStart -> {
                        getString(R.string.z6)
                    }

                    // 句型运用
                    EnglishQuestionTypeSettingItemType.UseStart -> {
                        getString(R.string.B6)
                    }
                    else -> {
                        ""
                    }
                },
                style = textStyle(color = textPrimary, fontSize = 16.sp),
            )

            // The weighted spacer pushes the label and the switch to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = getString(R.string.v6),
                style = textStyle(color = textRegular, fontSize = 14.sp),
            )

            // The image works as the switch: R.mipmap.T when auto is on, R.mipmap.y when it is
            // off.
            Image(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(40.dp)
                    .height(20.dp)
                    .itemClickable {
                        // The state is flipped before the branch, so the branch tests the new
                        // value. Turning auto on calls setAutoEnabled, and turning it off calls
                        // setAutoDisabled.
                        isAuto.value = !isAuto.value
                        if (isAuto.value) {
                            viewModel.setAutoEnabled(item.typeValue)
                        } else {
                            viewModel.setAutoDisabled(item.typeValue)
                        }
                    },
                painter = painterResource(id = if (isAuto.value) R.mipmap.T else R.mipmap.y),
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
        }

        // The description uses the same type-to-string mapping as the title and is empty for any
        // other type.
        Text(
            modifier = Modifier
                .padding(top = 10.dp),
            text = when (item.typeValue) {
                // 智能听写
                EnglishQuestionTypeSettingItemType.SpellStart -> {
                    getString(R.string.y6)
                }

                // 中英互译
                EnglishQuestionTypeSettingItemType.TranslateStart -> {
                    getString(R.string.A6)
                }

                // 句型运用
                EnglishQuestionTypeSettingItemType.UseStart -> {
                    getString(R.string.C6)
                }
                else -> {
                    ""
                }
            },
            style = textStyle(color = textSecondary, fontSize = 12.sp)
        )
    }
}


/**
 * Bottom of a group card: a 20 dp strip in cardBackground with only the bottom corners rounded. It
 * is inset by spacingSize, like the header and the rows.
 */
@Composable
fun GroupFooterView() {
    Spacer(
        modifier = Modifier
            .padding(start = spacingSize, end = spacingSize)
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
            .fillMaxWidth()
            .height(20.dp)
            .background(cardBackground)
    )
}

/**
 * Draws one selectable question-type row inside a group card. The outer Box carries the card
 * background between the header and the footer. Inside it, a rounded tile shows the title, the
 * hint, a selection image, and either a corner icon or the tips text. Every colour and image
 * choice reads item.selectedState, so a toggle made through the view model recomposes the tile.
 * iconRes defaults to null, so a caller that omits it gets the tips text.
 */
@Composable
fun SettingItemView(item: EnglishQuestionTypeSettingItem, viewModel: EnglishQuestionTypeSettingVM, title: String, hint: String, iconRes: Int? = null, drawIconRes: Int? = null, iconWidth: Float = 20f, iconHeight: Float = 20f, tips: String? = "") {
    // The 100 dp height minus the 10 dp top padding, with no bottom padding, leaves a 90 dp tile.
    // Consecutive rows are separated only by that top padding.
    Box(
        modifier = Modifier
            .padding(start = spacingSize, end = spacingSize)
            .background(cardBackground)
            .fillMaxWidth()
            .height(100.dp)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp)
    ) {
        // A selected tile is filled with the border's purple at low alpha, an unselected one with
        // a light grey at low alpha. The border colour follows the same choice.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .fillMaxSize()
                .background(Color(if (item.selectedState.value) 0x1A9991F2 else 0x1ADCDCDC))
                .border(
                    width = 1.dp,
                    color = if (item.selectedState.value) {
                        Color(0xFF9991F2)
                    } else {
                        Color(0xFFDCDCDC)
                    },
                    shape = RoundedCornerShape(10.dp)
                )
                .itemClickable {
                    // A click anywhere on the tile hands the item to viewModel.toggleItem. This
                    // view never changes selectedState itself.
                    viewModel.toggleItem(item)
                }
        ) {
            Text(
                modifier = Modifier
                    .padding(start = 16.dp, top = 20.dp),
                text = title,
                style = textStyle(
                    color = if (item.selectedState.value) {
                        textPrimary
                    } else {
                        textSecondary
                    },
                    fontSize = 16.sp
                ),
            )

            Text(
                modifier = Modifier
                    .padding(start = 16.dp, top = 46.dp),
                text = hint,
                style = textStyle(color = textSecondary, fontSize = 12.sp),
            )

            // The bottom-right image marks selection, switching between R.mipmap.m0 and
            // R.mipmap.n0.
            Image(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(30.dp)
                    .height(20.dp),
                painter = painterResource(id = if (item.selectedState.value) {
                    R.mipmap.m0
                } else {
                    R.mipmap.n0
                }),
                contentDescription = null,
                contentScale = ContentScale.Fit
            )

            // The icon shows only when both resources are non-null and non-zero; iconRes is used
            // when the row is selected and drawIconRes when it is not. In every other case, such
            // as the page's 0 for unknown ids, the tips text takes the same top-right spot.
            if (iconRes != null && iconRes != 0 && drawIconRes != null && drawIconRes != 0) {
                Image(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 23.dp, end = 16.dp)
                        .width(iconWidth.dp)
                        .height(iconHeight.dp),
                    painter = painterResource(id = if (item.selectedState.value) iconRes else drawIconRes),
                    contentDescription = null,
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 20.dp, end = 16.dp),
                    text = tips ?: "",
                    style = textStyle(
                        color = if (item.selectedState.value) {
                            Color(0xFF9991F2)
                        } else {
                            textSecondary
                        },
                        fontSize = 14.sp
                    ),
                )
            }
        }
    }
}

// 1. 新词
@Composable
fun NewWordItem() {
    // A fixed card with no parameters and no click handling; its content does not depend on the
    // view model. Its top padding is 10 dp, against 15 dp for group headers.
    Column(
        modifier = Modifier
            .padding(start = spacingSize, top = 10.dp, end = spacingSize)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(20.dp)
    ) {
        Text(
            text = getString(R.string.w6),
            style = textStyle(color = textPrimary, fontSize = 16.sp),
        )

        // The inner tile is 90 dp tall with the same tint as a selected SettingItemView. Its two
        // texts are placed 23 dp and 46 dp from its top.
        Box(
            modifier = Modifier
                .padding(top = 20.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .height(90.dp)
                .background(Color(0x1A9991F2))
                .padding(horizontal = spacingSize)
        ) {
            Text(
                modifier = Modifier
                    .padding(top = 23.dp),
                text = getString(R.string.a6),
                style = textStyle(color = textPrimary, fontSize = 16.sp),
            )

            Text(
                modifier = Modifier
                    .padding(top = 46.dp),
                text = getString(R.string.Z5),
                style = textStyle(color = textSecondary, fontSize = 12.sp),
            )

            Image(
                painter = painterResource(id = com.drarevik.shm.parent.R.mipmap.a),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 23.dp)
                    .width(16.dp)
                    .height(17.4.dp)
            )
        }
    }
}
