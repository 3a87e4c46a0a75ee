/*
 * Holds the photo picker's state as Compose State and flows. setup stores the limits and the uris
 * to preselect. load then queries MediaStore on the IO dispatcher, wraps each row in a
 * MediaPhotoVO and publishes the buckets together with the preselection. The grid reads
 * photoPickerData, selectedIds and the limit getters, and toggleSelection edits the ordered id
 * list whose positions number the badges. selectedItems maps those ids back to pick infos. load
 * reads preSelectedUris and maxCount only after its query returns.
 */
package com.tortetra.photo_emo.vm

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.photo_emo.activity.PhotoPickItemInfo
import com.tortetra.photo_emo.activity.maxPickCount
import com.tortetra.photo_emo.data.MediaModel
import com.tortetra.photo_emo.data.MediaPhotoBucketVO
import com.tortetra.photo_emo.data.MediaPhotoProviderFactory
import com.tortetra.photo_emo.data.MediaPhotoVO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the photo picker: the device's images and videos grouped in buckets (the first, "___all___",
 * holds all of them), the picked ids and the picker's limits; [finishPick] hands the result to the activity.
 */
class PhotoPickerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Falls back to maxPickCount until setup replaces it; maxSelect carries the same number as
     * observable State for the UI.
     */
    private var maxCount = maxPickCount
    private var maxDurationMillis = Long.MAX_VALUE
    private var gifSizeLimit = false
    /**
     * Starts as loading with no buckets, and load replaces it once, so the screen can tell a
     * pending query from an empty result.
     */
    private val data = mutableStateOf(PhotoPickerData(loading = true, data = null))
    private val selected = mutableStateOf<List<Long>>(emptyList())
    /**
     * Media type of the first picked item; it stays 0 until something is picked and is not reset
     * when the selection empties again.
     */
    private val selectedType = mutableStateOf(0)
    private val maxSelect = mutableStateOf(maxCount)
    /**
     * Stays null until finishPick, so a collector can wait for the first non-null list.
     */
    private val picked = MutableStateFlow<List<PhotoPickItemInfo>?>(null)

    /** The picked items once the user confirmed; the activity returns them. */
    val pickResult: StateFlow<List<PhotoPickItemInfo>?> = picked

    val selectedIds: State<List<Long>> = selected

    /**
     * Only stores values: the current selection and loaded data are left as they are, so a smaller
     * maxCount does not trim ids already picked.
     */
    fun setup(maxCount: Int, maxDuration: Long, gifSizeLimit: Boolean, preSelected: List<Uri>) {
        this.maxCount = maxCount
        maxSelect.value = maxCount
        maxDurationMillis = maxDuration
        this.gifSizeLimit = gifSizeLimit
        preSelectedUris = preSelected
    }

    private var preSelectedUris: List<Uri> = emptyList()

    fun photoPickerData(): State<PhotoPickerData> = data

    fun maxDuration(): Long = maxDurationMillis

    fun maxSelectCount(): State<Int> = maxSelect

    fun selectedMediaType(): State<Int> = selectedType

    fun excludeLargeGif(): Boolean = gifSizeLimit

    fun selectionHintEnabled(): Boolean = maxCount > 1

    fun pickLimitCount(): Int = maxCount

    fun pickedCount(): Int = selected.value.size

    /** The largest side, in pixels, of a clipped image. */
    fun clipMaxSizeLimit(): Int = 2048

    /**
     * Removes an id that is already picked, ignores a new id once the limit is reached, and
     * otherwise appends it. Example with maxCount 3 and [5, 8, 9]: tapping 12 leaves the list
     * unchanged, while tapping 8 gives [5, 9], so the badge of 9 drops from 3 to 2.
     */
    fun toggleSelection(photo: MediaPhotoVO) {
        val id = photo.model.id
        val current = selected.value
        selected.value = when {
            current.contains(id) -> current - id
            current.size >= maxCount -> current
            else -> current + id
        }
        // Checked after the update: the type changes only when one id remains and the tapped id
        // was not already picked, so removing down to one item keeps the earlier type.
        if (selected.value.size == 1 && !current.contains(id)) selectedType.value = photo.model.mediaType
    }

    /** The selected items, in the order they were picked. */
    fun selectedItems(): List<PhotoPickItemInfo> {
        // The first bucket holds every loaded photo, so any picked id can be found there; before
        // load finishes this returns an empty list, and ids with no match are dropped.
        val all = data.value.data?.firstOrNull()?.list ?: return emptyList()
        return selected.value.mapNotNull { id -> all.find { it.model.id == id }?.model?.toPickItemInfo() }
    }

    fun finishPick(list: List<PhotoPickItemInfo>) {
        picked.value = list
    }

    fun load(factory: MediaPhotoProviderFactory, pickImage: Boolean, pickVideo: Boolean) {
        viewModelScope.launch {
            // A failing query is caught: the buckets are still built, from an empty list, and the
            // exception goes into error.
            val result = runCatching { withContext(Dispatchers.IO) { queryMedia(pickImage, pickVideo) } }
            val models = result.getOrNull().orEmpty()
            val vos = models.map { MediaPhotoVO(it, factory.create(it)) }
            // groupBy keeps first-seen order and the rows come newest first, so buckets are
            // ordered by their newest item and take their name from it.
            val buckets = listOf(MediaPhotoBucketVO("___all___", "", vos)) +
                vos.groupBy { it.model.bucketId }.map { (id, list) -> MediaPhotoBucketVO(id, list.first().model.bucketName, list) }
            // Replaces any earlier selection; the picks follow the query's newest-first order
            // rather than the order of preSelectedUris, and are cut to maxCount.
            selected.value = models.filter { it.uri in preSelectedUris }.map { it.id }.take(maxCount)
            models.firstOrNull { it.id in selected.value }?.let { selectedType.value = it.mediaType }
            data.value = PhotoPickerData(loading = false, data = buckets, error = result.exceptionOrNull())
        }
    }

    private fun queryMedia(pickImage: Boolean, pickVideo: Boolean): List<MediaModel> {
        val types = listOfNotNull(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.takeIf { pickImage },
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.takeIf { pickVideo },
        )
        if (types.isEmpty()) return emptyList()
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT, MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION,
        )
        // One placeholder per type. With both kinds this is "media_type IN (?, ?)", with the type
        // constants passed as string arguments.
        val selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + types.joinToString { "?" } + ")"
        val models = ArrayList<MediaModel>()
        getApplication<Application>().contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection,
            types.map { it.toString() }.toTypedArray(), MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection order, from 0 for _ID to 12 for DURATION,
                // so reordering the projection means changing these reads.
                val id = c.getLong(0)
                val type = c.getInt(1)
                // Rows come from the files table, so the item uri is rebuilt under the images or
                // the video collection according to the row's type.
                val base = if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                models.add(
                    MediaModel(
                        id, if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) 1 else type, c.getString(2) ?: "",
                        ContentUris.withAppendedId(base, id), c.getInt(3), c.getInt(4), c.getInt(5), c.getString(6) ?: "",
                        c.getLong(7), c.getString(8) ?: "", c.getLong(9), c.getString(10) ?: "", c.getString(11) ?: "",
                        true, c.getLong(12),
                    )
                )
            }
        }
        return models
    }
}

fun MediaModel.toPickItemInfo() = PhotoPickItemInfo(id, name, width, height, uri, rotation, duration, mediaType, mimeType)

