/*
 * Renders a settings screen with two scrolling cards of rows, a login link and footer pinned below
 * them, and a confirm dialog for clearing the cache. SettingHome gets its state from
 * SettingHomeViewModel. The notification switch, the cache-size readout and the dialog's
 * visibility are MutableState objects owned by the view model and passed directly to the row
 * composables, so the rows recompose whenever the view model writes to them. Plain rows only send
 * a route string to ZNavigator. The notification row chooses between a runtime permission request
 * and the system settings page, and the cache row opens the dialog whose confirm calls clearCache.
 */
package com.drarevik.shm.parent.ui.settings

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.shm.parent.R
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.common.extension.findActivity
import com.tortetra.common.util.getString2
import com.tortetra.common.util.markPermissionRequested
import com.tortetra.common.util.openNotificationSettings
import com.tortetra.common.util.shouldRequestNotificationPermission
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.theme.secondaryTextColor
import com.tortetra.ui.theme.primaryTextColor
import com.tortetra.ui.theme.cardBackgroundColor
import com.tortetra.ui.theme.hintTextColor
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeSystemBarsPadding

/**
 * Builds the screen and connects each control to the view model. Only the notification and cache
 * rows change appearance with view-model state; every other row navigates by a fixed route string.
 */
@Composable
fun SettingHome(){
    // The key makes the lookup return the instance stored under that name in the current
    // ViewModelStoreOwner, so recompositions and configuration changes reuse one view model and
    // the states it holds.
    val viewModel: SettingHomeViewModel = viewModel(key = "SettingHomeViewModel")
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This can be null when the context does not lead to an Activity. The notification click then
    // skips the permission branch and falls through to opening the system settings page.
    val activity = context.findActivity()

    // The granted flag is discarded. refreshNotificationState is called whatever the user chose,
    // so a grant and a denial take the same path here.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { _ ->
            viewModel.refreshNotificationState()
        }
    )

    // Keyed on lifecycleOwner, so a new owner gets a fresh observer. onDispose removes the old
    // observer so it stops calling into the view model once the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Returning from the system notification page opened by the switch resumes this
                // screen, so reading the state here picks up changes made there.
                viewModel.refreshNotificationState()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    SystemAppearance(true)
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F7FB)).safeSystemBarsPadding()){
        CommonTitleBar(
            title = getString2(R.string.setting_title),
            titleStyle = customTextStyle(titleTextColor, 18.sp, FontWeight.Medium, lineHeight = 24.sp),
            backIcon = R.mipmap.ic_back,
            onBackClick = { ZNavigator.popBackStack() }
        )
        // The title bar and this column are siblings in the same Box, so both start at its top.
        // The 44dp top padding keeps the column's content from being drawn under the bar.
        Column(modifier = Modifier.padding(top = 44.dp).fillMaxSize()) {
            // weight(1f) gives this column all the height left after the login link and footer, so
            // those two stay pinned at the bottom and only the cards scroll. Padding comes before
            // verticalScroll, so the side insets stay fixed while the content scrolls inside them.
            Column(modifier = Modifier.weight(1f).padding(start = spacingSize, end = spacingSize).verticalScroll(scrollState)){
                Text(
                    getString2(R.string.setting_section_account),
                    modifier = Modifier.padding(top = 20.dp),
                    style = customTextStyle(
                        secondaryTextColor(),
                        14.sp,
                        FontWeight.Bold,
                        lineHeight = 20.sp,
                    )
                )
                // The Box is filled with a darker grey and then padded 4dp at the bottom. The
                // inner card therefore ends 4dp short, and the grey shows as a 4dp band along the
                // card's lower edge, clipped to the same 20dp corners.
                Box(modifier = Modifier
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .fillMaxWidth()
                    .background(Color(0xFFDFE5ED))
                    .padding(bottom = 4.dp)
                ){
                    // The inner column needs its own clip because its bottom corners sit 4dp above
                    // the outer clip. Without it, the card background would draw square corners
                    // over the grey band.
                    Column(modifier = Modifier.clip(RoundedCornerShape(20.dp)).fillMaxWidth().background(cardBackgroundColor)){
                        // Each plain row is 62dp tall. Inside SettingHomeItemView the 0.5dp
                        // divider is measured first, and the weighted Row takes the remaining
                        // 61.5dp.
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_account,
                            getString2(R.string.setting_account_manage),
                            onClick = {
                                ZNavigator.navigate("parent_setting_account_manage_page")
                            }
                        )
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_password,
                            getString2(R.string.setting_password_reset),
                            onClick = {
                                ZNavigator.navigate("parent_pwd_reset_page")
                            }
                        )
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_orders,
                            getString2(R.string.setting_orders),
                            onClick = {
                                ZNavigator.navigate("pro_orders_page")
                            }
                        )
                        // showDivider is false on the last row of the card, so no line is drawn
                        // against the card's bottom edge.
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_password,
                            getString2(R.string.setting_vip_code),
                            showDivider = false,
                            onClick = {
                                ZNavigator.navigate("parent_setting_vip_code_page")
                            }
                        )
                    }
                }
                Text(
                    getString2(R.string.setting_section_general),
                    modifier = Modifier.padding(top = 20.dp),
                    style = customTextStyle(
                        secondaryTextColor(),
                        14.sp,
                        FontWeight.Bold,
                        lineHeight = 20.sp,
                    )
                )
                Box(modifier = Modifier
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .fillMaxWidth()
                    .background(Color(0xFFDFE5ED))
                    .padding(bottom = 4.dp)
                ){
                    Column(modifier = Modifier.clip(RoundedCornerShape(20.dp)).fillMaxWidth().background(cardBackgroundColor)){
                        // The row receives the view model's state object itself, not a copy of its
                        // value, so the switch image follows whatever the view model writes into
                        // notificationEnabled.
                        SettingHomePushSettingView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            isPush = viewModel.notificationEnabled,
                            onClick = {
                                when {
                                    // The branches are tried in order. If notifications already
                                    // show as enabled, a tap opens the system notification page
                                    // instead of asking for permission.
                                    viewModel.notificationEnabled.value -> {
                                        openNotificationSettings(context)
                                    }

                                    // This branch runs only when notifications are off and an
                                    // Activity exists. Whether to prompt is decided by
                                    // shouldRequestNotificationPermission, and
                                    // markPermissionRequested runs before any launch.
                                    activity != null && shouldRequestNotificationPermission(activity) -> {
                                        markPermissionRequested()
                                        // POST_NOTIFICATIONS is a runtime permission only from API
                                        // 33, so on older versions only markPermissionRequested
                                        // runs here.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                        }
                                    }

                                    else -> {
                                        // Handles a missing Activity and the case where
                                        // shouldRequestNotificationPermission returns false,
                                        // sending the user to the system page instead of a
                                        // permission prompt.
                                        openNotificationSettings(context)
                                    }
                                }
                            }
                        )
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_about,
                            getString2(R.string.setting_about),
                            onClick = {
                                ZNavigator.navigate("parent_setting_about_page")
                            }
                        )
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_feedback,
                            getString2(R.string.setting_feedback),
                            onClick = {
                                ZNavigator.navigate("parent_setting_feedback_page")
                            }
                        )
                        SettingHomeItemView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            R.mipmap.ic_setting_report,
                            getString2(R.string.setting_report),
                            onClick = {
                                ZNavigator.navigate("parent_setting_report_page")
                            }
                        )
                        // A tap only sets isProcessing, which is the same state object passed to
                        // CommonVerifyDialog as showDialog. The cache is cleared only from that
                        // dialog's confirm.
                        SettingHomeClearCacheSettingView(
                            modifier = Modifier.padding(start = 18.dp,end = 13.dp).fillMaxWidth().height(62.dp),
                            isCalculating = viewModel.isLoadingCache,
                            cacheSize = viewModel.cacheSizeMb,
                            onClick = {
                                viewModel.isProcessing.value = true
                            }
                        )
                    }
                }
                // Leaves 15dp between the last card and the end of the scrolled content.
                Spacer(modifier = Modifier
                    .height(15.dp)
                )
            }
            Text(
                getString2(R.string.setting_login),
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .clickableNoRipple{
                        // The whole text is the tap target, and clickableNoRipple shows no ripple.
                        // What happens on tap is left to goToLogin.
                        viewModel.goToLogin()
                    }
                    // Underline drawn 3dp above the bottom edge
                    .drawBehind {
                    // Both ends use the measured text size, and the line spans the full text
                    // width. On a 2x display, a 40px-tall text gets a 2px-thick line at y = 40 - 6
                    // = 34px.
                    drawLine(
                        color = appTheme.linkColor,
                        start = Offset(0f, size.height - 3.dp.toPx()),
                        end = Offset(size.width, size.height - 3.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                },
                style = customTextStyle(
                    appTheme.linkColor,
                    14.sp,
                    lineHeight = 20.sp
                )
            )
            // The text spans the full width inside spacingSize side padding. Its 24dp bottom
            // padding separates it from the bottom of the padded Box.
            Text(
                getString2(R.string.setting_footer),
                modifier = Modifier.padding(start = spacingSize, top = 10.dp, end = spacingSize, bottom = 24.dp).fillMaxWidth(),
                style = customTextStyle(
                    hintTextColor,
                    12.sp,
                    lineHeight = 20.sp
                ),
                textAlign = TextAlign.Center
            )
        }

        // Visibility follows isProcessing, which only the cache row sets. onConfirm is the only
        // path to clearCache, and the empty onCancel runs no view-model code.
        CommonVerifyDialog(
            showDialog = viewModel.isProcessing,
            content = getString2(R.string.setting_clear_cache_confirm),
            confirmText = getString2(R.string.confirm),
            cancelText = getString2(R.string.cancel),
            onCancel = {
            },
            onConfirm = {
                viewModel.clearCache()
            }
        )
    }

}


