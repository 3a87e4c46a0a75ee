package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.photo_emo.data.MediaModel
import com.tortetra.photo_emo.data.MediaPhotoVO

/**
 * One cell of the picker grid: the photo's thumbnail. With [selectionHint] (several may be picked) a badge shows the
 * photo's place in [selected] and a tap on it toggles the pick, while a tap on the photo previews it; otherwise a tap
 * on the photo crops it. An [unselectable] photo is dimmed and can only be previewed.
 */
@Composable
internal fun PhotoPickerPhotoPickerItem(
    photo: MediaPhotoVO,
    unselectable: Boolean,
    selectionHint: Boolean,
    selected: List<Long>,
    onCrop: (MediaModel) -> Unit,
    onToggleSelection: (Boolean, MediaPhotoVO) -> Unit,
    onPreview: (MediaModel) -> Unit,
) {
    val index = selected.indexOf(photo.model.id)
    Box(Modifier.aspectRatio(1f).clickable { if (selectionHint || unselectable) onPreview(photo.model) else onCrop(photo.model) }) {
        photo.photoProvider.createThumbPhoto(true)?.Compose(ContentScale.Crop, true, null, null)
        if (unselectable) Box(Modifier.matchParentSize().background(Color(0x99000000)))
        if (selectionHint) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                    .background(if (index >= 0) Color(0xFF9087F2) else Color(0x66000000), CircleShape)
                    .border(1.dp, Color.White, CircleShape)
                    .clickable(enabled = !unselectable) { onToggleSelection(index < 0, photo) },
                contentAlignment = Alignment.Center
            ) {
                if (index >= 0) Text("${index + 1}", color = Color.White, fontSize = 12.sp)
            }
        }
    }
}
