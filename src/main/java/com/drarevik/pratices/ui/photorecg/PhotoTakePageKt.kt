/*
 * Builds a Compose camera screen that frames a shot with a live CameraX preview, shows a quick
 * frame and then swaps in the full-quality photo, keeps up to six photos as thumbnails, and starts
 * recognition on them. All shared state lives in PhotoRecogViewmodel. The composables read its
 * fields, and the private click handlers change them, with most actions refused while recognizing
 * or isLocked is true. A CameraXManager is created in a LaunchedEffect keyed on isLoading and kept
 * in a remembered MutableState. It is released on permission loss, on a failed or cancelled start,
 * and when the page leaves composition. A capture runs from the shutter through onTakePhotoClick
 * and startCapture to the takePicture callbacks. After that, retake, continue or recognize each
 * call one view model method.
 */
package com.drarevik.pratices.ui.photorecg

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.R
import com.drarevik.pratices.views.TakePhotoMaskView
import com.drarevik.pratices.views.camera.CameraPermissionsView
import com.drarevik.pratices.views.camera.CameraXManager
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.base.views.bitmappreview.BitmapImagePreview
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.appClickable
import com.tortetra.ui.theme.buttonTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.hintTextColor
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Full-screen gallery over the kept photos. Both bitmaps and saveBitmaps are mapped from
 * previewBitmaps in the same order, so an index from onDeleteItem points to the same entry in
 * both. The gallery opens at progress, which the thumbnail tap sets.
 */
@Composable
private fun PhotoPreviewPanel(
    viewmodel: PhotoRecogViewmodel,
) {
    BitmapImagePreview(
        bitmaps = viewmodel.previewBitmaps.map { it.previewBitmap },
        clickedIndex = viewmodel.progress,
        onClose = { dismissPreview(viewmodel) },
        onDeleteItem = { onPreviewItemClick(viewmodel, it) },
        saveBitmaps = viewmodel.previewBitmaps.map { it.bitmap },
    )
}

/**
 * Closing the gallery only clears isRecognized, which drives the gallery's AnimatedVisibility in
 * PhotoTakePage; the photo list is left as it is.
 */
private fun dismissPreview(viewmodel: PhotoRecogViewmodel) {
    viewmodel.isRecognized.value = false
}

/**
 * Deletion is ignored while recognition runs. A stale index, such as 3 after the list has shrunk
 * to 2 items, returns through getOrNull instead of throwing.
 */
private fun onPreviewItemClick(viewmodel: PhotoRecogViewmodel, index: Int) {
    if (viewmodel.recognizing.value) return
    val item = viewmodel.previewBitmaps.getOrNull(index) ?: return
    viewmodel.removePreview(item)
}

/**
 * The arguments reach only the factory, and viewModel() uses a factory only when it first creates
 * the instance for this owner, so later calls with other arguments get the existing view model.
 */
