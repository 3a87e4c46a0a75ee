/*
 * The two placements, Bottom and Center, that CoilVideoProvider passes to CoilVideoPhoto.
 */
package com.tortetra.photo_emo.video

interface VideoMutedAlignment {
    object Bottom : VideoMutedAlignment

    object Center : VideoMutedAlignment
}
