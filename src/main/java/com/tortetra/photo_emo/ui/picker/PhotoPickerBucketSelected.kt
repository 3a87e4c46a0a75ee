/*
 * Bucket-choice callback: when invoked with a bucket, it writes that bucket's id into the shared
 * name state and then hides the menu.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.MutableState

import com.tortetra.photo_emo.data.MediaPhotoBucketVO

import kotlinx.coroutines.flow.MutableStateFlow

/** 选择媒体库：改名称 + 收菜单 */
internal class PhotoPickerBucketSelected(
    private val menuVisible: MutableStateFlow<Boolean>,
    private val bucketName: MutableState<String>,
) : (MediaPhotoBucketVO) -> Unit {
    override fun invoke(bucket: MediaPhotoBucketVO) {
        bucketName.value = bucket.id
        // The menu is closed after every selection.
        menuVisible.value = false
    }
}
