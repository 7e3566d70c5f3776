/*
 * Links AdvanceFragment to the first active media session when the app holds notification-listener
 * access. playerState builds componentsName for NotificationListener and checks access through
 * isEnabled. Without access, it asks the user to grant it through checkNotification. With access,
 * it fetches sessions from MainActivity's audioService. The first session becomes mediaController,
 * mediaCallBack is registered on it, its transport controls go into mediaPlayer, and success runs.
 */
package evbetra.app.speakerlouder90.vol_util

import android.content.ComponentName
import android.content.Intent
import android.text.TextUtils

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.utils.CommonFunc

/**
 * Media sessions can only be read with notification-listener access: the user is asked for it
 * and, on OK, taken to the system's notification-listener settings.
 */
private fun AdvanceFragment.checkNotification() {
    val ctx = context ?: return
    CommonFunc.alert(ctx, ctx.getString(R.string.pm_notification)) {
        if (it) startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }
}
private fun AdvanceFragment.isEnabled(): Boolean {
    var pkgName = context?.packageName
    val flat = android.provider.Settings.Secure.getString(
        context?.contentResolver,
        "enabled_notification_listeners"
    )
    // The setting holds flattened component names joined by colons. A match on the package name
    // alone counts as enabled.
    if (!TextUtils.isEmpty(flat)) {
        val names = flat.split(":")
        for (name in names) {
            val cn = ComponentName.unflattenFromString(name)
            if (cn != null) {
                if (TextUtils.equals(pkgName, cn.packageName)) {
                    return true
                }
            }
        }
    }
    return false
}

fun AdvanceFragment.playerState(success : ()->Unit){
    context?.let {
        componentsName = ComponentName(it, NotificationListener::class.java)
        if (isEnabled()) {
            val sessionsList = (activity as? MainActivity)!!.audioService
                .getActiveSessions(componentsName)
            // With no active session, nothing is stored and success is not called.
            if (sessionsList.size > 0) {
                mediaController = sessionsList[0]
                mediaController?.registerCallback(mediaCallBack)
                mediaPlayer = mediaController?.transportControls
                success.invoke()
            }
        }
        else{
            checkNotification()
        }
    }
}
