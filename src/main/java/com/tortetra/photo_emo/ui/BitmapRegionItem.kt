/*
 * Shows a fixed-size box that fills with a bitmap decoded from a region provider once loading
 * finishes. The bitmap lives in remembered state. A launched effect keyed on the provider runs the
 * loader on the IO dispatcher and writes the result into that state. The write triggers
 * recomposition, which draws the image scaled to fit.
 */
package com.tortetra.photo_emo.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.tortetra.photo_emo.data.BitmapRegionProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BitmapRegionItem(
    bmRegion: BitmapRegionProvider,
    width: Dp,
    height: Dp
) {
    // This starts as null, so the box is empty until the first decode finishes. It is not keyed on
    // bmRegion, so after a provider change the old bitmap stays on screen until the new load
    // assigns.
    var bitmap: Bitmap? by remember { mutableStateOf(null) }

    // Decode the region off the main thread whenever the provider changes.
    LaunchedEffect(bmRegion) {
        withContext(Dispatchers.IO) {
            bitmap = bmRegion.loader.load()
        }
    }

    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.size(width = width, height = height)
    ) {
        // While bitmap is null, the box still takes its full size but draws nothing.
        bitmap?.let { image ->
            Image(
                modifier = Modifier.fillMaxSize(),
                painter = BitmapPainter(image.asImageBitmap()),
                contentDescription = "",
                contentScale = ContentScale.Fit
            )
        }
    }
}
