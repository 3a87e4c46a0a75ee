/*
 * Fills a lazy grid with one item per photo of a bucket. For each item it decides whether the
 * photo can be picked, from the view model's limits and the current selection. Each item also gets
 * callbacks that toggle selection through the view model, or navigate to crop or preview routes
 * built from ids.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.tortetra.photo_emo.data.MediaModel
import com.tortetra.photo_emo.data.MediaPhotoBucketVO
import com.tortetra.photo_emo.data.MediaPhotoVO
import com.tortetra.photo_emo.vm.PhotoPickerViewModel

/**
 * 把一个 [MediaPhotoBucketVO] 的所有图/视频项填进当前 grid scope。
 */
internal class PhotoPickerGridItems(
    private val bucket: MediaPhotoBucketVO,
    private val viewModel: PhotoPickerViewModel,
    private val navController: NavHostController,
    private val selectedIds: State<List<Long>>,
) : (LazyGridScope) -> Unit {

    /**
     * Each item reads selectedIds.value inside its own content, so a changed selection is seen by
     * the items that read it.
     */
    override fun invoke(grid: LazyGridScope) {
        // Items are indexed into bucket.list on every call, so the list must not change size
        // while this grid scope is in use; ids must be unique, since the grid rejects duplicate
        // keys.
        grid.items(
            count = bucket.list.size,
            key = { index -> PhotoPickerItemKey(bucket.list[index]) },
            contentType = { index ->
                PhotoPickerNoContentType(bucket.list[index])
            },
            itemContent = { index ->
                val photo = bucket.list[index]
                val unselectable = when {
                    // 超过限制了
                    photo.model.duration > viewModel.maxDuration() -> true
                    // The branches are tried in order, so the duration limit applies first. With a
                    // full selection, for example a max of 9 and 9 ids chosen, only photos already
                    // in the list stay operable.
                    selectedIds.value.size == viewModel.maxSelectCount().value -> {
                        !selectedIds.value.contains(photo.model.id)
                    } // 已选满时，只有已选中的可操作
                    selectedIds.value.isNotEmpty() -> {
                        // With a selection that is not full, a photo is blocked whenever its media
                        // type differs from the type currently selected.
                        photo.model.mediaType != viewModel.selectedMediaType().value
                    } // 已选了，选择同类型可选，其它不同不可以
                    else -> {
                        // The large-GIF setting applies only when nothing is selected.
                        viewModel.excludeLargeGif() && photo.model.isLargeGif
                    } // 没选时，按设置排除大 GIF
                }
                val selectable = viewModel.selectionHintEnabled()
                val selected = selectedIds.value

                val onCrop = remember(navController) {
                    { model: MediaModel ->
                        navController.navigate("crop/" + model.id)
                    }
                }
                val onToggle = remember(viewModel) {
                    { isSelected: Boolean, p: MediaPhotoVO ->
                        viewModel.toggleSelection(p)
                    }
                }
                val onPreview = remember(navController, bucket) {
                    { model: MediaModel ->
                        navController.navigate("preview/" + bucket.id + "/" + model.id)
                    }
                }

                PhotoPickerPhotoPickerItem(
                    photo = photo,
                    unselectable = unselectable,
                    selectionHint = selectable,
                    selected = selected,
                    onCrop = onCrop,
                    onToggleSelection = onToggle,
                    onPreview = onPreview,
                )
            }
        )
    }
}