@Composable
fun PhotoTakePage(
    questions: List<QuestionBean>,
    autoScroll: Boolean = false,
    resultInfo: PracticeResultInfo? = null,
    isReexamine: Boolean = false,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val viewmodel: PhotoRecogViewmodel = viewModel(
        factory = PhotoRecogVMFactory(questions, autoScroll, resultInfo, isReexamine),
    )

    // Remembered so the same Android view survives recomposition: CameraLiveView hosts this
    // instance and CameraXManager binds to it, so both must hold the same object. FILL_CENTER
    // scales the stream to cover the box and crops whatever overflows.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // A null value means no camera is bound; startCapture reads this state and hands off to
    // beginCheck when it finds null.
    val cameraManager = remember { mutableStateOf<CameraXManager?>(null) }
    // The onDispose below is registered once with key Unit; reading through rememberUpdatedState
    // lets it release the latest manager rather than the null seen at first composition.
    val currentCameraManager = rememberUpdatedState(cameraManager.value)
    // Window-space bounds of the preview box, refreshed on every layout pass; startCapture turns
    // them into a crop rectangle.
    val previewBounds = remember { mutableStateOf(Rect.Zero) }
    val currentPreview = viewmodel.currentPreview.value

    // Back is intercepted only while a captured photo awaits a decision. It discards that photo,
    // or is swallowed with no effect while recognition runs.
    BackHandler(currentPreview != null) {
        if (!viewmodel.recognizing.value) {
            viewmodel.clearCurrentPreview()
        }
    }

    // Binds the camera once permission is granted and releases it when permission is lost
    LaunchedEffect(viewmodel.isLoading.value) {
        // isLoading is written from the CameraPermissionsView result below, so false here means
        // permission is not granted.
        if (!viewmodel.isLoading.value) {
            cameraManager.value?.release()
            cameraManager.value = null
            return@LaunchedEffect
        }
        // Keeps a single manager: if one is already stored, this run starts nothing.
        if (cameraManager.value != null) return@LaunchedEffect

        val manager = CameraXManager(context, lifecycleOwner, previewView)
        // A throw counts as a failed start, unless the effect was cancelled meanwhile (key changed
        // or page left). In that case the manager is released and nothing is logged.
        val started = try {
            manager.startCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        } catch (e: Throwable) {
            if (!currentCoroutineContext().isActive) {
                manager.release()
                return@LaunchedEffect
            }
            Logger.errorWithThrowable("PhotoTakePage", "Camera startup failed", e)
            false
        }

        // Checked again after a normal return, so that a manager started for a cancelled run is
        // released instead of being stored.
        if (!currentCoroutineContext().isActive) {
            manager.release()
            return@LaunchedEffect
        }

        // Only a successful start is published. A false result releases the manager and calls
        // beginCheck, the same path startCapture takes when no manager exists.
        if (started) {
            cameraManager.value = manager
        } else {
            manager.release()
            viewmodel.beginCheck()
        }
    }

    // Releases whichever manager is current when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose { currentCameraManager.value?.release() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the preview every pixel the bottom bar leaves free.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onGloballyPositioned { coordinates ->
                        val pos = coordinates.positionInWindow()
                        val size = coordinates.size
                        // Stored as left, top, right, bottom in window pixels. For example, a box
                        // at (0, 120) sized 1080x1600 gives Rect(0, 120, 1080, 1720).
                        previewBounds.value = androidx.compose.ui.geometry.Rect(
                            pos.x,
                            pos.y,
                            pos.x + size.width,
                            pos.y + size.height,
                        )
                    },
            ) {
                // The live feed, any pending photo and the top overlay are composed only once
                // permission is granted.
                if (viewmodel.isLoading.value) {
                    CameraLiveView(previewView)
                    // The pending still is drawn over the live feed. ContentScale.Crop and
                    // FILL_CENTER both center-crop, so the still covers the same area the feed
                    // showed.
                    if (currentPreview != null) {
                        PreviewImageView(
                            Modifier.fillMaxSize(),
                            currentPreview.previewBitmap,
                        )
                    }
                    // With a pending photo, back discards it. Otherwise back and finish both open
                    // the exit dialog through showResult.
                    CameraOverlay(
                        isRetake = currentPreview != null,
                        onBack = { onPreviewClick(currentPreview, viewmodel) },
                        onCancel = { viewmodel.showResult.value = true },
                        onRetry = { onRetryClick(viewmodel) },
                    )
                }
            }

            Box {
                // While a photo is pending, this spacer takes the controls' place. It is 135dp
                // plus navigation-bar padding, the same as CameraControls (71 + 40 + 24), so the
                // preview box above keeps its height while the confirmation bar slides over it.
                if (currentPreview == null) {
                    CameraControls(
                        viewmodel = viewmodel,
                        onTakePhoto = { startCapture(viewmodel, previewView, cameraManager, previewBounds) },
                        onConfirm = { submitRecognition(viewmodel) },
                    )
                } else {
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .safeNavigationBarsPadding()
                            .height(135.dp),
                    )
                }

                // The confirmation bar slides in and out by its own full height over 200 ms.
                androidx.compose.animation.AnimatedVisibility(
                    visible = currentPreview != null,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(tween(200)) { it },
                    exit = slideOutVertically(tween(200)) { it },
                ) {
                    CaptureConfirmationControls(
                        onRetake = { onCaptureRetake(viewmodel) },
                        onConfirm = { onCaptureConfirm(viewmodel) },
                    )
                }
            }
        }

        // Shown until permission is granted. Its callback writes isLoading, which relaunches the
        // camera effect above.
        if (!viewmodel.isLoading.value) {
            CameraPermissionsView { isGranted ->
                viewmodel.isLoading.value = isGranted
            }
        }

        // The gallery slides in from the right edge over 300 ms when a thumbnail tap sets
        // isRecognized.
        AnimatedVisibility(
            visible = viewmodel.isRecognized.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            PhotoPreviewPanel(
                viewmodel = viewmodel,
            )
        }

        // Shown while recognizing is true; the dismiss callback does nothing.
        LoadingDialog(viewmodel.recognizing) {}
        // onConfirm adds nothing here. Leaving happens in onCancel, which clears the stored
        // unchecked questions for the current avatar state and planId, then pops this screen.
        CommonVerifyDialog(
            showDialog = viewmodel.showResult,
            content = getString(R.string.photo_take_exit_title),
            confirmText = getString(R.string.photo_take_exit_confirm),
            cancelText = getString(R.string.photo_take_exit_cancel),
            showCloseIcon = false,
            confirmColor = Color(0xFFA7A3F1),
            onConfirm = {},
            onCancel = {
                SPParamsUtil.clearUncheckedQuestions(
                    Interfaces.getUserProvider().getAvatarState().value,
                    viewmodel.planId,
                )
                ZNavigator.popBackStack()
            },
        )
        // Tapping outside cannot dismiss this dialog; both its cancel and extra actions call
        // runPendingCheck.
        CommonVerifyDialog(
            showDialog = viewmodel.isCheckPending,
            content = getString(R.string.photo_check_title),
            cancelText = getString(R.string.photo_check_cancel),
            warningText = getString(R.string.photo_check_extra),
            dismissOnClickOutside = false,
            onConfirm = {},
            onCancel = { viewmodel.runPendingCheck() },
            onExtra = { viewmodel.runPendingCheck() },
        )
    }
}

