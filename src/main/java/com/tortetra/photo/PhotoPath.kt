/*
 * Holds a constant route string that identifies the gallery screen.
 */
package com.tortetra.photo

object PhotoPath {
    /**
     * 相册界面
     * */
    const val galleryRoute = "gallery"
}
