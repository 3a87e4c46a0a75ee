/*
 * Adds one lazy-list entry per preview bitmap, each showing a thumbnail with a small close icon in
 * its corner. Both icons act on the shared view model. Tapping the thumbnail selects that picture
 * and marks recognition as shown, while tapping the close icon asks the view model to drop the
 * preview.
 */
package com.drarevik.pratices.ui.photorecg

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.R
import androidx.compose.foundation.clickable

internal fun LazyListScope.photoPreviewItems(
    picsList: List<PreviewBitmapBean>,
    viewModel: PhotoRecogViewmodel,
) {
    // Entries are keyed by picId, so picIds must be unique within picsList or the lazy list will
    // fail on duplicate keys.
    itemsIndexed(
        items = picsList,
        key = { _, item -> item.picId },
    ) { index, item ->
        Box(
            modifier = Modifier
                .padding(start = 20.dp)
                .size(45.dp)
        ) {
            // The conversion wraps the bitmap again on every recomposition of this entry, since it
            // is not remembered.
            val imageBitmap = item.previewBitmap.asImageBitmap()
            Image(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .fillMaxSize()
                    .background(Color(0xFFD8D8D8))
                    .clickable {
                        // The index is the entry's position in picsList when composed, so progress
                        // points into that list's order.
                        viewModel.progress.intValue = index
                        viewModel.isRecognized.value = true
                    },
                bitmap = imageBitmap,
                contentDescription = "Photo Preview",
                contentScale = ContentScale.Fit
            )

            Image(
                painter = painterResource(R.mipmap.ic_close),
                contentDescription = "Close",
                modifier = Modifier
                    .size(14.dp)
                    .clickable {
                        // The item itself is passed, not its index, so removal does not depend on
                        // the list order at tap time.
                        viewModel.removePreview(item, false)
                    },
            )
        }
    }
}