/**
 * isLocked is set first, so onTakePhotoClick and onConfirmCaptureClick refuse while a capture is
 * in flight. It is cleared only in onHighQuality.
 */
private fun startCapture(
    viewmodel: PhotoRecogViewmodel,
    previewView: PreviewView,
    cameraManager: MutableState<CameraXManager?>,
    previewBounds: MutableState<androidx.compose.ui.geometry.Rect>,
) {
    // Used only to log how long the quick frame took.
    val start = System.currentTimeMillis()
    viewmodel.isLocked.value = true

    // With no bound camera, control passes to beginCheck instead of capturing.
    val manager = cameraManager.value ?: run {
        viewmodel.beginCheck()
        return
    }

    // previewBounds is in window coordinates. Subtracting the PreviewView's own window origin
    // moves it into the view's coordinates. For example, with both at (0, 120), Rect(0, 120, 1080,
    // 1720) becomes RectF(0, 0, 1080, 1600).
    val location = IntArray(2)
    previewView.getLocationInWindow(location)
    val bounds = previewBounds.value
    val cropRect = RectF(
        bounds.left - location[0],
        bounds.top - location[1],
        bounds.right - location[0],
        bounds.bottom - location[1],
    )
    // Id of the photo added from the quick frame; the final capture replaces it
    val captureId = arrayOfNulls<String>(1)

    // Both callbacks share captureId as a one-slot mutable cell. Whichever photo arrives first
    // with a non-null value is added through setCurrentPhoto and its id stored. A later
    // full-quality photo goes to replacePhoto under that id, and a quick frame arriving after an
    // id exists has its bitmaps recycled.
    manager.takePicture(
        frameInPreview = cropRect,
        onImmediate = { photo ->
            Logger.debug("PhotoTakePage", "Immediate frame time: ${System.currentTimeMillis() - start}")
            photo?.let {
                if (captureId[0] == null) {
                    captureId[0] = viewmodel.setCurrentPhoto(it)
                } else {
                    it.recycleBitmaps()
                }
            }
        },
        onHighQuality = { photo ->
            photo?.let {
                val existingId = captureId[0]
                if (existingId == null) {
                    captureId[0] = viewmodel.setCurrentPhoto(it)
                } else {
                    viewmodel.replacePhoto(existingId, it)
                }
            }
            viewmodel.isLocked.value = false
        },
    )
}

