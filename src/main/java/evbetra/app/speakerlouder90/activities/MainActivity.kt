/*
 * Hosts the app's main screen: a Basic and an Advance tab. onCreate sets up the preferences, the
 * banner ad and the volume, boost and equalizer singletons, then puts both tab fragments in one
 * container, showing one and hiding the other. Tab clicks swap which fragment is hidden and
 * recolour the two tab labels. When SpeakerBoostService is already running, the activity binds to
 * it, and onServiceConnected keeps a Messenger to it for the send extensions. Premium status hides
 * the banner and the remove-ads button, and onDestroy unbinds and drops the messenger.
 */
package evbetra.app.speakerlouder90.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardedAd

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.ext.bind
import evbetra.app.speakerlouder90.ext.isMyServiceRunning
import evbetra.app.speakerlouder90.ext.reloadSettings
import evbetra.app.speakerlouder90.ext.sendMessage
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.fragments.BasicFragment
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.IAPBaseActivity2
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence

/**
 * The activity is its own ServiceConnection, so the same object is handed to unbindService in
 * onDestroy.
 */
class MainActivity : IAPBaseActivity2(), ServiceConnection {
    /**
     * Used as the log tag, as the prefix of the Crashlytics line, and as the screen name in
     * analytics events.
     */
    val screenTag = "MainActivity"

    lateinit var sessionManager: SharedPrefManager
    lateinit var settings: Settings
    lateinit var systemVol: SystemVol
    lateinit var systemBoost: SystemBoost
    lateinit var audioService: MediaSessionManager
    lateinit var materialShowcaseSequence: MaterialShowcaseSequence

    // Set by onServiceConnected once bind() reaches the running SpeakerBoostService
    var messenger: Messenger? = null

    var adView: AdView? = null
    var rewardedAd: RewardedAd? = null

    var ivSettings: ImageView? = null
    var ivContactSupport: ImageView? = null
    private var tvBasic: TextView? = null
    private var tvAdvance: TextView? = null

    private lateinit var basicFragment: BasicFragment
    private lateinit var advanceFragment: AdvanceFragment

    /**
     * Read from the package manager on first use only, through the deprecated int versionCode.
     */
    val versionCode: Int by lazy {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionCode
    }

    /**
     * Always logs at error level. The line also goes to Crashlytics when the application instance
     * and its Crashlytics object exist.
     */
    fun log(msg: String, e: Throwable? = null) {
        Log.e(screenTag, msg, e)
        ApplicationGlobal.instance?.firebaseCrashlytics?.log("E/$screenTag: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sessionManager = SharedPrefManager.getInstance(this, "app_session")
        // Stays null when there is no application instance or ad manager; every later use of
        // adView is null-safe.
        adView = ApplicationGlobal.instance?.adMobManager?.showBannerAd(this, findViewById<FrameLayout>(R.id.fl_ad_mob_banner))

        CommonFunc.appStartVolLevel = true

        audioService = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        settings = Settings.getInstance()
        settings.createSettings(true)
        systemVol = SystemVol.getInstance(getSystemService(Context.AUDIO_SERVICE) as AudioManager, sessionManager)
        systemBoost = SystemBoost.getInstance(settings, sessionManager)
        // The service is only bound here, never started, so when it is not running, messenger
        // stays null and messages have nowhere to go.
        if (isMyServiceRunning()) bind()

        ivSettings = findViewById(R.id.iv_settings)
        ivContactSupport = findViewById(R.id.iv_contact_support)
        tvBasic = findViewById(R.id.tv_basic)
        tvAdvance = findViewById(R.id.tv_advance)
        // AdvanceFragment adds the steps and starts it
        materialShowcaseSequence = MaterialShowcaseSequence(this, "main_user_manual")

        ivSettings?.setOnClickListener {
            FirebaseUtil.checkForAppFlow(applicationContext, screenTag, "iv_settings", "")
            startActivity(Intent(this, SettingActivity::class.java))
        }
        ivContactSupport?.setOnClickListener {
            FirebaseUtil.checkForAppFlow(applicationContext, screenTag, "iv_contact_support", "")
            CommonFunc.supportDialog(this)
        }
        tvBasic?.setOnClickListener { showTab(false) }
        tvAdvance?.setOnClickListener { showTab(true) }

        // After a recreation the fragment manager has restored both fragments, shown or hidden
        basicFragment = supportFragmentManager.findFragmentByTag(TAG_BASIC) as? BasicFragment ?: BasicFragment()
        advanceFragment = supportFragmentManager.findFragmentByTag(TAG_ADVANCE) as? AdvanceFragment ?: AdvanceFragment()
        // On a recreation the restored fragments are already in the container, and adding them
        // again would place a second pair under the same tags.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_container, basicFragment, TAG_BASIC)
                .add(R.id.fl_container, advanceFragment, TAG_ADVANCE)
                .hide(advanceFragment)
                .commit()
        }
        // The commit above runs later: on a fresh start the Basic tab is the one shown
        updateTabs(savedInstanceState != null && !advanceFragment.isHidden)
    }

