/*
 * Renders a kid-management screen from KidManagerViewModel state: the user's mobile text, one
 * KidItemView row per entry in kidList, an add-kid entry, and a link to account cancellation. Rows
 * write back into the same view model: tapping a row's text sets selectedKid and loading, and
 * loading opens the first confirmation dialog. Confirming runs deleteKid at once, or, when the
 * selected kid's VIP type is personal, first sets refreshing to open a second dialog. A lifecycle
 * observer calls reloadKids on every resume. Back, add and cancel actions go through ZNavigator.
 */
package com.drarevik.shm.parent.ui.settings.account

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.tortetra.base.getSpacingSize
import com.tortetra.base.views.DashedBorderContainer
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.VIPType
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.appClickable
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.colorBackground
import com.tortetra.ui.theme.colorTextHint
import com.tortetra.ui.theme.colorTextPrimary
import com.tortetra.ui.theme.colorTextSecondary
import com.tortetra.ui.theme.colorTitle
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.applySystemBarsPadding

@Composable
fun KidManagerPage() {
    // A fixed key means every call from the same ViewModelStoreOwner gets this one instance, so
    // rows and dialogs share its state across recompositions.
    val viewModel: KidManagerViewModel = viewModel(key = "KidManagerViewModel")

    val scrollState = rememberScrollState()

    // Handle resume for auto-refresh
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on lifecycleOwner, so if the owner changes, the old observer is disposed and a new one
    // is registered on the new owner.
    DisposableEffect(lifecycleOwner) {
        observeLifecycle(lifecycleOwner, viewModel, this)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorBackground)
            .applySystemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back does not pop a route here; it passes a params map to ZNavigator, and the outcome
        // depends on how ZNavigator handles it.
        CommonTitleBar(
            title = getString(R.string.lc),
            backIcon = R.mipmap.l,
            backgroundColor = Color.Transparent,
            titleStyle = customTextStyle(colorTitle, 18.sp, FontWeight.Bold, lineHeight = 25.sp),
            onBackClick = { navigateToAccount() }
        )
        // weight(1f) gives the scrolling area only the height left over. The cancel link, note
        // text and dialogs below stay pinned under it and do not scroll.
        Column(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(horizontal = 20.dp)
            .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            Row (
                modifier = Modifier
                    .padding(top = 48.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(com.drarevik.shm.parent.R.mipmap.l0),
                    contentDescription = "",
                    modifier = Modifier
                        .width(14.dp)
                        .height(17.dp)
                )
                Text(getString(R.string.Nb),
                    style = customTextStyle(colorTextPrimary, 16.sp, lineHeight = 22.sp),
                    modifier = Modifier
                        .padding(start = 11.dp)
                        .weight(1f)
                )
                // A null userInfo or mobileText shows an empty string instead of failing.
                val userInfo = viewModel.userInfo
                Text(userInfo?.mobileText ?: "",
                    style = customTextStyle(colorTextSecondary, 16.sp, lineHeight = 22.sp)
                )
            }
            // Padding comes before height and background, so the 18dp gap stays clear and only the
            // inner 1dp strip is painted, which acts as a divider.
            Spacer(
                modifier = Modifier
                    .padding(top = 18.dp)
                    .height(1.dp)
                    .fillMaxWidth()
                    .background(Color(0xFFDFDFDF)),
            )
            Text(getString(R.string.kc),
                style = customTextStyle(colorTextSecondary, 14.sp, lineHeight = 20.sp),
                modifier = Modifier
                    .padding(top = 30.dp),
            )

            // Every row gets the same MutableState from getSelected(). A row reads .value while
            // composing, so it recomposes when the selected id changes.
            for (kidInfo in viewModel.kidList) {
                KidItemView(
                    kidInfo,
                    Interfaces.getUserProvider().getSelected(),
                    viewModel
                )
            }
            // Add-kid entry, shown while the list has fewer than three kids
            if (viewModel.kidList.size < 3) {
                // Example: with two kids, 2 < 3 and the entry shows; after a third kid loads it
                // disappears. Its content lambda is empty, so only the dashed outline is drawn.
                DashedBorderContainer(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .height(46.dp),
                    borderWidth = 1.dp,
                    color = appColors.primary,
                    cornerRadius = 10.dp,
                    dashLength = 6.dp,
                    onClick = {
                        navigateToChildInfoCheck()
                    }
                ) {
                }
            }
        }

        // The click handler is added before drawBehind, and the underline spans the text box's
        // full width 3dp above its bottom edge. Example: a 20dp-tall box puts the 1dp line at y =
        // 17dp.
        Text(getString(R.string.Ob),
            style = customTextStyle(colorTextHint, 14.sp, lineHeight = 20.sp),
            modifier = Modifier.align(Alignment.CenterHorizontally).appClickable {
                navigateToAccountCancel()
            }.drawBehind {
                val strokeWidth = 1.dp.toPx()
                val offsetY = size.height - 3.dp.toPx()

                drawLine(
                    color = colorTextHint,
                    start = Offset(0f, offsetY),
                    end = Offset(size.width, size.height - 3.dp.toPx()),
                    strokeWidth = strokeWidth
                )
            },
        )

        // Horizontal padding comes from getSpacingSize(), with a fixed 24dp at the bottom to clear
        // the system bar inset already applied to the outer column.
        Text(getString(R.string.Sb),
            style = customTextStyle(colorTextHint, 12.sp, lineHeight = 20.sp),
            modifier = Modifier
                .padding(start = getSpacingSize(), top = 10.dp, end = getSpacingSize(), bottom = 24.dp)
                .fillMaxWidth(),
            textAlign = TextAlign.Start,
        )

        // loading works as this dialog's visibility flag; KidItemView sets it to true after
        // storing the tapped kid in selectedKid.
        val showDialog = viewModel.loading
        CommonVerifyDialog(
            showDialog = showDialog,
            content = getString(R.string.ic),
            confirmText = getString(R.string.hc),
            cancelText = getString(R.string.C),
            confirmColor = Color(0xFFFD8888),
            onConfirm = {
                // Kids with a personal VIP get a second confirmation dialog
                val kidId = viewModel.selectedKid?.kidId
                val kidVipType = kidId?.let {
                    // The VIP lookup is keyed by the kid's id. If selectedKid is null, let is
                    // skipped and kidVipType stays null, so the else branch calls deleteKid.
                    Interfaces.getUserProvider().getVipInfo(it).type
                }
                if (kidVipType == VIPType.PERSONAL.value) {
                    // No deletion happens yet: setting refreshing opens the second dialog below,
                    // and only its confirm calls deleteKid.
                    viewModel.refreshing.value = true
                } else {
                    viewModel.deleteKid()
                }
            },
            onCancel = {}
        )
        // Shown only while refreshing is true, which is set solely by the personal-VIP branch
        // above. Cancel does nothing in this code.
        CommonVerifyDialog(
            showDialog = viewModel.refreshing,
            content = getString(R.string.jc),
            confirmText = getString(R.string.hc),
            cancelText = getString(R.string.C),
            confirmColor = Color(0xFFFD8888),
            onConfirm = {
                viewModel.deleteKid()
            },
            onCancel = {}
        )
    }
}

