/*
 * Hosts the photo clipper in its own activity. newIntent stores the caller's provider in
 * PhotoClipperDelivery and sends the returned long id in the intent, and onCreate reads the
 * provider back by that id. The screen shows CustomPhotoClipper with a cancel and confirm row.
 * Confirm writes the cropped bitmap as a PNG into the cache and returns its file uri, width and
 * height. The stored provider is discarded once the activity finishes, whether it delivered or was
 * cancelled.
 */
package com.tortetra.photo_emo.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.photo_emo.data.PhotoClipperDelivery
import com.tortetra.photo_emo.data.PhotoProvider
import com.tortetra.photo_emo.ui.clipper.CustomPhotoClipper
import java.io.File

/**
 * Shows one photo (or a video's cover) under the clipper frame; "确定" crops it, writes the crop to
 * the cache and returns its uri and size (read with [extractPhotoClipperResult]).
 */
class PhotoClipperActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getLongExtra(clipperDeliveryExtra, -1L)
        // An absent extra (-1) or an id that is no longer stored yields no provider, so the
        // activity finishes at once without setting a result.
        val provider = PhotoClipperDelivery.getProvider(id) ?: return finish()
        setContent {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                CustomPhotoClipper(photoProvider = provider) { clip ->
                    Row(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("取消", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f).clickable { finish() })
                        // clip returns the cropped bitmap or null. A null leaves the clipper open
                        // and delivers nothing.
                        Text(
                            "确定", color = Color.White, fontSize = 16.sp,
                            modifier = Modifier.background(Color(0xFF9087F2), CircleShape)
                                .clickable { clip()?.let { deliver(it) } }
                                .padding(horizontal = 16.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The provider is discarded only when the activity is finishing. A destroy for a
        // configuration change keeps it, so the recreated activity can read the same id again.
        if (isFinishing) PhotoClipperDelivery.discard(intent.getLongExtra(clipperDeliveryExtra, -1L))
        super.onDestroy()
    }

    private fun deliver(bitmap: Bitmap) {
        val dir = File(cacheDir, "clipper").apply { mkdirs() }
        // The millisecond timestamp gives each crop its own file, so earlier crops stay in the
        // clipper folder of the cache.
        val file = File(dir, "clip_${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        PhotoClipperDelivery.discard(intent.getLongExtra(clipperDeliveryExtra, -1L))
        // RESULT_OK is set only here. Every other way out of the activity leaves the default
        // cancelled result.
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(clipperResultUriExtra, Uri.fromFile(file))
                .putExtra(clipperResultWidthExtra, bitmap.width)
                .putExtra(clipperResultHeightExtra, bitmap.height)
        )
        finish()
    }

    companion object {
        /**
         * The provider is stored as soon as the intent is built, and only this activity's finish
         * discards it again.
         */
        fun newIntent(context: Context, drawFocusingLens: Boolean = false, input: PhotoProvider): Intent =
            Intent(context, PhotoClipperActivity::class.java)
                .putExtra(clipperDeliveryExtra, PhotoClipperDelivery.store(input))
                .putExtra(drawFocusingLensKey, drawFocusingLens)
    }
}
