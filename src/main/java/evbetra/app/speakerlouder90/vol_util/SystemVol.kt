/*
 * Sets STREAM_MUSIC volume and mute through AudioManager and records the slider position in
 * SharedPrefManager under vol_level. changeVolume takes a 0..100 value and stores half of it,
 * while updateSystemVol takes and stores a 0..50 value. updateUI returns the live system volume on
 * the 0..50 scale once, while CommonFunc.appStartVolLevel is set, and clears that flag. After that
 * it returns the stored level.
 */
package evbetra.app.speakerlouder90.vol_util

import android.media.AudioManager
import android.util.Log
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class SystemVol private constructor(
    val am: AudioManager,
    private val sessionManager: SharedPrefManager
) {

    companion object {
        private var instance: SystemVol? = null
        fun getInstance(
            am: AudioManager,
            sessionManager: SharedPrefManager
        ): SystemVol {
            if (instance == null) instance = SystemVol(am, sessionManager)
            return instance!!
        }
    }

    // Maps a slider value (0..50) onto the stream's volume steps, never rounding a positive value down to 0
    private fun fromSlider(value: Int, max: Int): Int {
        if (value <= 0)
            return 0
        // Example: with max 15, a value of 3 gives 45 / 50 = 0, which is raised to 1; a value of
        // 50 gives 15.
        var v = (max * value) / 50
        if (v == 0)
            v = 1

        return v
    }

    private fun getSystemMaxVol(): Int {
        return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    private fun getSystemVol(): Int {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    private fun log(s: String, e: Exception? = null): Int {
        return Log.e(SystemVol::class.java.simpleName, s, e)
    }

    fun changeVolume(vol: Int) {
        sessionManager.putInt("vol_level", vol / 2)
        // Example: with max 15, vol 50 sets step 7 and stores 25, because integer division
        // truncates.
        var v = if (vol <= 0) 0 else (getSystemMaxVol() * vol) / 100
        am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
    }

    fun getCurrentVolumePercentage(): Int {
        // Example: step 7 of 15 gives 700 / 15 = 46.
        return (getSystemVol() * 100 / getSystemMaxVol())
    }

    fun muteVolume() {
        am.setStreamMute(AudioManager.STREAM_MUSIC, true)
    }

    fun unMuteVolume() {
        am.setStreamMute(AudioManager.STREAM_MUSIC, false)
        // Unmuting also records volume_state as true; muteVolume leaves it unchanged.
        sessionManager.putBoolean("volume_state", true)
    }

    fun updateState(mute: Boolean = false) {
        am.setStreamMute(AudioManager.STREAM_MUSIC, mute)
    }

    fun updateSystemVol(progress: Int) {
        sessionManager.putInt("vol_level", progress)
        am.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            fromSlider(progress, getSystemMaxVol()),
            0
        )
    }

    fun updateUI(): Int {
        val value: Int

        if (CommonFunc.appStartVolLevel) {
            CommonFunc.appStartVolLevel = false

            // Example: step 7 of 15 gives 350 / 15 = 23 on the 0..50 slider scale.
            value = (50 * getSystemVol()) / getSystemMaxVol()
        } else {
            value = sessionManager.getInt("vol_level")
        }
        return value
    }
}