/**
 * Registers a resume observer on the owner's lifecycle and returns the disposal result the
 * DisposableEffect needs, so registration and removal stay paired.
 */
private fun observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    viewModel: KidManagerViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Other events are ignored; only ON_RESUME triggers reloadKids, so returning from the add-kid
    // or other pushed pages refreshes the list.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            viewModel.reloadKids()
        }
    }
    // A LifecycleRegistry replays events up to its current state to a new observer, so an owner
    // that is already resumed triggers a reload right away.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops reloads once the page leaves composition and releases
    // the view model reference held by the lambda.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

@Composable
fun KidItemView(kidInfo: ChildInfo, selectedKid: MutableState<String>, viewModel: KidManagerViewModel) {
    // The fill and border use this flag; the tag check below reads selectedKid.value again for the
    // same comparison.
    val selected = selectedKid.value == kidInfo.kidId
    Row(
        modifier = Modifier
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(if (selected) 0x82ECECFD else 0xFFF5F7FB))
            .fillMaxWidth()
            .height(72.dp)
            .border(
                width = 1.dp,
                color = if (selected) Color(0xFFA7A3F1) else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .appClickable {
                // Tapping the row that is already selected does nothing; any other row passes its
                // kidId to viewModel.removeKid.
                if (selectedKid.value != kidInfo.kidId) {
                    viewModel.removeKid(kidInfo.kidId)
                }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        val context = LocalContext.current
        // Placeholder and error use the same sex-based drawable, so a missing or failed avatarUrl
        // shows the same image as during loading.
        val avatarRequest = ImageRequest.Builder(context)
            .data(kidInfo.avatarUrl)
            .placeholder(if (kidInfo.sex == 1) R.mipmap.j else R.mipmap.k)
            .error(if (kidInfo.sex == 1) R.mipmap.j else R.mipmap.k)
            .crossfade(true)
            .build()
        // The circle clip comes before the background, so the fill is round, and the 2dp border is
        // drawn with CircleShape inside the 42dp bounds.
        AsyncImage(
            model = avatarRequest,
            contentDescription = "avatar",
            modifier = Modifier
                .padding(start = 15.dp)
                .clip(CircleShape)
                .background(colorBackground)
                .width(42.dp)
                .height(42.dp)
                .border(width = 2.dp, color = Color(0x42A7A3F1), shape = CircleShape),
        )
        Text(
            kidInfo.nickname ?: "",
            modifier = Modifier.padding(start = 13.dp),
            style = customTextStyle(colorTextPrimary, 16.sp, FontWeight.Bold, lineHeight = 22.sp)
        )
        // weight(1f) makes the grade text absorb the spare width, pushing the tag-and-action
        // column to the row's end; a null grade shows as empty.
        Text(
            kidInfo.gradeText ?: "",
            modifier = Modifier.padding(start = 14.dp).weight(1f),
            style = customTextStyle(colorTextPrimary, 14.sp, lineHeight = 17.sp)
        )
        // fillMaxHeight takes the row's 72dp, so the Box weight below can split it between the top
        // tag and the bottom text.
        Column(
            modifier = Modifier
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Taking the leftover height keeps the selected tag at the top even when it is absent,
            // so the action text stays at the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                ,
                contentAlignment = Alignment.TopStart
            ) {
                if (selectedKid.value == kidInfo.kidId) {
                    val selectedText = getString(R.string.gc)
                    Text(selectedText,
                        modifier = Modifier
                            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 11.dp, bottomEnd = 0.dp, bottomStart = 11.dp))
                            .background(Color(0xFFA7A3F1))
                            .padding(horizontal = 14.dp, vertical = 3.dp),
                        style = customTextStyle(
                            colorBackground,
                            12.sp,
                            lineHeight = 17.sp
                        )
                    )
                }
            }
            // With a single kid, this text is not drawn, so the last remaining kid cannot be put
            // into the delete flow from here.
            if (viewModel.kidList.size > 1) {
                val editText = getString(R.string.hc)
                Text(
                    editText,
                    modifier = Modifier
                        .padding(end = 14.dp, bottom = 10.dp)
                        .appClickable {
                            // selectedKid is set before loading, so when the dialog opens, its
                            // confirm handler reads this kid's id.
                            viewModel.selectedKid = kidInfo
                            viewModel.loading.value = true
                        },
                    style = customTextStyle(
                        Color(0xFF7D7D7D),
                        12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }
    }
}

private fun navigateToAccount() {
    // Only sets navigator params; no route is pushed here.
    ZNavigator.setParams(mapOf("account" to true))
}
private fun navigateToAccountCancel() {
    // Opens the account cancellation route with no arguments.
    ZNavigator.navigate("user_account_cancel_page")
}

private fun navigateToChildInfoCheck() {
    // isAdd = true tells the child info check route it was opened from the add entry, not for an
    // existing kid.
    ZNavigator.navigateWithArguments("child_info_check_page", mapOf("isAdd" to true))
}
