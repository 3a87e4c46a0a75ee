/*
 * Declares an internal composable gallery page whose body draws nothing.
 */
package com.tortetra.photo.page

import androidx.compose.runtime.Composable

@Composable
internal fun PhotoGalleryPage() {
}
