/*
 * Pairs a one-stream SoundPool with the device vibrator to give sound-plus-haptic feedback. Each
 * resource must first go through loadSound, which records the pool id under its resource id.
 * playSound looks up that id and does nothing for a resource that was never loaded. Both playing
 * and vibrating cancel any running vibration before starting a new one. release frees the pool and
 * stops vibration, after which the pool can no longer play.
 */
package com.tortetra.base.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * 声音和震动播放器
 * 用于播放音效和触发震动反馈
 */
class SoundPlayer(context: Context) {
    private val soundPool: SoundPool
    /**
     * Maps a resource id to the sound id returned by SoundPool.load. Loading the same resource
     * again replaces the stored id.
     */
    private val loadedSounds: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Nullable because the pre-S lookup can return no service. Every use goes through a safe call.
     */
    private val vibrator: Vibrator?

    init {
        // 创建音效池，适配不同 Android 版本
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // With only one stream, starting a new sound may stop the one currently playing
            // instead of mixing the two.
            SoundPool.Builder().setAudioAttributes(audioAttributes)
                .setMaxStreams(1) // 最大并行播放的音频数量
                .build()
        } else {
            @Suppress("DEPRECATION")
            SoundPool(
                1,
                AudioManager.STREAM_MUSIC,
                0
            )
        }

        // 初始化 Vibrator，适配不同 Android 版本
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        }
    }

    /**
     * 加载音频资源
     */
    fun loadSound(context: Context, resId: Int): Int {
        // SoundPool.load works asynchronously, so calling playSound immediately afterwards may
        // produce no sound until loading finishes.
        val soundId = soundPool.load(context, resId, 1)
        loadedSounds[resId] = soundId
        return soundId
    }

    /**
     * 播放音效和震动
     * @param resId 音频资源 ID
     * @param vibrateDuration 震动持续时间（毫秒），默认为 300ms，如果为 0 则不震动
     * @param amplitude 震动强度（1-255），默认为 100，仅在 API 26+ 时有效
     */
    fun playSound(resId: Int, vibrateDuration: Int = 300, amplitude: Int = 100) {
        // The play call uses full left and right volume, priority 1, no loop and normal playback
        // rate.
        loadedSounds[resId]?.let {
            // 播放音效
            soundPool.play(it, 1f, 1f, 1, 0, 1f)
            // 触发震动
            if (vibrator?.hasVibrator() == true && vibrateDuration > 0) {
                vibrator?.cancel() // 取消之前的震动
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // createOneShot needs a positive duration, which the guard above ensures, and
                    // an amplitude from 1 to 255. A value outside that range makes it throw.
                    val vibrationEffect = VibrationEffect.createOneShot(vibrateDuration.toLong(), amplitude)
                    vibrator?.vibrate(vibrationEffect)
                } else {
                    // Versions before O have no amplitude control, so only the duration is used.
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(vibrateDuration.toLong())
                }
            }
        }
    }

    /**
     * 单独触发震动
     * @param vibrateDuration 震动持续时间（毫秒），默认为 300ms，如果为 0 则不震动
     * @param amplitude 震动强度（1-255），默认为 30，仅在 API 26+ 时有效
     */
    fun vibrate(vibrateDuration: Int = 300, amplitude: Int = 30) {
        // Same vibration logic as in playSound, but with a default amplitude of 30 instead of 100.
        if (vibrator?.hasVibrator() == true && vibrateDuration > 0) {
            vibrator?.cancel() // 取消之前的震动
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrationEffect = VibrationEffect.createOneShot(vibrateDuration.toLong(), amplitude)
                vibrator?.vibrate(vibrationEffect)
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(vibrateDuration.toLong())
            }
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        soundPool.release()
        vibrator?.cancel()
    }
}
