/*
 * Keeps one shared set of audio effects on output mix session 0, a LoudnessEnhancer and an
 * Equalizer, together with the boost value and five band levels that drive them. createSettings
 * builds both effects and reads the band count and level range. load and loadEq pull values from
 * SharedPrefManager, and updateBoost and update1Eq push them into the effects.
 * updateEqualizerState acts only while released is false. destroyEqualizer disables and then
 * releases both effects, so createSettings must run again before the update methods change
 * anything.
 */
package evbetra.app.speakerlouder90.vol_util

import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class Settings private constructor() {

    /**
     * Set by load from boost2, or directly by SystemBoost; updateBoost scales it by 750/100 into
     * the enhancer's target gain.
     */
    @JvmField
    var boostValue: Int = 0

    private var eq: Equalizer? = null
    private var le: LoudnessEnhancer? = null
    private var shape: Boolean = true
    /**
     * Starts true, becomes false once either effect is created, and returns to true on release;
     * updateEqualizerState skips both effects while it is true.
     */
    private var released: Boolean = true

    /**
     * Five stored band levels; update1Eq applies only the indexes below bands.
     */
    var band = intArrayOf(0, 0, 0, 0, 0)

    /**
     * Stays 0 until the equalizer is set up, which turns the loops in storeDeviceEq, eqStrings and
     * update1Eq into no-ops.
     */
    private var bands: Short = 0
    /**
     * rangeLow and rangeHigh come from bandLevelRange and stay 0 if equalizer setup fails.
     */
    var rangeLow: Short = 0
    var rangeHigh: Short = 0


    companion object {
        private const val LOUDNESS_RANGE = 750
        private const val PRIORITY = 87654325
        private var instance: Settings? = null
        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        fun getInstance(): Settings {
            if (instance == null)
                instance = Settings()
            return instance!!
        }
    }

    /**
     * Copies the first five equalizer band levels into both default_eq_N and equ_N, with N
     * one-based, so the working values start equal to the device values. An index of 5 or more
     * matches no branch and is skipped, and a null eq writes 0. Example: band 2 at -300 writes
     * default_eq_3 = -300 and equ_3 = -300.
     */
    private fun storeDeviceEq(sessionManager: SharedPrefManager) {
        for (i in 0 until bands) {
            when (i) {
                0 -> {
                    sessionManager.putInt("default_eq_1", eq?.getBandLevel(0)?.toInt() ?: 0)
                    sessionManager.putInt("equ_1", eq?.getBandLevel(0)?.toInt() ?: 0)
                }
                1 -> {
                    sessionManager.putInt("default_eq_2", eq?.getBandLevel(1)?.toInt() ?: 0)
                    sessionManager.putInt("equ_2", eq?.getBandLevel(1)?.toInt() ?: 0)
                }
                2 -> {
                    sessionManager.putInt("default_eq_3", eq?.getBandLevel(2)?.toInt() ?: 0)
                    sessionManager.putInt("equ_3", eq?.getBandLevel(2)?.toInt() ?: 0)
                }
                3 -> {
                    sessionManager.putInt("default_eq_4", eq?.getBandLevel(3)?.toInt() ?: 0)
                    sessionManager.putInt("equ_4", eq?.getBandLevel(3)?.toInt() ?: 0)
                }
                4 -> {
                    sessionManager.putInt("default_eq_5", eq?.getBandLevel(4)?.toInt() ?: 0)
                    sessionManager.putInt("equ_5", eq?.getBandLevel(4)?.toInt() ?: 0)
                }
            }
        }
    }

    /**
     * Logs at error level, tagged with the class name and this instance's hash code.
     */
    private fun log(s: String, exception: Exception? = null): Int {
        return Log.e(Settings::class.java.simpleName + " " + this.hashCode(), s, exception)
    }

    fun createSettings(activeEqualizer: Boolean) {

        // Builds effects only when neither exists, so if one effect was created and the other
        // failed, later calls add nothing.
        if (activeEqualizer && (le == null && eq == null)) {
            try {
                log("Trying LoudnessEnhancer")
                // Session 0 attaches the enhancer to the global output mix.
                le = LoudnessEnhancer(0)
                if (le != null && le?.enabled != true)
                    le?.enabled = true

                released = false

                log("LE set")

            } catch (e: Exception) {
                log("LoudnessEnhancer Exception ${e.toString()}")
                // With le left null, updateBoost does nothing, but the equalizer setup below still
                // runs.
                le = null
            }

            try {

                eq = Equalizer(PRIORITY, 0)
                if (eq != null && eq?.enabled != true)
                    eq?.enabled = true

                // A failure in any eq!! read lands in the catch, which resets eq to null.
                bands = eq!!.numberOfBands

                log("Set up equalizer, have " + bands + " bands")

                rangeLow = eq!!.bandLevelRange[0]
                rangeHigh = eq!!.bandLevelRange[1]
                log("range " + rangeLow + " " + rangeHigh)

                released = false

            } catch (e: Exception) {
                log("Eq Exception ", e)
                eq = null
            }

        }

    }

    fun destroyEqualizer() {
        // Disabling must come first, because updateEqualizerState needs released to be false, and
        // the release steps below set it to true.
        updateEqualizerState(false)

        if (le != null) {
            log("Destroying le")
            le?.release()
            released = true
            le = null
        }
        if (eq != null) {
            log("Destroying equalizer")
            eq?.release()
            released = true
            eq = null
        }

    }

    val isEqActive: Boolean
        get() = eq != null

    val eqStrings: ArrayList<String>
        get() {
            val arrayList: ArrayList<String> = ArrayList<String>()
            try {
                if (eq != null) {
                    for (i in 0 until bands) {
                        // Center frequencies are reported in milliHertz
                        var freq: Float = 1.0f * eq!!.getCenterFreq(i.toShort()) / 1000
                        // Example: 60000 mHz gives 60.0, which has two digits, so "60Hz"; 3600000
                        // mHz gives 3600, which has four digits, so 3.6 and "3.6KHz"; 14000000
                        // gives "14KHz". If an exception occurs, the labels built so far are still
                        // returned.
                        if (freq.toInt().toString().length > 3) {
                            freq /= 1000
                            if (freq % 1 == 0f)
                                arrayList.add(freq.toInt().toString() + "KHz")
                            else
                                arrayList.add(freq.toString() + "KHz")
                        } else
                            arrayList.add(freq.toInt().toString() + "Hz")
                    }
                }
            } catch (e: RuntimeException) {
                log("setEqualizer Exception", e)
            }
            return arrayList
        }

    val isBoostActive: Boolean
        get() = boostValue > 0

    fun load(pref: SharedPrefManager) {
        // The boost from boost2 applies only while booster_state is true; otherwise boostValue
        // becomes 0.
        boostValue = if (pref.getBoolean("booster_state")) pref.getInt("boost2") else 0
        shape = pref.getBoolean("shape", true)
        log("BoostValue -> $boostValue Shape $shape")
    }

    fun loadEq(sessionManager: SharedPrefManager) {
        // The device levels are captured once, while no default is stored yet.
        if (!sessionManager.contain("default_eq_1"))
            storeDeviceEq(sessionManager)
        // All five entries are read whatever the device band count is; update1Eq ignores the extra
        // ones.
        band[0] = sessionManager.getInt("equ_1")
        band[1] = sessionManager.getInt("equ_2")
        band[2] = sessionManager.getInt("equ_3")
        band[3] = sessionManager.getInt("equ_4")
        band[4] = sessionManager.getInt("equ_5")
    }

    /**
     * Re-enables both effects, then applies each stored level whose index is below bands. An
     * UnsupportedOperationException disables only the equalizer.
     */
    fun update1Eq() {
        try {
            if (eq != null && (eq?.enabled != true))
                eq?.enabled = true

            if ((le != null) && (le?.enabled != true))
                le?.enabled = true

            for (value in band.withIndex()) {
                if (value.index < bands) {
                    if (eq != null && eq?.enabled == true)
                        eq?.setBandLevel(value.index.toShort(), value.value.toShort())
                }
            }
        } catch (e: UnsupportedOperationException) {
            log("setEqualizer Exception", e)
            eq?.enabled = false
        }

    }

    fun updateBoost(disableLe: Boolean = false) {
        if (le != null) {
            // Example: boostValue 100 gives 100 * 750 / 100 = 750.
            val targetGain: Int =
                (boostValue * LOUDNESS_RANGE) / 100
            log("setting loudness boost to Boost value $boostValue $targetGain in state ${le?.enabled} ${le?.hasControl()}")
            try {
                // With disableLe the enabled state follows the gain. Otherwise a disabled enhancer
                // is switched on only for a positive gain, and an enabled one is never switched
                // off.
                if (disableLe)
                    le?.enabled = targetGain > 0
                else{
                    if (le?.enabled != true)
                        le?.enabled = targetGain > 0
                }

                if (eq != null && !eq?.enabled!!)
                    eq?.enabled=true
                le?.setTargetGain(targetGain)
            } catch (e: Exception) {
                log("setEqualizer Exception", e)
            }
        }
    }


    /**
     * Has no effect while released is true, that is, before any effect is created or after
     * destroyEqualizer.
     */
    fun updateEqualizerState(isEnabled: Boolean = false) {
        if (le != null && !released) {
            log("loudnessEnhancer state -> $isEnabled")
            le?.setEnabled(isEnabled)
        }
        if (eq != null && !released) {
            log("equalizer state -> $isEnabled")
            eq?.setEnabled(isEnabled)
        }
    }

}
