/*
 * Shows a video as a Photo by filling the available box with a player and overlaying a play icon
 * and a mute toggle. The height of the box is read once and used to place the mute icon in the
 * middle or at the bottom. One remembered player instance drives playback, the play-icon flag, the
 * volume toggle and the final release. Success is reported once the player stops loading.
 */
package com.tortetra.photo_emo.video

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import cn.qhplus.emo.ui.core.modifier.throttleClick
import com.tortetra.photo_emo.R
import com.tortetra.photo_emo.data.Photo
import com.tortetra.photo_emo.data.PhotoResult

/**
 * Video photo implementation for Coil
 *
 * @param uri The URI of the video
 * @param duration The duration of the video
 * @param mutedAlignment The alignment of the mute button
 */
class CoilVideoPhoto(
    val uri: Uri,
    val duration: Long,
    private val mutedAlignment: VideoMutedAlignment,
) : Photo {

    /**
     * Draws the player full size, reports success once loading ends, toggles playback on tap,
     * shows the play icon while the flag is set, and toggles mute with a second tap target.
     */
    @Composable
    override fun Compose(
        contentScale: ContentScale,
        autoPlay: Boolean,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The height of the whole box in pixels, captured here so the mute icon's custom
            // layout can position against it rather than against its own constraints.
            val rootHeight = constraints.maxHeight
            val constraintModifier =
                Modifier.fillMaxWidth()
            ConstraintLayout(
                modifier = constraintModifier,
            ) {
                // The loading callback reports success each time loading turns false, passing the
                // video URI as the model and no drawable.
                val player = rememberMediaPlayer(
                    videoUri = this@CoilVideoPhoto.uri,
                    onLoadingChanged = { loading ->
                        val ready = !loading
                        if (ready) {
                            onSuccess?.invoke(
                                PhotoResult(
                                    model = this@CoilVideoPhoto.uri,
                                    drawable = null,
                                )
                            )
                        }
                    },
                )
                val (video, playIcon, mutedIcon) = createRefs()
                // The flag starts as the negation of the player's current playing status, so it is
                // true when the player is not yet playing and the play icon is shown.
                val isPlaying = remember { mutableStateOf(!player.isPlaying) }
                val videoModifier = Modifier.fillMaxSize().constrainAs(video) {
                    centerTo(parent)
                }
                VideoPlayer(
                    modifier = videoModifier.throttleClick {
                        if (player.isPlaying) {
                            player.pause()
                            isPlaying.setPlayingState(true)
                        } else {
                            player.play()
                            isPlaying.setPlayingState(false)
                        }
                    },
                    player = player,
                )
                // Keyed on the player, so when this leaves composition or the player changes, a
                // playing player is stopped first and then released.
                DisposableEffect(player) {
                    onDispose {
                        if (player.isPlaying) {
                            player.stop()
                        }
                        player.release()
                    }
                }
                // The play icon is centred on all four parent edges and is drawn only while the
                // flag is true.
                if (isPlaying.isPlayingState()) {
                    Image(
                        painter = painterResource(R.mipmap.video_play),
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .constrainAs(playIcon) {
                                top.linkTo(parent.top)
                                bottom.linkTo(parent.bottom)
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                            },
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Fit
                    )
                }
                run {
                    // Muted state starts from whether the player's volume is already zero.
                    val isMuted = remember { mutableStateOf(player.volume == 0f) }
                    Image(
                        painter = painterResource(
                            if (isMuted.isMutedState()) R.mipmap.video_muted else R.mipmap.video_unmuted
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .size(32.dp)
                            .layout { measurable, constraints ->
                                val placeable = measurable.measure(constraints)
                                // The icon's right edge is placed at the maximum width, so x minus
                                // the icon width puts it flush right.
                                val x = constraints.maxWidth
                                // Vertical position derived from the height of the whole box
                                val y = if (mutedAlignment == VideoMutedAlignment.Center) {
                                    // For example, with rootHeight 2000 px, a density of 2 and a
                                    // 64 px icon, y is 1000 + 248 - 64 = 1184.
                                    rootHeight / 2 + 124.dp.roundToPx() - placeable.height
                                } else {
                                    // Bottom placement keeps a 12 dp gap, for example 2000 - 64 -
                                    // 24 = 1912 px at a density of 2.
                                    rootHeight - placeable.height - 12.dp.roundToPx()
                                }
                                layout(placeable.width, placeable.height) {
                                    placeable.place(x - placeable.width, y)
                                }
                            }
                            .constrainAs(mutedIcon) {
                                end.linkTo(parent.end, 12.dp)
                            }.throttleClick {
                                // Volume goes to 1 when muted and to 0 otherwise, and the flag is
                                // then flipped to match.
                                if (isMuted.isMutedState()) {
                                    player.volume = 1f
                                } else {
                                    player.volume = 0f
                                }
                                // Toggle muted state
                                isMuted.setMutedState(!isMuted.isMutedState())
                            },
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }

}

/**
 * Writes the play-icon flag. True means the play icon is shown.
 */
@Stable
private fun MutableState<Boolean>.setPlayingState(isPlaying: Boolean) {
    value = isPlaying
}

/**
 * Reads the play-icon flag. Because it reads the state value, callers recompose when it changes.
 */
@Stable
private fun MutableState<Boolean>.isPlayingState(): Boolean {
    return value
}

/**
 * Writes the muted flag, which selects the muted or unmuted icon.
 */
@Stable
private fun MutableState<Boolean>.setMutedState(muted: Boolean) {
    value = muted
}

/**
 * Reads the muted flag used both for the icon choice and for the tap toggle.
 */
@Stable
private fun MutableState<Boolean>.isMutedState(): Boolean {
    return value
}