/**
 * A settings row with an icon, a bold title and a right arrow, optionally followed by a hairline
 * divider. The whole column, divider included, handles the click.
 */
@Composable
fun SettingHomeItemView(
    modifier: Modifier = Modifier,
    icon: Int,
    title: String,
    showDivider: Boolean = true,
    onClick: () -> Unit
){
    // The caller's padding comes before clickableNoRipple in the chain, so the 18dp and 13dp side
    // insets lie outside the tap area while the full 62dp height is inside it.
    Column(modifier = modifier.fillMaxWidth().clickableNoRipple(onClick)){
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ){
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            // weight(1f) lets the title take all the width between the 15dp icon and the 20dp
            // arrow, which pushes the arrow to the row's end.
            Text(
                title,
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                style = customTextStyle(
                    primaryTextColor,
                    16.sp,
                    FontWeight.Bold,
                    lineHeight = 22.sp,
                )
            )
            Image(
                painter = painterResource(R.mipmap.ic_arrow_right),
                contentDescription = "",
                modifier = Modifier.padding(end = 3.dp)
                    .size(20.dp)
            )
        }
        // When the divider is skipped, the Row's weight takes the full height, e.g. all 62dp
        // instead of 61.5dp.
        if (showDivider) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color(0xffEBEBEB))
            )
        }
    }
}

