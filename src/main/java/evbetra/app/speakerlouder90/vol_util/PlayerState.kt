package evbetra.app.speakerlouder90.vol_util

import android.content.ComponentName
import android.text.TextUtils

import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.service.NotificationListener

private fun AdvanceFragment.checkNotification() {

}
private fun AdvanceFragment.isEnabled(): Boolean {
    var pkgName = context?.packageName
    val flat = android.provider.Settings.Secure.getString(
        context?.contentResolver,
        "enabled_notification_listeners"
    )
    if (!TextUtils.isEmpty(flat)) {
        // The setting holds flattened component names joined by colons; entries that fail to parse
        // are skipped.
        val names = flat.split(":")
        for (name in names) {
            val cn = ComponentName.unflattenFromString(name)
            if (cn != null) {
                // Matches on package only, so any listener from this app counts as enabled.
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
        // Sessions are queried only after listener access is confirmed.
        if (isEnabled()) {
            val sessionsList = (lifecycleActivity as? MainActivity)!!.audioService
                .getActiveSessions(componentsName)
            // Only the first active session is used, and success runs only when one exists.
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