/**
 * Recognition for the pending photo; ignored while a recognition is already running.
 */
private fun onCaptureConfirm(viewmodel: PhotoRecogViewmodel) {
    if (viewmodel.recognizing.value) return
    viewmodel.recognizePicsNew()
}

/**
 * Retake discards the pending photo, unless recognition is running.
 */
private fun onCaptureRetake(viewmodel: PhotoRecogViewmodel) {
    if (viewmodel.recognizing.value) return
    viewmodel.clearCurrentPreview()
}

/**
 * The continue button hands the pending photo to commitCurrentPreview, unless recognition is
 * running.
 */
private fun onRetryClick(viewmodel: PhotoRecogViewmodel) {
    if (viewmodel.recognizing.value) return
    viewmodel.commitCurrentPreview()
}

/**
 * Back button: with a pending photo it discards that photo (ignored while recognizing); with none
 * it opens the exit dialog.
 */
private fun onPreviewClick(previewInfo: PreviewBitmapBean?, viewmodel: PhotoRecogViewmodel) {
    if (previewInfo != null) {
        if (viewmodel.recognizing.value) return
        viewmodel.clearCurrentPreview()
        return
    }
    viewmodel.showResult.value = true
}

/**
 * Has no guards of its own; onConfirmCaptureClick checks recognizing and isLocked before calling
 * it.
 */
private fun submitRecognition(viewmodel: PhotoRecogViewmodel) {
    viewmodel.recognizePicsNew()
}

/**
 * Bottom bar: a 71dp thumbnail strip, then a 40dp shutter row with 24dp bottom padding, 135dp plus
 * navigation-bar padding in total.
 */