    private fun showTab(advance: Boolean) {
        FirebaseUtil.checkForAppFlow(applicationContext, screenTag, if (advance) "tv_advance" else "tv_basic", "")
        // Both fragments refresh themselves in onHiddenChanged when shown again
        supportFragmentManager.beginTransaction()
            .hide(if (advance) basicFragment else advanceFragment)
            .show(if (advance) advanceFragment else basicFragment)
            .commit()
        // Colours the labels at once instead of waiting for the transaction to run.
        updateTabs(advance)
    }

    /**
     * Marks exactly one label as selected; for example, advance = true gives Basic un_selected_bg
     * and Advance theme_blue.
     */
    private fun updateTabs(advance: Boolean) {
        val selected = ContextCompat.getColor(this, R.color.theme_blue)
        val unSelected = ContextCompat.getColor(this, R.color.un_selected_bg)
        tvBasic?.setBackgroundColor(if (advance) unSelected else selected)
        tvAdvance?.setBackgroundColor(if (advance) selected else unSelected)
    }

    /**
     * Only hides ad views when isPremium is true; a false value changes nothing here.
     */
    override fun updateUI(isPremium: Boolean) {
        super.updateUI(isPremium)
        if (isPremium) {
            findViewById<FrameLayout>(R.id.fl_ad_mob_banner)?.visibility = View.GONE
            basicFragment.btnRemoveAds?.visibility = View.GONE
            adView?.destroy()
        }
    }

    // Public for the premiumPopup() extension
    public override fun startInAppPurchasing(startPurchasingID: String) {
        super.startInAppPurchasing(startPurchasingID)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        log("onServiceConnected")
        // Without a binder there is nothing to send to (sendMessage then drops its message)
        messenger = if (service != null) Messenger(service) else null
        // The service starts with both effects off: hand it the stored boost and, when on, the bands
        reloadSettings()
        // The stored bands are sent only while the equalizer switch is stored as on, so a
        // switched-off equalizer stays flat in the service.
        if (sessionManager.getBoolean("eq_state")) sendMessage(SpeakerBoostService.MSG_RELOAD_EQ, 0, 0)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        log("onServiceDisconnected")
        // Later sends then find no messenger.
        messenger = null
    }

    override fun onPause() {
        log("onPause")
        // The ad is paused before the activity itself pauses, and in onResume it resumes only
        // after.
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        log("onResume")
        super.onResume()
        adView?.resume()
    }

    override fun onDestroy() {
        log("onDestroy")
        adView?.destroy()
        // bind() may have registered this connection; the service itself keeps running
        try {
            // Throws IllegalArgumentException when this connection was never bound, as happens
            // when the service was not running at creation.
            unbindService(this)
        } catch (e: IllegalArgumentException) {
            log("onDestroy : not bound")
        }
        messenger = null
        super.onDestroy()
    }

    companion object {
        /**
         * Must match the tags in the add calls, or a recreation would build fresh fragments beside
         * the restored ones.
         */
        private const val TAG_BASIC = "basic"
        private const val TAG_ADVANCE = "advance"
    }
}
