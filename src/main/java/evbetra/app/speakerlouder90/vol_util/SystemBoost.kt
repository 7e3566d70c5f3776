/*
 * Turns boost slider progress into Settings.boostValue and stores the matching values in
 * SharedPrefManager. changeBoost and updateSystemBoost both set boostValue, store it under boost2,
 * save the slider values, and then call settings.load. That call re-reads boost2 and zeroes the
 * boost unless booster_state is true. The getters read the saved slider values back.
 */
package evbetra.app.speakerlouder90.vol_util

import android.util.Log
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class SystemBoost private constructor(
    private val settings: Settings,
    private val sessionManager: SharedPrefManager,
) {

    companion object {
        const val NOMINAL_RANGE_HIGH = 1500
        private var instance: SystemBoost? = null
        fun getInstance(settings: Settings, sessionManager: SharedPrefManager): SystemBoost {
            if (instance == null) instance = SystemBoost(settings, sessionManager)
            return instance!!
        }
    }

    private fun fromSlider(value: Int): Int {
        // Maps a 0..50 slider onto 0..1500, for example 25 gives 750.
        return (value * NOMINAL_RANGE_HIGH) / 50
    }

    private fun log(s: String, e: Exception? = null): Int {
        return Log.e(SystemBoost::class.java.simpleName, s, e)
    }

    fun changeBoost(progress: Int): Int {
        log("UpdateSystemBoost progress = $progress")

        // maximumBoost2 must hold a decimal string. A non-numeric value throws.
        val savedValue = sessionManager.getString("maximumBoost2").toInt()

        // Example: progress 80 with a maximum of 60 gives 60, a boostValue of 900 and a stored
        // boostVAlue of 30.
        val clampedValue = if (progress > savedValue) savedValue else progress
        settings.boostValue = (clampedValue * NOMINAL_RANGE_HIGH) / 100

        sessionManager.putInt("boost2", settings.boostValue)
        sessionManager.putInt("boostVAlue2", clampedValue)
        sessionManager.putInt("boostVAlue", clampedValue / 2)
        // Runs last, so booster_state decides whether the stored boost takes effect.
        settings.load(sessionManager)
        return clampedValue
    }

    fun getCurrentBoostPercentage(): Int {
        return sessionManager.getInt("boostVAlue2")
    }

    /**
     * Clears only the stored slider values; boost2 and settings.boostValue are left as they are.
     */
    fun offBoost() {
        sessionManager.putInt("boostVAlue2", 0)
        sessionManager.putInt("boostVAlue", 0)
    }

    fun onBoost() {
        sessionManager.putBoolean("booster_state", true)
    }

    fun updateSystemBoost(progress: Int) {
        log("UpdateSystemBoost $progress")
        settings.boostValue = fromSlider(progress)
        sessionManager.putInt("boost2", settings.boostValue)
        sessionManager.putInt("boostVAlue", progress)
        settings.load(sessionManager)
    }

    fun updateUI(): Int {
        val value = sessionManager.getInt("boostVAlue")
        log("Boost Value " + value)
        return value
    }

}
