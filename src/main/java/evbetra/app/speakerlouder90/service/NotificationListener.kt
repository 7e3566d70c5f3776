package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

/**
 * Holds no logic of its own. Its enabled listener access is what lets PlayerState read the active
 * media sessions through its ComponentName.
 */
class NotificationListener : NotificationListenerService()
