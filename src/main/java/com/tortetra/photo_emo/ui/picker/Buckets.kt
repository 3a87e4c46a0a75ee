package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.tortetra.photo_emo.data.MediaPhotoBucketVO

/**
 * The bucket chooser over the picker grid: while [isOpen], a scrim filling [scope] with the list of [buckets] (name and
 * count, the one with [currentBucketId] marked); a picked bucket goes to [onBucketSelected], a tap on the scrim to [onDismiss].
 */
@Composable
internal fun Buckets(
    scope: ConstraintLayoutScope,
    isOpen: Boolean,
    buckets: List<MediaPhotoBucketVO>,
    currentBucketId: String,
    onBucketSelected: (MediaPhotoBucketVO) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!isOpen) return
    val ref = scope.createRef()
    Column(with(scope) { Modifier.constrainAs(ref, PhotoPickerFillConstraints) }.background(Color(0x99000000)).clickable(onClick = onDismiss)) {
        buckets.forEach { bucket ->
            Row(Modifier.fillMaxWidth().background(Color(0xFF1E1E1E)).clickable { onBucketSelected(bucket) }.padding(16.dp)) {
                Text(
                    bucket.name, fontSize = 16.sp, modifier = Modifier.weight(1f),
                    color = if (bucket.id == currentBucketId) Color(0xFF9087F2) else Color.White
                )
                Text("${bucket.list.size}", color = Color(0xFF8A8A8A), fontSize = 14.sp)
            }
        }
    }
}
