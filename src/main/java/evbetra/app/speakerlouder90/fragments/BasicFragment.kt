/*
 * Drives a screen with two seek bars, one for system volume and one for boost, each mirrored by a
 * text label. On view creation it takes shared helpers from the hosting MainActivity and the
 * application object, then attaches listeners. Volume moves go straight to systemVol. Boost moves
 * go through systemBoost, the bar is snapped to the accepted value, and then either the running
 * service is told to reload settings or updateService is called. On resume, and when the fragment
 * is shown again, it re-reads current volume and boost into the bars. Once per app version code it
 * also resets the stored boost to zero.
 */
package evbetra.app.speakerlouder90.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

import androidx.fragment.app.Fragment

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.ext.bind
import evbetra.app.speakerlouder90.ext.isMyServiceRunning
import evbetra.app.speakerlouder90.ext.premiumPopup
import evbetra.app.speakerlouder90.ext.reloadSettings
import evbetra.app.speakerlouder90.ext.sendMessage
import evbetra.app.speakerlouder90.ext.updateNotification
import evbetra.app.speakerlouder90.ext.updateService
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol

class BasicFragment : Fragment() {
    var btnRemoveAds: Button? = null
    private var sbVolume: SeekBar? = null
    private var sbBoost: SeekBar? = null
    private var tvVolumeValue: TextView? = null
    private var tvBoostValue: TextView? = null
    private var sharedPrefManager: SharedPrefManager? = null
    private var systemVol: SystemVol? = null
    private var systemBoost: SystemBoost? = null
    /**
     * Assigned only in initUtils, so any use before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settings: Settings

    private fun initUtils() {
        log("initUtils")
        sharedPrefManager = ApplicationGlobal.instance?.sharedPrefManager
        systemVol = (activity as? MainActivity)?.systemVol
        systemBoost = (activity as? MainActivity)?.systemBoost
        // Unlike the two lines above, which just leave their fields null, this throws
        // NullPointerException when the host is not a MainActivity.
        settings = (activity as? MainActivity)!!.settings
    }

    private fun log(msg: String, e: Throwable? = null) {
        // Every message is logged at error level whatever its importance, and is also added to the
        // Crashlytics log when the application instance exists.
        Log.e("BasicFragment", msg, e)
        ApplicationGlobal.instance?.firebaseCrashlytics?.log("E/BasicFragment: $msg")
    }

    private fun setUpViews(view: View) {
        log("setUpViews")
        tvVolumeValue = view.findViewById(R.id.tv_volume_value)
        sbVolume = view.findViewById(R.id.sb_volume)
        tvBoostValue = view.findViewById(R.id.tv_boost_value)
        sbBoost = view.findViewById(R.id.sb_boost)
        btnRemoveAds = view.findViewById(R.id.btn_removeAds)
        // This moves the current progress by 2 once. The listeners are attached further down, so
        // neither handler sees this change.
        sbVolume?.incrementProgressBy(2)
        sbBoost?.incrementProgressBy(2)
        val btnStop = view.findViewById<Button>(R.id.btn_stop)
        btnStop.setOnClickListener {
            CommonFunc.showInterstitialButtonClick(context)
            // Turn the boost off shortly after the stop screen is opened
            val mHandler = Handler(Looper.getMainLooper())
            // Runs 500 ms later on the main thread, after StopBoostActivity has been launched
            // below. It turns the boost off, refreshes the bar and reloads settings from
            // preferences, so isBoostActive reflects the change before it is passed to
            // updateService.
            mHandler.postDelayed({
                systemBoost?.offBoost()
                updateBoost()
                settings.load(sharedPrefManager!!)
                (activity as? MainActivity)?.updateService(settings.isBoostActive)
            }, 500)
            val i = Intent(activity as Context, StopBoostActivity::class.java)
            startActivityForResult(i, 12)
        }
        if (btnRemoveAds != null) btnRemoveAds!!.setOnClickListener {
            (activity as? MainActivity)?.premiumPopup()
        }
        if (sbVolume != null) {
            sbVolume!!.setOnSeekBarChangeListener(volumeSeekBarListener)
        }
        if (sbBoost != null) {
            sbBoost!!.setOnSeekBarChangeListener(boostSeekBarListener)
        }
    }

    private val volumeSeekBarListener: OnSeekBarChangeListener = object : OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            log("volumeSeekBarListener : onProgressChanged : progress = $progress : fromUser = $fromUser")
            // fromUser is not checked here, so programmatic progress sets from updateVolume also
            // unmute and reapply the volume.
            systemVol?.unMuteVolume()
            systemVol?.changeVolume(progress)
            updateVolText(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            log("volumeSeekBarListener : onStartTrackingTouch")
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            log("volumeSeekBarListener : onStopTrackingTouch")
            CommonFunc.showInterstitialButtonClick(context)
        }
    }
    private val boostSeekBarListener: OnSeekBarChangeListener = object : OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            log("boostSeekBarListener : onProgressChanged : progress = $progress : fromUser = $fromUser")
            // Only user drags switch the boost on. Programmatic sets from updateBoost or warning
            // still reach changeBoost below but do not call onBoost.
            if (fromUser) {
                if (systemBoost != null) {
                    systemBoost?.onBoost()
                }
            }
            val value: Int? = systemBoost?.changeBoost(progress)
            updateBoostText(value)

            // Snap the seek bar to the value the boost actually accepted
            if (sbBoost != null) {
                // With no systemBoost, value is null and the bar falls back to 100. Setting
                // progress inside this callback re-enters the listener with fromUser false only
                // when the value differs, so the recursion stops once the bar matches the accepted
                // value.
                sbBoost!!.progress = value ?: 100
            }

            if (fromUser) {
                // If the service is running, a messenger is bound when missing, then the service
                // reloads settings and the notification is refreshed. Otherwise updateService
                // receives the current isBoostActive flag.
                if ((activity as? MainActivity)?.isMyServiceRunning() == true) {
                    if ((activity as? MainActivity)?.messenger == null) {
                        (activity as? MainActivity)?.bind()
                    }
                    (activity as? MainActivity)?.sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
                    (activity as? MainActivity)?.updateNotification()
                } else {
                    (activity as? MainActivity)?.updateService(settings.isBoostActive)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            log("boostSeekBarListener : onStartTrackingTouch")
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            log("boostSeekBarListener : onStopTrackingTouch")

            // context is null once the fragment is detached, and the check keeps the !! from
            // throwing.
            if (context != null) {
                CommonFunc.showInterstitialButtonClick(context!!)
            }
        }
    }

    /**
     * Falls back to 0 without systemBoost. Setting the bar fires boostSeekBarListener with
     * fromUser false, so the value goes through changeBoost again and the service is not notified.
     */
    fun updateBoost() {
        log("updateBoost")
        var value = 0
        if (systemBoost != null) {
            value = systemBoost?.getCurrentBoostPercentage() ?: 0
        }
        if (sbBoost != null) {
            sbBoost!!.progress = value
        }
        updateBoostText(value)
    }

