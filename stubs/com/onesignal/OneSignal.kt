// Stand-in for the OneSignal push SDK (not served here): there is no push service, so nothing is
// registered and no alert is ever shown; the calls are only logged.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    @JvmStatic
    fun setLogLevel(logCatLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {
        Log.d("OneSignal", "log levels: logcat $logCatLevel, visual $visualLevel")
    }

    @JvmStatic
    fun initWithContext(context: Context) {
        Log.d("OneSignal", "initWithContext")
    }

    @JvmStatic
    fun setAppId(appId: String) {
        Log.i("OneSignal", "app id $appId: no push service here, this device is not registered")
    }
}
