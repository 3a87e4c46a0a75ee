/*
 * Shows a crop screen for one photo and finishes the pick with either the original or a cropped
 * copy. PhotoCropPage hides the system bars, finds the photo by id and passes it to
 * PhotoCropContent. There, CustomPhotoClipper stores a crop callback in shared state, and the top
 * bar's send action reads it back. The action picks the original when no crop comes back;
 * otherwise it saves the crop off the main thread and then calls finishPick. ClipHanding shows a
 * spinner over the screen while that save runs.
 */
@file:JvmName("CropKt")

package com.tortetra.photo_emo.ui.picker

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController

import cn.qhplus.emo.ui.core.Loading
import cn.qhplus.emo.ui.core.TopBar
import cn.qhplus.emo.ui.core.TopBarBackIconItem

import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.tortetra.common.extension.appContext
import com.tortetra.photo_emo.activity.PhotoPickItemInfo
import com.tortetra.photo_emo.data.MediaPhotoVO
import com.tortetra.photo_emo.ui.clipper.CustomPhotoClipper
import com.tortetra.photo_emo.ui.clipper.cropBitmap
import com.tortetra.photo_emo.util.PhotoHelper
import com.tortetra.photo_emo.util.save4Upload
import com.tortetra.photo_emo.vm.PhotoPickerViewModel

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PhotoCropContent(
    navController: NavHostController,
    viewModel: PhotoPickerViewModel,
    data: MediaPhotoVO
) {
    val config = LocalPhotoPickerConfig.current
    val topBarBackIcons = remember {
        persistentListOf(
            TopBarBackIconItem {
                navController.navigateUp()
            }
        )
    }
    // Holds the crop callback from CustomPhotoClipper. It stays null until the clipper hands one
    // over.
    val clipBitmapState = remember {
        mutableStateOf<(() -> Bitmap?)?>(null)
    }
    // True only while a cropped bitmap is being saved; it drives the ClipHanding overlay.
    val clipStatusState = remember { mutableStateOf(false) }
    var clipBitmap : (() -> Bitmap?)? by clipBitmapState

    // Keyed only on config, so the pick limit and picked count below are read when the list is
    // built. They are not read again unless config changes.
    val topBarRightIcons = remember(config) {
        persistentListOf(
            with(config) {
                topBarSendFactory
            }.invoke(
                true,
                viewModel.pickLimitCount(),
                viewModel.pickedCount(),
                true
            ) {
                // Builds one PhotoPickItemInfo. If uri equals the original uri, no crop was saved,
                // so the original's rotation and mime type are kept.
                val doFinishPick : (Int, Int, Uri) -> Unit = {
                    iw,
                    ih,
                    uri
                    ->
                    viewModel.finishPick(
                        listOf(
                            PhotoPickItemInfo(
                                data.model.id,
                                data.model.name,
                                iw,
                                ih,
                                uri,
                                // a clip is drawn upright and written as a JPEG
                                if (uri == data.model.uri) data.model.rotation else 0,
                                data.model.duration,
                                data.model.mediaType,
                                if (uri == data.model.uri) data.model.mimeType else "image/jpeg"
                            )
                        )
                    )
                }
                // The crop is done here, at send time. A null result, from either a missing
                // callback or a null crop, falls through to the original photo.
                val bitmap = clipBitmap?.invoke()
                if(bitmap == null) {
                    // nothing clipped: pick the original photo as it is
                    doFinishPick(data.model.width, data.model.height, data.model.uri)
                } else {
                    clipStatusState.value = true
                    // Launched in viewModelScope, so the save and finishPick go on even if this
                    // screen leaves composition. The stored size is the cropped bitmap's, not the
                    // original's.
                    viewModel.viewModelScope.launch {
                        val uri = withContext(Dispatchers.Default){
                            bitmap.save4Upload(PhotoHelper.clipCacheDir(appContext))
                        }
                        doFinishPick(bitmap.width, bitmap.height, uri)
                        // The overlay is cleared only after finishPick has run.
                        clipStatusState.value = false
                    }
                }
            }
        )
    }
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The cropProcessor keeps the smaller of the requested scale and limit over longer
            // side. A scale already below that cap passes through unchanged.
            CustomPhotoClipper(
                photoProvider = data.photoProvider,
                // the clip's longer side is kept within the view model's limit
                cropProcessor = { bitmap, area, scale ->
                    cropBitmap(bitmap, area, minOf(scale, viewModel.clipMaxSizeLimit() / maxOf(area.width, area.height)))
                },
            ) { doClip ->
                clipBitmap = doClip
            }
            // Placed after the clipper in the same Box, so the overlay is drawn on top of it.
            ClipHanding(clipStatusState.value)
        }
        // Drawn last in the outer Box, so the bar sits over the photo; the title is empty.
        TopBar(
            { "" },
            backgroundColor = config.topBarBgColor,
            shadowElevation = 0.dp,
            paddingStart = 16.dp,
            leftItems = topBarBackIcons,
            rightItems = topBarRightIcons,
        )
    }
}
@Composable
fun PhotoCropPage(
    navController: NavHostController,
    viewModel: PhotoPickerViewModel,
    photoId : Long
){
    val controller = rememberSystemUiController()
    // Runs after every successful composition, so the bars are hidden again if they reappear. The
    // check skips the write when they are already hidden.
    SideEffect {
        if(controller.isSystemBarsVisible) {
            controller.isSystemBarsVisible = false
        }
    }
    // Keyed on photoId and reads the data's current value once. Later data updates do not change
    // vo for the same id.
    val vo = remember(photoId) {
        val data = viewModel.photoPickerData().value
        // the "___all___" bucket holds every photo
        data
           .data?.find {
               it.id == "___all___"
           }?.list?.find {
               it.model.id == photoId
           }
    }
    // vo is null if the data, bucket, list or photo is missing; then nothing is drawn.
    if(vo!=null) {
        PhotoCropContent(navController, viewModel, vo)
    }
}

@Composable
fun ClipHanding(
    show : Boolean,
){
    // When show is false, nothing is composed.
    if(show) {
        // A 60% black scrim fills the parent, with a white spinner centred on it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Color.Black.copy(alpha = 0.6f)
                )
        ) {
            Loading(
                modifier = Modifier.align(Alignment.Center),
                size = 64.dp,
                lineColor = Color.White
            )
        }
    }
}
