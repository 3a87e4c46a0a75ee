/*
 * Runs the media picker. onCreate passes the intent's limits and already-picked uris to
 * PhotoPickerViewModel and asks for read permission. Whatever the answer, loadMedia builds the
 * caller's MediaPhotoProviderFactory and has the view model load images and/or videos. A
 * navigation host shows the grid, or a crop page for one media id. Once the view model's
 * pickResult emits a non-null list, the activity returns it and finishes. onItemClick applies the
 * selection rules: the duration limit, the single-pick shortcut, the large-GIF exclusion and one
 * media type per selection.
 */
package com.tortetra.photo_emo.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tortetra.photo_emo.data.MediaPhotoProviderFactory
import com.tortetra.photo_emo.data.MediaPhotoVO
import com.tortetra.photo_emo.ui.picker.DefaultPhotoPickerConfigProvider
import com.tortetra.photo_emo.ui.picker.PhotoCropPage
import com.tortetra.photo_emo.vm.PhotoPickerViewModel
import com.tortetra.photo_emo.vm.toPickItemInfo

/**
 * Lets the user pick up to a limit of the device's images and/or videos and returns them as a
 * list of [PhotoPickItemInfo] (read with [extractPhotoPickResult]). With crop on, a picker of one
 * opens a tapped image in its crop page ([PhotoCropPage]) and returns the clip.
 */
class PhotoPickerActivity : ComponentActivity() {

    private val viewModel: PhotoPickerViewModel by viewModels()

