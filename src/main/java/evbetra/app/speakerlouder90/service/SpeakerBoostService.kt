/*
 * Runs a foreground service that applies the volume boost or equalizer from saved settings and
 * keeps them in step with the stored preferences. onCreate calls initUtils, then
 * startServiceContent, which posts the notification and applies boost or equalizer state. Bound
 * clients get a Messenger binder and send message codes that make the service reload preferences
 * and reapply them. The preference manager and settings live in the companion object, so the
 * message handler can reach them only after onCreate has set them. onDestroy reloads the settings,
 * tears down the equalizer and drops the foreground notification.
 */
package evbetra.app.speakerlouder90.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings

class SpeakerBoostService : Service() {

    /**
     * Clients send Message objects through this Messenger's binder rather than calling methods on
     * the service directly.
     */
    private val messenger = Messenger(IncomingHandler())


    /**
     * Must run before startServiceContent and before any message is handled, since both read the
     * lateinit companion fields and would throw if these were unset.
     */
    private fun initUtils(){
        log("initUtils")
        sessionManager = SharedPrefManager.getInstance(this, "app_session")
        settings = Settings.getInstance()
        // createSettings(true) comes before load, so the stored values are read into settings that
        // already exist.
        settings.createSettings(true)
        settings.load(sessionManager)
    }

    companion object {
        const val MSG_RELOAD_SETTINGS = 2
        const val MSG_RELOAD_EQ = 3
        private const val screenTag = "SpeakerBoostService"

        /**
         * These fields belong to the companion object and are shared by every service instance and
         * by the nested handler, which holds no reference to the service.
         */
        private lateinit var sessionManager: SharedPrefManager
        private lateinit var settings: Settings
        @SuppressLint("HandlerLeak")
        class IncomingHandler : Handler() {
            override fun handleMessage(m: Message) {
                Log.e("SpeakerBoostService " + this.hashCode(), "Message: " + m.what)
                // Code 2 reloads the full settings and reapplies boost; code 3 reloads only the
                // equalizer values and reapplies them; any other code goes to the base Handler.
                when (m.what) {
                    MSG_RELOAD_SETTINGS -> {
                        FirebaseUtil.checkForAppFlow(sessionManager.context, screenTag,"Message", "2")
                        settings.load(sessionManager)
                        settings.updateBoost()
                    }
                    MSG_RELOAD_EQ -> {
                        FirebaseUtil.checkForAppFlow(sessionManager.context, screenTag,"Message", "3")
                        settings.loadEq(sessionManager)
                        settings.update1Eq()
                    }
                    else -> super.handleMessage(m)
                }
            }
        }
    }

    /**
     * Writes at error level to Logcat and adds the same text, prefixed with "E/" and the tag, as a
     * Crashlytics log line.
     */
    private fun log(msg: String,t: Throwable? = null){
        Log.e(screenTag, msg,t)
        FirebaseCrashlytics.getInstance().log("E/$screenTag: $msg")
    }

    override fun onBind(intent: Intent): IBinder? {
        return messenger.getBinder()
    }

    override fun onCreate() {

        log("onCreate")
        initUtils()
        startServiceContent()
    }

    private fun setNotificationChannel(): String {
        // The channel is created only on Android O and later, but the same id is returned on every
        // version, so callers need no version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channelID = "my_channel_01"
            val channel = NotificationChannel(channelID, "Volume booster channel", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Volume booster loudness increasing"
            channel.enableLights(true)
            channel.lightColor = getColor(R.color.colorPrimary)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            nm.createNotificationChannel(channel)
            return channelID
        }
        return "my_channel_01"
    }

    private fun startServiceContent(){
        log("startServiceContent")
        val notiIntent = Intent(this, MainActivity::class.java)
        notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, notiIntent, 0)
        // A failure to post the notification is only logged, and the boost or equalizer is still
        // applied below.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                val channelID = setNotificationChannel()
                val notification = Notification.Builder(this,channelID)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
                // Both branches use notification id 8; stopForeground(true) in onDestroy removes
                // it.
                startForeground(8, notification)
            } else{
                val notification = Notification.Builder(this).setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on).setContentIntent(pendingIntent).setAutoCancel(true).build()
                startForeground(8, notification)
            }
        } catch (e: Exception){
            log("ex--",e)
        }

        // Only one path runs: active boost reapplies the boost, otherwise the equalizer state is
        // applied.
        if (settings.isBoostActive)
            settings.updateBoost()
        else
            settings.updateEqualizerState()
    }

    override fun onDestroy() {
        FirebaseUtil.checkForAppFlow(this, screenTag,"onDestroy", "1")
        // Settings are reloaded first so the equalizer is destroyed against the latest stored
        // values.
        settings.load(sessionManager)
        log("disabling equalizer")
        settings.destroyEqualizer()

        log("Destroying service")
        stopForeground(true)
        FirebaseUtil.checkForAppFlow(this, screenTag,"onDestroy", "2")
        super.onDestroy()
    }
}
