/*
 * Lets MainActivity start, bind, message and stop SpeakerBoostService, and keeps a status
 * notification in step with settings.isBoostActive. updateService is the entry point: true
 * restarts the service and binds again, false unbinds and stops it, and both then refresh the
 * notification according to the notify option. Commands reach the service only through messenger,
 * which sendMessage uses and stopService clears. Most steps also report a flow event through
 * FirebaseUtil.
 */
package evbetra.app.speakerlouder90.ext

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import androidx.annotation.RequiresApi
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings

/**
 *
 * BoostService connection
 *
 * */

fun MainActivity.bind() {
    FirebaseUtil.checkForAppFlow(this, screenTag, "bind", "")
    // Flags 0 omits BIND_AUTO_CREATE, so this bind doesn't create the service; it connects only
    // once the service has been started. The activity itself receives the connection callbacks.
    bindService(Intent(this, SpeakerBoostService::class.java), this, 0)
}

fun MainActivity.isMyServiceRunning(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (manager != null) {
        // Matches any running service whose class name contains this text.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (service.service.className.contains("SpeakerBoostService")) {
                FirebaseUtil.checkForAppFlow(this, screenTag, "isMyServiceRunning", "true")
                return true
            }
        }
    }

    FirebaseUtil.checkForAppFlow(this, screenTag, "isMyServiceRunning", "false")
    return false
}


fun MainActivity.reloadSettings() {
    sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
}

fun MainActivity.restartService() {
    // unbind
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        FirebaseUtil.checkForAppFlow(this, screenTag, "restartService", "stopService")
        stopService()
    }

    log("starting service")

    try {
        val i = Intent(this, SpeakerBoostService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FirebaseUtil.checkForAppFlow(this, screenTag, "restartService", "startForegroundService")
            startForegroundService(i)

        } else {
            FirebaseUtil.checkForAppFlow(this, screenTag, "restartService", "startService")
            startService(i)

        }
    } catch (e: Exception) {
        log("restartService", e)
    }


    // bind again
    bind()
}

fun MainActivity.sendMessage(what: Int, arg1: Int, arg2: Int) {
    log("message $messenger $what $arg1 $arg2")

    FirebaseUtil.checkForAppFlow(this, screenTag, "sendMessage", "Messenger $messenger")

    // If messenger is null, the safe call skips sending and the command is lost.
    messenger?.send(Message.obtain(null, what, arg1, arg2))
}

private fun setNotification(context: Context?, notificationManager: NotificationManager, settings: Settings) {
    // A fixed id means each call replaces the previous notification instead of adding another.
    var notificationId = 8

    val clickIntent = Intent(context, MainActivity::class.java)
    clickIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

    // Tapping brings MainActivity forward, clearing activities above it. setAutoCancel removes the
    // notification on tap.
    val resultPendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0)
    val drawableId = if (settings.isBoostActive) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off

    val notification: Notification
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        val builder: Notification.Builder = Notification.Builder(context, setNotificationChannel(context, notificationManager))
                .setContentTitle(context?.getString(R.string.app_name))
                .setSmallIcon(drawableId)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)

        notification = builder.build()
        notificationManager.notify(notificationId, notification)
    } else {

        val builder: Notification.Builder = @Suppress("DEPRECATION")
        Notification.Builder(context)
                .setContentTitle(context?.getString(R.string.app_name))
                .setSmallIcon(drawableId)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)

        @Suppress("DEPRECATION")
        notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }

}

@RequiresApi(Build.VERSION_CODES.O)
private fun setNotificationChannel(context: Context?, notificationManager: NotificationManager): String {
    // The same channel id is used on every call. Creating a channel that already exists doesn't
    // reset its importance or other user-changed settings, so this can run each time a
    // notification is posted.
    val channelId = "my_channel_01"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name: CharSequence = "Volume booster channel"
        val description = "Volume booster loudness increasing"
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.description = description
        mChannel.enableLights(true)
        context?.let { mChannel.lightColor = it.getColor(R.color.colorPrimary) }
        mChannel.enableVibration(true)
        mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationManager.createNotificationChannel(mChannel)
    }

    return channelId
}


fun MainActivity.stopService() {
    try {
        // Unbinding only while messenger is set, then clearing it, keeps a second call from
        // unbinding again, which throws when no binding exists. The service is stopped either way,
        // and any exception is logged.
        if (messenger != null) {
            FirebaseUtil.checkForAppFlow(this, screenTag, "stopService", "unbindService")
            unbindService(this)

            messenger = null
        }

        FirebaseUtil.checkForAppFlow(this, screenTag, "stopService", "")
        stopService(Intent(this, SpeakerBoostService::class.java))


    } catch (e: Exception) {
        log("stopService", e)
    }
}

private fun updateNotification(context: Context, session: SharedPrefManager, nm: NotificationManager, settings: Settings) {
    // Option 0, or any value other than 1, always posts the notification. Option 1 posts it only
    // while boost is active and otherwise cancels all of this app's notifications.
    when (Options.getNotify(session)) {
        0 -> setNotification(context, nm, settings)
        1 -> if (settings.isBoostActive) setNotification(context, nm, settings) else nm.cancelAll()
        else -> setNotification(context, nm, settings)
    }
}

fun MainActivity.updateNotification() = updateNotification(this, sessionManager, getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, settings)

/**
 * Either branch refreshes the notification afterwards, so its icon and presence follow the current
 * settings.
 */
fun MainActivity.updateService(value: Boolean) {
    if (value) {
        FirebaseUtil.checkForAppFlow(this, screenTag, "updateService", "restartService")

        restartService()
        updateNotification()
    } else {
        FirebaseUtil.checkForAppFlow(this, screenTag, "updateService", "stopService")

        stopService()
        updateNotification()
    }
}
