/*
 * A composable content lambda for a ConstraintLayout, written out explicitly. It resets the layout
 * scope, places a lazy photo grid constrained by PhotoPickerFillConstraints and adds the bucket
 * chooser through Buckets. After composition it pushes the resulting constraints through
 * PhotoPickerConstraintSetUpdater. The file-level Suppress lets it use internal ConstraintLayout
 * types such as CompositionSource and RawConstraintSet. The state it shares with the layout
 * (contentTracker, compositionSource, start, end and channel) comes from the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import androidx.navigation.NavHostController
import com.tortetra.photo_emo.data.MediaPhotoBucketVO
import com.tortetra.photo_emo.vm.PhotoPickerViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Content of the ConstraintLayout that holds the photo grid and the bucket chooser.
 */
internal class PhotoGridConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
    private val config: PhotoPickerConfig,
    private val gridState: LazyGridState,
    private val currentBucket: MediaPhotoBucketVO,
    private val viewModel: PhotoPickerViewModel,
    private val pickedItems: State<List<Long>>,
    private val navController: NavHostController,
    private val data: List<MediaPhotoBucketVO>,
    private val currentBucketId: MutableState<String>,
    private val isFocusBucketFlow: MutableStateFlow<Boolean>,
    private val isFocusBucketChooser: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Assigning the tracker is a state write on every invocation, so anything reading
        // contentTracker is invalidated whenever this content recomposes.
        contentTracker.value = Unit
        // Only the first composition moves the source from Unknown to Content; any other value is
        // left unchanged.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // The scope is reset before createRefs so each recomposition creates its references from a
        // fresh scope in the same order.
        scope.reset()
        val references = scope.createRefs()
        val reference = references.component1()
        references.component2()
        val adaptive = GridCells.Adaptive(config.cellMinSize)
        val modifier = Modifier.fillMaxSize()
        val modifier1 = with(scope) { modifier.constrainAs(reference, PhotoPickerFillConstraints) }
        val vertical = Arrangement.spacedBy(config.cellSpacing)
        val horizontal = Arrangement.spacedBy(config.cellSpacing)
        LazyVerticalGrid(
            columns = adaptive,
            modifier = modifier1,
            state = gridState,
            verticalArrangement = vertical,
            horizontalArrangement = horizontal,
            content = remember(currentBucket, viewModel, pickedItems, navController) {
                PhotoPickerGridItems(currentBucket, viewModel, navController, pickedItems)
            },
        )
        val isBucketChooserOpen = isFocusBucketChooser.value
        val bucketName = currentBucket.id
        Buckets(
            scope,
            isBucketChooserOpen,
            data,
            bucketName,
            remember(currentBucketId, isFocusBucketFlow) {
                // Remembered on the id state and focus flow so Buckets keeps the same selection
                // callback across recompositions.
                PhotoPickerBucketSelected(isFocusBucketFlow, currentBucketId)
            },
            remember(isFocusBucketFlow) { PhotoPickerDismissMenu(isFocusBucketFlow) },
        )
        // SideEffect runs after the composition is applied, so the updater sees the refs and
        // constraints recorded during this pass.
        SideEffect {
            PhotoPickerConstraintSetUpdater(scope, start, end, channel).updateConstraintSet()
        }
    }
}
