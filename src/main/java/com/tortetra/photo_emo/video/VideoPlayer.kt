/*
 * Compose helpers that build an ExoPlayer for a URI and show it in a PlayerView without playback
 * controls. rememberMediaPlayer creates and prepares the player, and it forwards loading changes
 * to a callback. VideoPlayer hosts whichever player it is given and stops and releases it when it
 * leaves composition or the player changes. It also pauses and resumes that player with the host
 * lifecycle, so the player it shows belongs to VideoPlayer from then on.
 */
package com.tortetra.photo_emo.video

import android.net.Uri
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView

@Composable
fun VideoPlayer(
    modifier: Modifier = Modifier,
    player: Player,
) {
    val context = LocalContext.current

    // The view is remembered without keys, so it is built once and later players reach it only
    // through update.
    val view = remember {
        PlayerView(context).apply {
            useController = false
            this.player = player
        }
    }

    AndroidView(
        modifier = modifier.background(Color.Black),
        factory = { view },
        update = { it.player = player },
    )

    // Keyed on player: passing a different player stops and releases the old one, so callers must
    // not use a player after swapping it out.
    DisposableEffect(player) {
        onDispose {
            if (player.isPlaying) {
                player.stop()
            }

            player.release()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // The observer is removed and added again whenever the lifecycle or the player changes, so it
    // never drives a stale player.
    DisposableEffect(lifecycle, player) {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            // Set when onPause pauses playback, which clears playWhenReady.
            private var pausedOnPause = false

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
            }

            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                if (player.isPlaying) {
                    player.stop()
                }

                player.release()
            }

            override fun onResume(owner: LifecycleOwner) {
                // Playback restarts on resume if playWhenReady is set or onPause paused it, so a
                // player built with playWhenReady false and never started stays paused.
                if (!player.isPlaying && (player.playWhenReady || pausedOnPause)) {
                    player.play()
                }
                pausedOnPause = false
            }

            override fun onPause(owner: LifecycleOwner) {
                // Only a player that is playing gets paused and flagged, so an already paused
                // player stays paused after resume.
                if (player.isPlaying) {
                    player.pause()
                    pausedOnPause = true
                }
            }
        }

        lifecycle.addObserver(lifecycleObserver)

        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
fun rememberMediaPlayer(
    videoUri: Uri,
    repeat: Boolean = true,
    mute: Boolean = false,
    playWhenReady: Boolean = false,
    source: MediaSource? = null,
    onLoadingChanged: (Boolean) -> Unit = { },
): Player {
    val context = LocalContext.current

    // Keyed only on videoUri and repeat, so later changes to mute, playWhenReady or source don't
    // rebuild the player. The previous player is not released here.
    val player = remember(videoUri, repeat) {
        val mediaItem = MediaItem
            .Builder()
            .setUri(videoUri)
            .setMediaId(videoUri.encodedPath ?: videoUri.hashCode().toString())
            .build()

        ExoPlayer.Builder(context).build().apply {
            if (repeat) {
                repeatMode = Player.REPEAT_MODE_ALL
            }

            if (mute) {
                volume = 0f
            }

            this.playWhenReady = playWhenReady
            // A supplied source replaces the one built from mediaItem, so videoUri then only
            // decides when the player is rebuilt.
            setMediaSource(source ?: DefaultMediaSourceFactory(context).createMediaSource(mediaItem))
            // Loading starts at once, but playback begins only if playWhenReady is true.
            prepare()
        }
    }

    // The onLoadingChanged lambda is captured when the effect starts, so a new lambda takes effect
    // only after videoUri or player changes.
    DisposableEffect(videoUri, player) {
        val listener = object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                super.onIsLoadingChanged(isLoading)
                onLoadingChanged(isLoading)
            }
        }

        player.addListener(listener)

        onDispose {
            player.removeListener(listener)
        }
    }

    return player
}
