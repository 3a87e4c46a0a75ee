/*
 * Shows a full-screen app-update dialog: a dimmed backdrop holds a fixed-height card with a title,
 * a scrollable message, an optional progress bar and one or two buttons. The caller's MutableState
 * controls visibility, while AppUpdateVm holds download state, progress and the start, cancel and
 * install actions. With finishOnDismiss set, dismissing finishes the Activity instead of hiding
 * the dialog, and backdrop taps are ignored. A lifecycle observer retries the APK install on each
 * resume while the view model reports that install permission is still needed. UpdateProgressBar
 * draws the download fraction as a rounded fill inside a track.
 */
package com.tortetra.base.views.dialog

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tortetra.base.R
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.primaryTextColor

@Composable
fun AppUpdateDialogNew(
    isShow: MutableState<Boolean>,
    finishOnDismiss: Boolean = false,
    url: String? = null,
    version: String? = null
) {
    // The cast throws unless the composition's context is an Activity; the Activity is needed so
    // the exit paths can call finish().
    val context = LocalContext.current as Activity

    // The view model comes from the nearest ViewModelStoreOwner, so download state outlives
    // recomposition of this dialog.
    val vm = viewModel<AppUpdateVm>()

    val scrollState = rememberScrollState()

    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes and
    // removed when the dialog leaves composition, avoiding duplicate install attempts.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Checked on every resume, so the install is retried each time the screen comes
                // back while permission is still reported as needed.
                if (vm.isNeedInstallPermission()) {
                    vm.installApkWithoutSettings()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Always enabled, so back never falls through to the Activity; while a download runs, the
    // press is swallowed and nothing happens.
    BackHandler(true) {
        if (!vm.isDownloading()) {
            if (finishOnDismiss)
                context.finish()
            else
                isShow.value = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .clickableNoRipple {
                // Backdrop taps close only an optional dialog that is idle; a forced dialog must
                // be left through the exit button or back.
                if (!vm.isDownloading() && !finishOnDismiss) {
                    isShow.value = false
                }
            }
            .background(Color(0x99000000)),
        contentAlignment = Alignment.TopStart
    ) {
        // Fixed 282dp card; because the outer box aligns TopStart, the card sits at the top of the
        // screen with 58dp side insets.
        Box(
            Modifier
                .padding(horizontal = 58.dp)
                .fillMaxWidth()
                .height(282.dp)
                .clickableNoRipple {
                    // Consumes clicks so they do not reach the dimmed background
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.mipmap.app_update_dialog_bg),
                contentDescription = null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            Column(
                Modifier.padding(start = 26.dp, top = 58.dp, end = 26.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    getString2(R.string.app_update_title),
                    style = customTextStyle(primaryTextColor(), 24.sp, FontWeight.Medium)
                )

                // weight(1f) gives the message all the height left between title and buttons, and
                // verticalScroll lets longer text scroll inside that space.
                Box(
                    Modifier
                        .padding(top = 12.dp)
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(scrollState),
                    contentAlignment = Alignment.Center
                ) {
                    // The forced and optional variants use different message strings; a null
                    // version is formatted as an empty string.
                    Text(
                        getString2(
                            if (finishOnDismiss) R.string.app_update_message_forced else R.string.app_update_message,
                            version ?: ""
                        ),
                        Modifier.fillMaxWidth(),
                        style = customTextStyle(
                            primaryTextColor(),
                            14.sp,
                            lineHeight = 24.sp
                        )
                    )
                }

                // The progress bar takes space only during a download, so the message area shrinks
                // by its height plus padding.
                if (vm.isDownloading()) {
                    UpdateProgressBar(
                        vm.getProgress(),
                        Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .height(10.dp)
                    )
                }

                Row(
                    Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dismiss or exit button is hidden while downloading, leaving the weighted
                    // action button to fill the whole row.
                    if (!vm.isDownloading()) {
                        CustomButton(
                            Modifier.weight(1f),
                            height = 40,
                            shadowHeight = 3,
                            cornerRadius = 11,
                            if (finishOnDismiss) getString2(R.string.app_update_exit) else getString2(R.string.app_update_dismiss),
                            customTextStyle(Color(0xFFA8AEBC), 14.sp, FontWeight.Medium),
                            Color(0xFFD0D5E1),
                            Color(0xFFF5F7FB)
                        ) {
                            if (finishOnDismiss)
                                context.finish()
                            else
                                isShow.value = false
                        }
                    }

                    // One button toggles between cancel and start depending on download state; a
                    // null url is passed to the view model as an empty string in both cases.
                    CustomButton(
                        Modifier.weight(1f),
                        height = 40,
                        shadowHeight = 3,
                        cornerRadius = 11,
                        if (vm.isDownloading()) "取消升级" else getString2(R.string.app_update_start),
                        customTextStyle(
                            primaryTextColor(),
                            14.sp,
                            FontWeight.Medium
                        ),
                        Color(0xFFE9B51D),
                        Color(0xFFFFCC38)
                    ) {
                        if (vm.isDownloading()) {
                            vm.cancelDownload(url ?: "")
                        } else {
                            vm.startUpdate(url ?: "")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun UpdateProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val radius = 5.dp
    val largeRound = RoundedCornerShape(radius)

    // Clamping keeps the fill inside the track, e.g. 1.3 draws as 1 and -0.2 as 0.
    val progressFraction = progress.coerceIn(0f, 1f)

    Box(
        modifier =
            modifier
                .clip(largeRound)
                .background(Color(0x33FFFFFF), largeRound),
        contentAlignment = Alignment.Center
    ) {
        // The fill rounds only its start corners, so its leading edge stays square; from 0.999
        // upward it uses the full shape, e.g. 0.5 gives a half-width bar with a flat right end,
        // 1.0 a fully rounded one. The outer clip rounds the track either way.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progressFraction)
                .background(
                    getAppTheme().backgroundColor,
                    if (progressFraction >= 0.999f) largeRound else RoundedCornerShape(
                        topStart = radius,
                        bottomStart = radius
                    )
                )
        )
    }
}
