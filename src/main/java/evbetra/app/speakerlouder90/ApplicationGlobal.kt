/*
 * Sets up process-wide services when the app process starts: Firebase, a custom crash screen,
 * OneSignal push and remote config. onCreate initialises Firebase before anything logs, stores
 * itself in the companion's instance, then builds preferences and the ad managers before remote
 * config is fetched. The fetch runs asynchronously, and its result is written into
 * FirebaseConstants and preferences only when it completes.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import android.util.Log

import cat.ereza.customactivityoncrash.config.CaocConfig

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.onesignal.OneSignal

import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.AppConstants
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class ApplicationGlobal : Application() {
	var sharedPrefManager: SharedPrefManager? = null

	var adMobManager: AdMobManager? = null

	var vungleAdManager: VungleAdManager? = null

	var firebaseAnalytics: FirebaseAnalytics? = null
	var firebaseCrashlytics: FirebaseCrashlytics? = null

	override fun onCreate() {
		// Runs before the first log call, because log asks FirebaseCrashlytics for its instance,
		// which needs the default Firebase app.
		FirebaseApp.initializeApp(this)

		log("onCreate")
		super.onCreate()
		instance = this

		// Must precede getFirebaseRemoteConfig, so sharedPrefManager is set when the fetch
		// listener stores the apps list; if it were still null, the ?. call would skip the write.
		initUtils()
		initCustomCrash()
		setUpOnesignal()
		getFirebaseRemoteConfig()

	}

	private fun getFirebaseRemoteConfig() {
		log("getFirebaseRemoteConfig")
		val remoteConfig = FirebaseRemoteConfig.getInstance()

		// The fetch interval is 3600 seconds, or one hour, so fetches within an hour of a
		// successful one reuse cached values.
		val configSettings = FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3600)
			.build()
		remoteConfig.setConfigSettingsAsync(configSettings)
		remoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults)

		// The listener fires on failure too; the getters then return previously activated values
		// or the XML defaults.
		remoteConfig.fetchAndActivate()
			.addOnCompleteListener { task ->
				log("getFirebaseRemoteConfig : addOnCompleteListener : isSuccessful = ${task.isSuccessful} : remoteConfig.all = ${remoteConfig.all}")
				FirebaseConstants.BUTTON_CLICK_COUNT = remoteConfig.getLong("ad_button_click")
				FirebaseConstants.SCREEN_OPEN_COUNT = remoteConfig.getLong("ad_screen_open")
				FirebaseConstants.FLOATING_WIDGET_APPS = remoteConfig.getString("floating_widget_apps")

				sharedPrefManager?.putString(
					"remote_config_apps_list",
					FirebaseConstants.FLOATING_WIDGET_APPS
				)

				log("FirebaseRemoteConfig : new values : ad_button_click = ${FirebaseConstants.BUTTON_CLICK_COUNT} : ad_screen_open = ${FirebaseConstants.SCREEN_OPEN_COUNT} : floating_widget_apps = ${FirebaseConstants.FLOATING_WIDGET_APPS}")
			}
	}

	private fun initCustomCrash() {
		log("initCustomCrash")
		CaocConfig.Builder.create()
			.backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
			.showErrorDetails(isTestBuild)
			.trackActivities(true)
			.apply()
	}

	private fun initUtils() {
		log("initUtils")
		firebaseCrashlytics = FirebaseCrashlytics.getInstance()
		firebaseAnalytics = FirebaseAnalytics.getInstance(this)
		sharedPrefManager = SharedPrefManager.getInstance(this)
		// Defaults that SettingActivity, SystemBoost, the dials and the notification code read as
		// numbers, wherever the process starts (the main screen or the floating widget)
		if (sharedPrefManager?.contain("maximumBoost2") == false) sharedPrefManager?.putString("maximumBoost2", "60")
		if (sharedPrefManager?.contain("notification") == false) sharedPrefManager?.putString("notification", "0")
		adMobManager = AdMobManager(this)
		vungleAdManager = VungleAdManager(this)
	}

	// Logs to logcat and to the Crashlytics log
	private fun log(msg: String, e: Throwable? = null) {
		Log.e("ApplicationGlobal", msg, e)
		FirebaseCrashlytics.getInstance().log("E/ApplicationGlobal: " + msg)
	}

	private fun setUpOnesignal() {
		log("initOnesignal")
		// The first level is verbose logcat output and the second turns off on-screen alerts.
		OneSignal.setLogLevel(
			OneSignal.LOG_LEVEL.VERBOSE,
			OneSignal.LOG_LEVEL.NONE
		)
		OneSignal.initWithContext(this)
		OneSignal.setAppId(AppConstants.ONESIGNAL_APP_ID)
	}

	companion object {
		/**
		 * Stays null until onCreate assigns it.
		 */
		var instance: ApplicationGlobal? = null
		/**
		 * Any build type other than "release", such as "debug", counts as a test build.
		 */
		val isTestBuild: Boolean = (BuildConfig.BUILD_TYPE != "release")
	}
}
