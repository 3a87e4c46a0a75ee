package com.tortetra.photo.manager

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import com.tortetra.common.extension.appContext
import com.tortetra.photo.model.PhotoClipperModel
import com.tortetra.photo.model.PhotoItemModel
import com.tortetra.photo_coil.CoilMediaPhotoProviderFactory
import com.tortetra.photo_coil.CoilPhotoProvider
import com.tortetra.photo_emo.activity.PhotoClipperActivity
import com.tortetra.photo_emo.activity.PhotoPickerActivity
import com.tortetra.photo_emo.activity.extractPhotoClipperResult
import com.tortetra.photo_emo.activity.extractPhotoPickResult
import com.tortetra.photo_emo.video.CoilVideoProvider
import com.tortetra.photo_emo.video.VideoMutedAlignment

/**
 * Holds the most recently bound picker and clipper launchers and their requests. pickItems and
 * clipMedia only do work while a registering composable is in composition.
 */
object PhotoManager {
    private var pickerRequest: PhotoResultRequest<List<PhotoItemModel>>? = null
    private var pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>? = null
    private var clipperRequest: PhotoResultRequest<PhotoClipperModel?>? = null
    private var clipperLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>? = null

    // region Clipper Launcher
    /**
     * 注册一个 PhotoManager 剪辑器 ActivityResultLauncher.
     *
     * 该方法为 `PhotoClipperActivity` 注册一个 `ActivityResultLauncher`。它负责处理
     * 裁剪流程，并将结果返回给调用方。
     *
     * @return 能够启动 `PhotoClipperActivity` 的 [ManagedActivityResultLauncher] 实例。
     */
    @Composable
    fun registerClipperLauncher(): ManagedActivityResultLauncher<Intent, ActivityResult> {
        // remember keeps one request across recompositions, so a result that reaches onResult
        // resumes the caller that launched it.
        val clipperRequest = remember {
            PhotoResultRequest<PhotoClipperModel?>(null)
        }
        val clipperLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(), onResult = { result ->
                onClipperResult(request = clipperRequest, result)
            })
        // Rebinding runs only when the launcher or request instance changes, and the previous
        // binding is disposed first.
        DisposableEffect(clipperLauncher, clipperRequest) {
            bindClipperLauncher(
                launcher = clipperLauncher,
                request = clipperRequest,
                scope = this
            )
        }
        return clipperLauncher
    }

    /**
     * 提供给 API 使用的 ActivityResultLauncher 结果解析器
     * */
    private fun onClipperResult(request: PhotoResultRequest<PhotoClipperModel?>, it: ActivityResult) {
        request.resume(
            if (it.resultCode == -1) {
                it.data?.extractPhotoClipperResult()?.let {
                    PhotoClipperModel(width = it.width, height = it.height, uri = it.uri)
                }
            } else null
        )
    }

    /**
     * 将剪辑启动器绑定到给定的 [request] 和 [launcher]。
     *
     * 该方法会：
     * - 将已注册的 [launcher] 存储为当前剪辑器启动器。
     * - 配置 [scope]（即 [DisposableEffectScope]），以便在释放时取消 [request]，
     *   并在需要时清理启动器和请求引用。
     *
     * @param launcher 用于启动 `PhotoClipperActivity` 的 [ManagedActivityResultLauncher]。
     * @param request 从剪辑器 Activity 获取结果的关联 [PhotoResultRequest]。
     * @param scope 用于管理请求生命周期的 [DisposableEffectScope]。
     *
     * @return 一个 [DisposableEffectResult] 实例，当不再需要时会取消请求并清理引用。
     */
    private fun bindClipperLauncher(
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        request: PhotoResultRequest<PhotoClipperModel?>,
        scope: DisposableEffectScope,
    ): DisposableEffectResult {
        // The latest binding wins and replaces any launcher registered by an earlier composable.
        clipperLauncher = launcher
        clipperRequest = request
        return scope.onDispose {
            // A caller still suspended in awaitResult is cancelled here rather than resumed with
            // null.
            request.cancel()
            // The fields are cleared only if no newer binding has replaced them. Otherwise
            // disposing an old screen would unbind the live one.
            if (clipperRequest === request) {
                clipperRequest = null
                clipperLauncher = null
            }
        }
    }

    /**
     * 使用给定的启动器，启动 PhotoManager 剪切器 UI。
     *
     * 返回的 [ActivityResult] 通过调用方提供的 [launcher] 传回。
     *
     * @param launcher 当剪切器 UI 退出时用于接收结果的 [ManagedActivityResultLauncher]。
     * @param drawFocusingLens 当为 true 时，绘制对焦镜头。
     * @param mediaType 当前待剪切的媒体类型，1 为图片，其余为视频。
     * @param uri 媒体来源 Uri。
     */
    private fun launchClipper(
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        drawFocusingLens: Boolean,
        mediaType: Int,
        uri: Uri
    ) {
        launcher.launch(
            PhotoClipperActivity.newIntent(
                context = appContext,
                drawFocusingLens = drawFocusingLens,
                input = if (mediaType == 1) {
                    // mediaType 1 opens the image clipper. Any other value, including unknown
                    // ones, opens the video clipper, which uses the source uri as its cover too.
                    CoilPhotoProvider(uri = uri, aspectRatio = 0f)
                } else {
                    CoilVideoProvider(
                        uri = uri,
                        thumbUri = uri,
                        ratio = 0f,
                        duration = 0L,
                        mutedAlignment = VideoMutedAlignment.Center
                    )
                }
            )
        )
    }

    /**
     * 使用注册启动器异步裁剪媒体。
     *
     * 若注册的启动器或请求不可用，该方法会立即返回 null。
     *
     * @param uri 待裁剪媒体的 [Uri]。
     * @param drawFocusingLens 当为 true 时，绘制对焦镜头。
     * @param mediaType 当前待裁剪的媒体类型，1 为图片，其余为视频。
     * @return 已裁剪的媒体模型；若操作取消或不可用则返回 null。
     */
    suspend fun clipMedia(
        uri: Uri,
        mediaType: Int,
        drawFocusingLens: Boolean
    ): PhotoClipperModel? {
        // Returns null without launching when no clipper launcher is registered or it has been
        // disposed.
        val launcher = clipperLauncher ?: return null
        val request = clipperRequest ?: return null
        // A second call made while a clip is still awaited gets null immediately and does not open
        // the clipper.
        return request.awaitResult {
            launchClipper(
                launcher = launcher,
                drawFocusingLens = drawFocusingLens,
                mediaType = mediaType,
                uri = uri
            )
        }
    }
    // endregion

    // region Picker Launcher
    /**
     * 选择媒体项并返回结果。
     *
     * 此方法使用注册的 [PhotoManager] 活动结果启动器（[ManagedActivityResultLauncher]）启动选择器，
     * 选择的项目通过结果回调返回。之后，这些项目将被转换为模型对象（[PhotoItemModel]），并在此处以列表
     * 形式返回。收集到的列表可进一步用于 UI 或业务逻辑。
     *
     * @param maxCount 最多允许选择的数量
     * @param maxDuration 可选择项目的最大持续时间
     * @param maxDurationErrorTip 媒体时长超过 [maxDuration] 时显示给用户的错误提示
     * @param pickedList 已经选中的模型列表
     * @param gifSizeLimit 是否限制 GIF 大小，默认为 false
     * @param isPickImage 是否允许选择图片，默认为 true
     * @param isPickVideo 是否允许选择视频，默认为 true
     * @param isCrop 是否进行剪切，默认为 false
     * @param drawFocusingLens 是否绘制对焦镜头，默认为 false
     * @return 模型数据，默认为空的媒体列表项
     * */
    suspend fun pickItems(
        maxCount: Int = 9,
        maxDuration: Long = Long.MAX_VALUE,
        maxDurationErrorTip: String = "",
        pickedList: List<PhotoItemModel> = ArrayList(),
        gifSizeLimit: Boolean = false,
        isPickImage: Boolean = true,
        isPickVideo: Boolean = true,
        isCrop: Boolean = false,
        drawFocusingLens: Boolean = false,
    ): List<PhotoItemModel> {
        // Returns an empty list without launching when no picker launcher is registered or it has
        // been disposed.
        val localLauncher = pickerLauncher ?: return emptyList()
        val localRequest = pickerRequest ?: return emptyList()
        // A concurrent second call gets an empty list and does not open the picker. The default
        // maxDuration of Long.MAX_VALUE places no practical duration limit.
        return localRequest.awaitResult {
            launchPicker(
                launcher = localLauncher,
                list = pickedList,
                maxCount = maxCount,
                maxDuration = maxDuration,
                maxDurationErrorTip = maxDurationErrorTip,
                gifSizeLimit = gifSizeLimit,
                isPickImage = isPickImage,
                isPickVideo = isPickVideo,
                isCrop = isCrop,
                drawFocusingLens = drawFocusingLens
            )
        }
    }

    /**
     * 注册一个 PhotoManager 媒体选择结果启动器。
     *
     * 此方法为 `PhotoPickerActivity` 注册一个 `ActivityResultLauncher`。它负责
     * 处理选择流程，并将结果返回给调用方。
     *
     * @return 能够启动 `PhotoPickerActivity` 的 [ManagedActivityResultLauncher] 实例。
     */
    @Composable
    fun registerLauncher(): ManagedActivityResultLauncher<Intent, ActivityResult> {
        // Kept across recompositions, so the result callback and bindPickerLauncher refer to the
        // same request.
        val pickerRequest = remember {
            PhotoResultRequest<List<PhotoItemModel>>(emptyList())
        }
        val pickerLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(), onResult = { result ->
                onPickerResult(request = pickerRequest, result)
            })
        // Rebinding runs only when the launcher or request instance changes, and the old binding's
        // onDispose runs first.
        DisposableEffect(pickerLauncher, pickerRequest) {
            bindPickerLauncher(
                launcher = pickerLauncher,
                request = pickerRequest,
                scope = this
            )
        }
        return pickerLauncher
    }

    /**
     * 提供给 API 使用的 ActivityResultLauncher 结果解析器
     * */
    private fun onPickerResult(request: PhotoResultRequest<List<PhotoItemModel>>, it: ActivityResult) {
        request.resume(
            if (it.resultCode == -1) {
                it.data?.extractPhotoPickResult()?.list?.map {
                    PhotoItemModel.fromPickItemInfo(it)
                } ?: emptyList()
            } else {
                emptyList()
            }
        )
    }

    /**
     * 将选择器启动器绑定到给定的 [request] 和 [launcher]。
     *
     * 该方法会：
     * - 将已注册的 [launcher] 存储为当前选择器启动器。
     * - 配置 [scope]（即 [DisposableEffectScope]），以便在释放时取消 [request]，
     *   并在需要时清理启动器和请求引用。
     *
     * @param launcher 用于启动 `PhotoPickerActivity` 的 [ManagedActivityResultLauncher]。
     * @param request 从选择器 Activity 获取结果的关联 [PhotoResultRequest]。
     * @param scope 用于管理请求生命周期的 [DisposableEffectScope]。
     *
     * @return 一个 [DisposableEffectResult] 实例，当不再需要时会取消请求并清理引用。
     */
    private fun bindPickerLauncher(
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        request: PhotoResultRequest<List<PhotoItemModel>>,
        scope: DisposableEffectScope,
    ): DisposableEffectResult {
        pickerLauncher = launcher
        pickerRequest = request
        return scope.onDispose {
            request.cancel()
            // Only clear the fields if this binding is still the current one, so disposing a stale
            // screen keeps the newer registration.
            if (pickerRequest === request) {
                pickerRequest = null
                pickerLauncher = null
            }
        }
    }

    /**
     * 使用给定的配置及启动器，启动 PhotoManager 选择器 UI。
     *
     * 返回的 [ActivityResult] 通过调用方提供的 [launcher] 传回。
     *
     * @param launcher 当选择器 UI 退出时用于接收结果的 [ManagedActivityResultLauncher]。
     * @param list 最初已选中的媒体列表（[PhotoItemModel]）。
     * @param maxCount 允许的最大选择项目数量。
     * @param maxDuration 可选择项目的最大持续时间。
     * @param maxDurationErrorTip 媒体时长限制的错误提示。
     *   当选择的单个媒体时长超过 [maxDuration] 时显示给用户的错误消息。
     * @param gifSizeLimit 是否限制 GIF 大小。
     * @param isPickImage 是否允许选择图片。
     * @param isPickVideo 是否允许选择视频。
     * @param isCrop 是否进行剪切。
     * @param drawFocusingLens 当为 true 时，绘制对焦镜头。
     */
    private fun launchPicker(
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        list: List<PhotoItemModel>,
        maxCount: Int,
        maxDuration: Long,
        gifSizeLimit: Boolean,
        maxDurationErrorTip: String,
        isPickImage: Boolean,
        isPickVideo: Boolean,
        isCrop: Boolean,
        drawFocusingLens: Boolean
    ) {
        launcher.launch(
            PhotoPickerActivity.newIntent(
                context = appContext,
                pickProvider = CoilMediaPhotoProviderFactory::class.java,
                list = ArrayList<Uri>(list.map { it.uri }),
                maxCount = maxCount,
                maxDuration = maxDuration,
                gifSizeLimit = gifSizeLimit,
                maxDurationErrorTip = maxDurationErrorTip,
                isPickImage = isPickImage,
                isPickVideo = isPickVideo,
                isCrop = isCrop,
                drawFocusingLens = drawFocusingLens,
            )
        )
    }
    // endregion
}