@Composable
private fun CameraControls(
    viewmodel: PhotoRecogViewmodel,
    onTakePhoto: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier
            .background(Color.Black)
            .fillMaxWidth()
            .safeNavigationBarsPadding(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(71.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With no photos kept, the strip shows a hint instead of thumbnails.
            if (viewmodel.previewBitmaps.isEmpty()) {
                Text(
                    modifier = Modifier.padding(start = 16.dp),
                    text = getString(R.string.photo_take_empty_tip),
                    style = customTextStyle(
                        color = hintTextColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    ),
                )
            } else {
                LazyRow(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val list = viewmodel.previewBitmaps
                    // Keyed by picId, so removing a photo does not hand its item state to a
                    // neighbour. The index a tap writes to progress is the list position at
                    // composition time.
                    itemsIndexed(
                        list,
                        key = { _, bitmapInfo -> bitmapInfo.picId },
                    ) { index, previewInfo ->
                        Image(
                            bitmap = previewInfo.previewBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .size(40.dp)
                                .clickable {
                                    // Opens the preview panel on the tapped photo, as in photoPreviewItems.
                                    viewmodel.progress.intValue = index
                                    viewmodel.isRecognized.value = true
                                },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .padding(
                    start = 19.dp,
                    end = 19.dp,
                    bottom = 24.dp,
                )
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.mipmap.ic_take_photo),
                    contentDescription = "Take photo",
                    modifier = Modifier
                        .width(42.dp)
                        .height(40.dp)
                        .appClickable { onTakePhotoClick(viewmodel, onTakePhoto) },
                    contentScale = ContentScale.Fit,
                )
                // The recognize button appears only once at least one photo is kept.
                if (viewmodel.previewBitmaps.isNotEmpty()) {
                    ActionButton(
                        text = getString(R.string.photo_take_recognize),
                        color = Color(0xB3A7A3F1),
                        modifier = Modifier.align(Alignment.CenterEnd),
                        onClick = { onConfirmCaptureClick(viewmodel, onConfirm) },
                    )
                }
            }
        }
    }
}

/**
 * The six-photo cap is checked before the lock, so at six photos the toast shows even while a
 * capture is in flight.
 */
private fun onTakePhotoClick(viewmodel: PhotoRecogViewmodel, onTakePhoto: () -> Unit) {
    if (viewmodel.previewBitmaps.size >= 6) {
        showShortAppText(getString(R.string.photo_take_max_count))
        return
    }
    if (viewmodel.isLocked.value) return
    onTakePhoto()
}

/**
 * Refused both while recognizing and while a capture holds isLocked.
 */
private fun onConfirmCaptureClick(viewmodel: PhotoRecogViewmodel, onConfirm: () -> Unit) {
    if (viewmodel.recognizing.value) return
    if (viewmodel.isLocked.value) return
    onConfirm()
}

/**
 * isRetake is true while a photo is pending. It hides the framing mask and the back/finish row,
 * and fades in the continue button at the right end instead.
 */
@Composable
private fun CameraOverlay(
    isRetake: Boolean,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeStatusBarsPadding(),
    ) {
        // The framing mask starts 34dp below the status-bar padding and is drawn only while
        // framing.
        if (!isRetake) {
            TakePhotoMaskView(
                Modifier
                    .fillMaxSize()
                    .padding(top = 34.dp),
            )
        }

        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 16.dp),
        ) {
            AnimatedVisibility(
                visible = !isRetake,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.mipmap.ic_camera_back),
                        contentDescription = "Back",
                        modifier = Modifier
                            .size(35.dp)
                            .appClickable(onBack),
                    )
                    Spacer(Modifier.weight(1f))
                    ActionButton(
                        text = getString(R.string.photo_take_finish),
                        color = Color(0x33000000),
                        onClick = onCancel,
                    )
                }
            }

            AnimatedVisibility(
                visible = isRetake,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                ActionButton(
                    text = getString(R.string.photo_take_continue),
                    color = Color(0xFF85CCFF),
                    onClick = onRetry,
                )
            }
        }
    }
}

/**
 * Clipping comes before background so the fill gets rounded corners. appClickable comes before
 * padding, so the whole padded pill responds to taps.
 */
@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Text(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color)
            .appClickable(onClick)
            .padding(horizontal = 15.dp, vertical = 6.dp),
        text = text,
        style = customTextStyle(
            color = buttonTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
        ),
    )
}

/**
 * Crop fills the whole modifier area, cutting overflow rather than letterboxing.
 */
@Composable
private fun PreviewImageView(modifier: Modifier, bitmap: Bitmap) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Photo Preview",
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * The AndroidView factory returns the remembered PreviewView instead of building a new one, so
 * CameraX keeps drawing into the view it is bound to.
 */
@Composable
private fun CameraLiveView(view: PreviewView) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * A title bar whose back action calls onDone, above the bitmap drawn full size with Crop scaling.
 */
@Composable
private fun ResultView(bitmap: Bitmap, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeSystemBarsPadding(),
    ) {
        CommonTitleBar(
            title = "批改完成",
            onBackClick = onDone,
        )
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Recognition Result",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Laid out as 71dp spacer, 40dp row and 24dp spacer, the same heights as CameraControls, so retake
 * and recognize sit where the shutter row was.
 */
@Composable
private fun CaptureConfirmationControls(
    onRetake: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .safeNavigationBarsPadding(),
    ) {
        Spacer(Modifier.height(71.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionButton(
                text = getString(R.string.photo_take_retake),
                color = Color(0xB3FDB55D),
                onClick = onRetake,
            )
            ActionButton(
                text = getString(R.string.photo_take_recognize),
                color = Color(0xB3A7A3F1),
                onClick = onConfirm,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
