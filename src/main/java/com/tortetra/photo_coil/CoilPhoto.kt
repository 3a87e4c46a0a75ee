/*
 * Displays a photo from a uri with Coil in one of two ways, chosen by isLongImage. Ordinary images
 * go through an AsyncImage whose request listener forwards the result to the caller's callbacks.
 * Long images are loaded once at the pixel size of the enclosing box, with a long-image flag in
 * the request extras. If the decoded drawable holds bitmap regions, they are stacked in a
 * LazyColumn, one item per region. Both paths use the same CoilImageDecoderFactory instance, and
 * both report success as a PhotoResult that pairs the uri with the drawable.
 */
package com.tortetra.photo_coil

import android.net.Uri
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.compose.AsyncImage
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.crossfade
import coil3.size.Scale
import com.tortetra.photo_emo.data.BitmapRegionHolderDrawable
import com.tortetra.photo_emo.data.BitmapRegionProvider
import com.tortetra.photo_emo.data.CoilRequestExtras
import com.tortetra.photo_emo.data.Photo
import com.tortetra.photo_emo.data.PhotoResult
import com.tortetra.photo_emo.ui.BitmapRegionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoilPhoto(
    val uri: Uri,
    val isLongImage: Boolean,
) : Photo {
    @Composable
    override fun Compose(
        contentScale: ContentScale,
        fillSize: Boolean,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Passed to AsyncImage as the content description.
        val contentDescription = ""
        if (isLongImage) {
            LongImage(onSuccess, onError)
        } else {
            //use AsyncImage
            val context = LocalContext.current
            // The remember keys include the callbacks, so passing new lambda instances builds a
            // new request and makes AsyncImage load again.
            val imageRequest = remember(context, uri, onSuccess, onError) {
                ImageRequest.Builder(context)
                    .data(uri)
                    .crossfade(true)
                    .decoderFactory(CoilImageDecoderFactory.instance)
                    .listener(object : ImageRequest.Listener {
                        override fun onCancel(request: ImageRequest) = Unit
                        // Only the throwable reaches the caller; the request and the rest of the
                        // ErrorResult are dropped.
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            onError?.invoke(result.throwable)
                        }
                        override fun onStart(request: ImageRequest) = Unit
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            // The image is converted with the context's resources, so the caller
                            // receives a Drawable rather than a Coil image.
                            onSuccess?.invoke(PhotoResult(uri, result.image.asDrawable(context.resources)))
                        }
                    })
                    .build()
            }
            // With fillSize false, the plain Modifier leaves the size to the image and the
            // parent's constraints.
            AsyncImage(
                model = imageRequest,
                contentScale = contentScale,
                contentDescription = contentDescription,
                alignment = Alignment.Center,
                modifier = if (fillSize) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                }
            )
        }
    }

    @Composable
    fun LongImage(
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?,
    ) {
        //Get the available dimensions so the image is requested at that size:
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Keyed on the uri, so a new uri starts again from an empty list and shows nothing
            // until its regions arrive.
            var images by remember(uri) { mutableStateOf<List<BitmapRegionProvider>>(emptyList()) }
            val context = LocalContext.current
            // Keyed on the uri and the pixel bounds, so a new uri or a size change cancels the
            // running load and requests again.
            LaunchedEffect(uri, constraints.maxWidth, constraints.maxHeight) {
                // Use withContext to perform the image loading on a background thread (Dispatchers.Default)
                val success = withContext(Dispatchers.Default) {
                    // Create an ImageRequest with the specified data and transformation settings
                    val imageRequest = ImageRequest.Builder(context)
                        .data(uri)
                        .crossfade(true)
                        .size(constraints.maxWidth, constraints.maxHeight)
                        .scale(Scale.FILL)
                        .also { builder ->
                            builder.extras[CoilRequestExtras.longImageKey] = true
                        }
                        .decoderFactory(CoilImageDecoderFactory.instance)
                        .build()
                    // execute suspends until the request finishes, and the result is then matched
                    // against SuccessResult and ErrorResult below.
                    SingletonImageLoader.get(context).execute(imageRequest)
                }
                if (success is SuccessResult) {
                    // Regions come out only when the drawable is a BitmapRegionHolderDrawable. Any
                    // other drawable leaves images unchanged, yet onSuccess is still called.
                    val drawable = success.image.asDrawable(context.resources)
                    (drawable as? BitmapRegionHolderDrawable)?.regions?.let { regions ->
                        images = regions.providers
                    }
                    //Notify the success with the photo result
                    onSuccess?.invoke(PhotoResult(uri, drawable))
                } else if(success is ErrorResult) {
                    // An error keeps whatever regions were shown before and only notifies the
                    // caller.
                    onError?.invoke(success.throwable)
                }
            }
            // Until regions exist, nothing is drawn inside the box.
            if(images.isNotEmpty()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(images) { bitmapRegionProvider ->
                        BoxWithConstraints {
                            // The region's height is scaled to the item's pixel width, keeping its
                            // aspect ratio. For example, a maxWidth of 1080 and a 2000 by 1000
                            // region give 1080 * 1000 / 2000 = 540 pixels. The value is in pixels
                            // despite the name and is converted with toDp on the next line.
                            var heightDp = constraints.maxWidth * bitmapRegionProvider.height / bitmapRegionProvider.width
                            // The width goes in as maxWidth in dp, paired with the converted
                            // height, so each item's size matches its region's proportions.
                            BitmapRegionItem(bitmapRegionProvider, maxWidth, LocalDensity.current.run { heightDp.toDp() })
                        }
                    }
                }
            }
        }
    }
}