/**
 * The notification row shows an on or off switch image chosen from isPush. Unlike
 * SettingHomeItemView, only the switch responds to taps, and its divider is always drawn.
 */
@Composable
fun SettingHomePushSettingView(
    modifier: Modifier = Modifier,
    isPush: MutableState<Boolean>,
    onClick: () -> Unit
){
    Column(modifier = modifier.fillMaxWidth()){
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ){
            Image(
                painter = painterResource(R.mipmap.ic_setting_push),
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            Text(
                getString2(R.string.setting_push),
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                style = customTextStyle(
                    primaryTextColor,
                    16.sp,
                    FontWeight.Bold,
                    lineHeight = 22.sp,
                )
            )
            // The switch is a plain image selected from isPush.value and holds no state of its
            // own. Reading .value here makes the image recompose when the state changes, and its
            // 40 by 20.24dp box is the whole tap area.
            Image(
                painter = painterResource(id = if (isPush.value) R.mipmap.ic_switch_on else R.mipmap.ic_switch_off),
                contentDescription = null,
                modifier = Modifier.width(40.dp).height(20.24.dp).clickableNoRipple(onClick)
            )
        }
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xffEBEBEB))
        )
    }
}

/**
 * The last row of the general card, with no divider. It shows a calculating label while
 * isCalculating is true and the cache size otherwise, and the whole Row is the tap target.
 */
@Composable
fun SettingHomeClearCacheSettingView(
    modifier: Modifier = Modifier,
    isCalculating: MutableState<Boolean>,
    cacheSize: MutableFloatState,
    onClick: () -> Unit
){
    Column(modifier = modifier.fillMaxWidth()){
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f).clickableNoRipple(onClick),
            verticalAlignment = Alignment.CenterVertically
        ){
            Image(
                painter = painterResource(R.mipmap.ic_setting_cache),
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            Text(
                getString2(R.string.setting_clear_cache),
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                style = customTextStyle(
                    primaryTextColor,
                    16.sp,
                    FontWeight.Bold,
                    lineHeight = 22.sp,
                )
            )
            // The float is printed with Kotlin's default formatting, so 12.5f shows as 12.5MB and
            // 3f as 3.0MB. No rounding happens here, so the number of decimals depends on the
            // value the view model stores.
            Text(
                text = if (isCalculating.value) getString2(R.string.setting_calculating) else "${cacheSize.floatValue}MB",
                style = customTextStyle(
                    secondaryTextColor(),
                    16.sp,
                    lineHeight = 22.sp
                )
            )
            // The 10dp start padding spaces the arrow from the size text, which has no padding of
            // its own.
            Image(
                painter = painterResource(R.mipmap.ic_arrow_right),
                contentDescription = "",
                modifier = Modifier.padding(start = 10.dp, end = 3.dp)
                    .size(20.dp)
            )
        }
    }
}
