/*
 * Shows a full-screen loading overlay: a looping Lottie animation from the app assets above a
 * caption, drawn over a translucent backdrop. Whether it draws is decided by
 * GlobalDialogController.contentFlow rather than by the content passed in. A back press both
 * dismisses the controller and calls the content's onCancel callback.
 */
package com.tortetra.navigation.compose.globaldialog

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.E3
import com.tortetra.ui.theme.customTextStyle

@Composable
fun PracticeDialog(
    content: GlobalDialogContent.PracticeDialogContent,
) {
    // Loads the animation JSON and its image folder from the assets once and keeps it across
    // recompositions; composition.value is null until loading finishes.
    val composition = rememberLottieComposition(
        spec = LottieCompositionSpec.Asset("loading/data.json"),
        imageAssetsFolder = "loading/images"
    )
    // Any non-null value in contentFlow counts as showing; the value itself is never read here.
    val isShow by GlobalDialogController.contentFlow.collectAsState()
    // Registered even when nothing is drawn, so a back press reaches this handler whenever
    // PracticeDialog is in composition. Dismissal runs before onCancel.
    BackHandler {
        GlobalDialogController.dismiss()
        content.onCancel()
    }
        if(isShow!=null){
            // The ARGB colour 0x99000000 is black at alpha 0x99, so the screen behind stays partly
            // visible.
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Color(0x99000000))
                    .clickableNoRipple {
                        // Consume clicks so they don't pass through the overlay
                    },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // IterateForever keeps the animation looping for as long as the overlay is
                    // shown.
                    LottieAnimation(
                        composition = composition.value,
                        modifier = Modifier.size(100.dp),
                        iterations = LottieConstants.IterateForever
                    )
                    Text(
                        stringResource(R.string.qa),
                        modifier = Modifier.padding(top = 10.dp),
                        style = customTextStyle(E3, 18.sp)
                    )
                }
            }
        }
}
