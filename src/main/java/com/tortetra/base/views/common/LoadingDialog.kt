/*
 * Shows a full-screen modal dialog with a looping Lottie loading animation while the caller-owned
 * showDialog state is true. The composition is loaded from assets before the visibility check, so
 * it stays remembered while the dialog is hidden and shown again. Back press and outside taps do
 * not close the dialog, and a full-size no-ripple clickable box swallows touches meant for the
 * screen beneath.
 */
package com.tortetra.base.views.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.ui.modifier.clickableNoRipple

@Composable
fun LoadingDialog(showDialog: MutableState<Boolean>, onUserClick: (Boolean) -> Unit) {
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie/loading.json"),
        imageAssetsFolder = "lottie/images"
    )
    if (showDialog.value) {
        // Setting the shared state to false is the only way this code hides the dialog; with both
        // dismiss options off, closing normally comes from the caller.
        Dialog(onDismissRequest = { showDialog.value = false },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickableNoRipple {
                        // prevent touch
                    },
                contentAlignment = Alignment.Center,
            ){
                LottieAnimation(
                    composition = composition.value,
                    modifier = Modifier.size(100.dp),
                    iterations = LottieConstants.IterateForever
                )
            }
        }
    }
}