    /**
     * The callback runs whatever the user granted, so loading starts even after a denial; what the
     * view model then finds is up to it.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        loadMedia()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without these extras falls back to maxPickCount, Long.MAX_VALUE (no duration
        // limit), no GIF size limit, and an empty list of already-picked uris.
        viewModel.setup(
            intent.getIntExtra(pickLimitCountExtra, maxPickCount),
            intent.getLongExtra(pickLimitDurationExtra, Long.MAX_VALUE),
            intent.getBooleanExtra(gifSizeLimitExtra, false),
            intent.getParcelableArrayListExtra<Uri>(pickedItemsExtra).orEmpty(),
        )
        // From API 33, images and videos each need their own read permission; older versions ask
        // for the single external-storage permission.
        val permissions = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        permissionLauncher.launch(permissions)
        setContent {
            val result = viewModel.pickResult
            // The effect is keyed on the flow itself, so collection restarts only if the view
            // model hands out a different one. Null emissions mean nothing has been picked yet and
            // are skipped.
            LaunchedEffect(result) {
                result.collect { list ->
                    if (list != null) deliver(list)
                }
            }
            DefaultPhotoPickerConfigProvider().Provide {
                val navController = rememberNavController()
                NavHost(navController, startDestination = "grid") {
                    composable("grid") { PickerScreen(navController) }
                    // The route argument comes back as a string and is parsed into the media id
                    // that onItemClick put in the route. A missing or non-numeric value throws.
                    composable("crop/{id}") { PhotoCropPage(navController, viewModel, it.arguments!!.getString("id")!!.toLong()) }
                }
            }
        }
    }

    private fun loadMedia() {
        // A missing extra, or one that is not such a class, leaves factoryClass null and the
        // picker finishes with no result. The class needs an accessible no-argument constructor,
        // or newInstance throws.
        @Suppress("UNCHECKED_CAST")
        val factoryClass = intent.getSerializableExtra(providerFactoryExtra) as? Class<out MediaPhotoProviderFactory>
        val factory = factoryClass?.getDeclaredConstructor()?.newInstance() ?: return finish()
        viewModel.load(
            factory,
            intent.getBooleanExtra(pickImageExtra, true),
            intent.getBooleanExtra(pickVideoExtra, true),
        )
    }

    /**
     * The list is copied into an ArrayList because the extra requires one, and this call requires
     * PhotoPickItemInfo to be Parcelable.
     */
    private fun deliver(list: List<PhotoPickItemInfo>) {
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(resultUriListExtra, ArrayList(list)))
        finish()
    }

    private fun onItemClick(vo: MediaPhotoVO, navController: NavHostController) {
        val model = vo.model
        val selected = viewModel.selectedIds.value
        // Branches are checked in order and the first match wins. For example, an item longer than
        // maxDuration only shows the tip (when one was given), even in single-pick mode.
        when {
            model.duration > viewModel.maxDuration() -> {
                val tip = intent.getStringExtra(pickLimitDurationErrorMsgExtra).orEmpty()
                if (tip.isNotEmpty()) Toast.makeText(this, tip, Toast.LENGTH_SHORT).show()
            }
            // In single-pick mode with crop enabled, an item of mediaType 1 opens the crop route.
            // Any other single pick is returned at once.
            viewModel.pickLimitCount() == 1 && model.mediaType == 1 && intent.getBooleanExtra(enableCropExtra, false) ->
                navController.navigate("crop/" + model.id)
            viewModel.pickLimitCount() == 1 -> viewModel.finishPick(listOf(model.toPickItemInfo()))
            // With nothing selected yet, a large GIF is ignored when the view model excludes large
            // GIFs. Once something is selected, this branch no longer applies.
            selected.isEmpty() && viewModel.excludeLargeGif() && model.isLargeGif -> Unit
            // Once something is selected, an unselected item of another media type is ignored, so
            // one selection never mixes types. A selected item can always be toggled off.
            selected.isNotEmpty() && !selected.contains(model.id) && model.mediaType != viewModel.selectedMediaType().value -> Unit
            else -> viewModel.toggleSelection(vo)
        }
    }

    @Composable
    private fun PickerScreen(navController: NavHostController) {
        val data = viewModel.photoPickerData().value
        val selected = viewModel.selectedIds.value
        Column(Modifier.fillMaxSize().background(Color(0xFF1E1E1E))) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("✕", color = Color.White, fontSize = 18.sp, modifier = Modifier.clickable { finish() })
                // Shows selected count over limit: for example, 2 picked with a limit of 9 shows
                // "2/9".
                Text(
                    "${selected.size}/${viewModel.pickLimitCount()}", color = Color.White, fontSize = 16.sp,
                    modifier = Modifier.weight(1f).padding(horizontal = 16.dp)
                )
                // The button is greyed out and disabled while nothing is selected. Otherwise it
                // finishes with the view model's selected items.
                Text(
                    "完成", fontSize = 16.sp,
                    color = if (selected.isEmpty()) Color(0xFF8A8A8A) else Color.White,
                    modifier = Modifier
                        .background(if (selected.isEmpty()) Color(0xFF4C4C4C) else Color(0xFF9087F2), CircleShape)
                        .clickable(enabled = selected.isNotEmpty()) { viewModel.finishPick(viewModel.selectedItems()) }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
            // Only the first bucket's list feeds the grid, and no data yet gives an empty grid.
            val photos = data.data?.firstOrNull()?.list.orEmpty()
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.fillMaxSize()) {
                // Cells are keyed by media id, so they keep their state as the list changes.
                // Duplicate ids in one list would make the lazy grid throw.
                items(photos, key = { it.model.id }) { vo ->
                    val index = selected.indexOf(vo.model.id)
                    Box(
                        Modifier.aspectRatio(1f).padding(1.dp).clickable { onItemClick(vo, navController) }
                    ) {
                        // The thumbnail is asked for with the blank colour on. A provider that
                        // returns no photo leaves only the badge in the cell.
                        vo.photoProvider.createThumbPhoto(true)?.Compose(ContentScale.Crop, true, null, null)
                        // The badge uses the index in the selection list as the pick order. The
                        // first item picked shows 1, and an unselected item (index -1) shows an
                        // empty translucent circle.
                        Box(
                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                                .background(if (index >= 0) Color(0xFF9087F2) else Color(0x66000000), CircleShape)
                                .border(1.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            if (index >= 0) Text("${index + 1}", color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Every setting goes into extras that onCreate, loadMedia and onItemClick read back. The
         * factory class travels as a Serializable extra.
         */
        fun newIntent(
            context: Context,
            pickProvider: Class<out MediaPhotoProviderFactory>,
            list: ArrayList<Uri> = ArrayList(),
            maxCount: Int = maxPickCount,
            maxDuration: Long = maxVideoDurationMillis,
            gifSizeLimit: Boolean = false,
            maxDurationErrorTip: String = "",
            isPickImage: Boolean = true,
            isPickVideo: Boolean = true,
            isCrop: Boolean = false,
            drawFocusingLens: Boolean = false,
        ): Intent = Intent(context, PhotoPickerActivity::class.java)
            .putExtra(providerFactoryExtra, pickProvider)
            .putParcelableArrayListExtra(pickedItemsExtra, list)
            .putExtra(pickLimitCountExtra, maxCount)
            .putExtra(pickLimitDurationExtra, maxDuration)
            .putExtra(gifSizeLimitExtra, gifSizeLimit)
            .putExtra(pickLimitDurationErrorMsgExtra, maxDurationErrorTip)
            .putExtra(pickImageExtra, isPickImage)
            .putExtra(pickVideoExtra, isPickVideo)
            .putExtra(enableCropExtra, isCrop)
            .putExtra(enableDrawFocusingLensExtra, drawFocusingLens)
    }
}
