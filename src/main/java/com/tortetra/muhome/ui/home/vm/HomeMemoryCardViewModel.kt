package com.tortetra.muhome.ui.home.vm

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import com.tortetra.common.util.Logger

/**
 * Plays the pronunciation of the memory cards on the home page, one sound at a time.
 */
class HomeMemoryCardViewModel : ViewModel() {
    private var player: MediaPlayer? = null

    /** Stops what is playing and plays the sound at [url]; a blank url plays nothing. */
    fun playSpeech(url: String) {
        release()
        if (url.isBlank()) return
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(url)
                setOnPreparedListener { it.start() }
                setOnCompletionListener { release() }
                prepareAsync()
            }
        } catch (e: Exception) {
            Logger.error("HomeMemoryCard", "playSpeech failed: ${e.message}")
            release()
        }
    }

    private fun release() {
        player?.release()
        player = null
    }

    override fun onCleared() {
        release()
    }
}
