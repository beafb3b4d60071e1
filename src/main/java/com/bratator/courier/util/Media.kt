/*
 * Plays one short sound at a time and speaks text. play releases any existing MediaPlayer before
 * creating and starting a new one from a raw resource. isPlaying asks that shared player and
 * answers false when there is none, and speak hands non-empty text to the shared Bstts instance.
 */
package com.bratator.courier.util

import android.content.Context
import android.media.MediaPlayer

import com.ixvoro.lib.Bstts
import com.bratator.courier.R

/**
 * 播放音频文件
 */
@Suppress("UNUSED")
object Media {

    private var player: MediaPlayer? = null


    //播放提示音
    fun beep(context: Context) {
        play(context, R.raw.beep)
    }

    private fun play(context: Context, resId: Int) {
        try {
            // Releasing first makes a new beep cut off the previous one instead of overlapping it.
            player?.let {
                it.stop()
                it.release()
                player = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            player = MediaPlayer.create(context, resId)
            player?.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isPlaying(): Boolean {
        try {
            player?.let {
                return it.isPlaying
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun speak(text: String) {
        if (text.isNotEmpty()) Bstts.getInstance().speak(text)
    }
}
