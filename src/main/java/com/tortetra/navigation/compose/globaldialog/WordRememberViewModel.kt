/*
 * Plays one audio clip from a URL and exposes whether it is playing as Compose state. load swaps
 * in a fresh MediaPlayer and starts async preparation; the prepared callback starts playback.
 */
package com.tortetra.navigation.compose.globaldialog

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.util.Logger

class WordRememberViewModel : ViewModel() {

    var player: MediaPlayer? = null

    var url: String? = null
    /**
     * Becomes true only once preparation finishes and playback starts. It is reset by release and
     * on completion.
     */
    val playing: MutableState<Boolean> = mutableStateOf(false)

    fun release() {
        try {
            playing.value = false
            player?.release()
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
    }

    /**
     * The old player is released before a new one is made. prepare then runs on the new player.
     */
    fun load(url: String?) {
        this.url = url
        release()
        player = MediaPlayer().apply {
            setOnPreparedListener(::onPrepared)
            setOnCompletionListener(::onCompletion)
        }
        prepare()
    }

    /**
     * Does nothing for a blank url or before load has created a player.
     */
    fun prepare() {
        if (url.isNullOrBlankText()) {
            return
        }
        try {
            player?.let {
                it.reset()
                it.setDataSource(url)
                it.prepareAsync()
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
            return
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        // Starts the player that reported it is prepared.
        player.start()
        playing.value = true
    }

    private fun onCompletion(player: MediaPlayer?) {
        playing.value = false
    }
}