    private fun updateBoostText(value: Int?) {
        log("updateBoostText : value = $value")
        if (tvBoostValue != null) {
            tvBoostValue!!.text = value.toString()
        }
    }

    private fun updateVolText(value: Int) {
        log("updateVolText : value = $value")
        if (tvVolumeValue != null) {
            tvVolumeValue!!.text = value.toString()
        }
    }

    // Resets the boost once for every version that has not been warned about yet
    private fun versionUpdate() {
        // With the default of 0, a fresh install with no stored key is warned unless versionCode
        // is also 0.
        val lastVersion = sharedPrefManager?.getInt("warnedLastVersion", 0)
        // If both sharedPrefManager and a MainActivity host are missing, both sides are null and
        // no warning runs.
        if ((lastVersion != (activity as? MainActivity)?.versionCode)) warning()
    }

    private fun warning() {
        // Stores 0 under boost2 and moves the bar to 0, which through the listener calls
        // changeBoost(0) without onBoost. It then reloads settings and records the version so the
        // reset happens once per version.
        settings.boostValue = 0
        if (sharedPrefManager != null) sharedPrefManager!!.putInt("boost2", settings.boostValue)
        if (sbBoost != null) sbBoost!!.progress = 0
        (activity as? MainActivity)!!.reloadSettings()
        if (sharedPrefManager != null) sharedPrefManager!!.putInt(
            "warnedLastVersion",
            (activity as? MainActivity)!!.versionCode
        )
        log("Warning")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        log("onCreateView")
        val view = inflater.inflate(R.layout.fragment_boost, container, false)
        // Must come before setUpViews, because the stop button and the listeners use settings and
        // the helpers set here.
        initUtils()
        setUpViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When the fragment is shown or hidden by a transaction, onResume does not run again, so both
     * bars are refreshed here when it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        log("onHiddenChanged : hidden = $hidden")
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateVolume()
            updateBoost()
        }
    }

    override fun onResume() {
        log("onResume")
        super.onResume()
        // Runs first so that a reset boost is already applied before updateBoost reads it.
        // settings.load at the end then picks up the stored values.
        versionUpdate()
        updateVolume()
        updateBoost()
        settings.load(sharedPrefManager!!)
    }

    fun updateVolume() {
        log("updateVolume")
        // The value falls back to 0 without systemVol. Setting the bar triggers
        // volumeSeekBarListener, which unmutes and reapplies the same level.
        val s = systemVol?.getCurrentVolumePercentage() ?: 0
        if (sbVolume != null) {
            sbVolume!!.progress = s
        }
        updateVolText(s)
    }
}
