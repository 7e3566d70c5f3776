// Stand-in for the OneSignal push SDK (not served here): there is no push service, so nothing is
// registered; the calls are kept and reported to logcat at the chosen log level, and no on-screen
// alert is ever shown.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    private const val TAG = "OneSignal"
    private var logCatLevel = LOG_LEVEL.WARN
    private var appContext: Context? = null

    /** The first level is for logcat; the second (on-screen alerts) has nothing to show here. */
    @JvmStatic
    fun setLogLevel(logCatLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {
        this.logCatLevel = logCatLevel
        log(LOG_LEVEL.DEBUG, "log levels: logcat $logCatLevel, visual $visualLevel")
    }

    @JvmStatic
    fun initWithContext(context: Context) {
        appContext = context.applicationContext ?: context
        log(LOG_LEVEL.DEBUG, "initWithContext")
    }

    @JvmStatic
    fun setAppId(appId: String) {
        if (appContext == null) log(LOG_LEVEL.WARN, "setAppId before initWithContext")
        log(LOG_LEVEL.INFO, "app id $appId: no push service here, this device is not registered")
    }

    private fun log(level: LOG_LEVEL, msg: String) {
        if (level == LOG_LEVEL.NONE || level > logCatLevel) return
        val priority = when (level) {
            LOG_LEVEL.FATAL, LOG_LEVEL.ERROR -> Log.ERROR
            LOG_LEVEL.WARN -> Log.WARN
            LOG_LEVEL.INFO -> Log.INFO
            LOG_LEVEL.DEBUG -> Log.DEBUG
            else -> Log.VERBOSE
        }
        Log.println(priority, TAG, msg)
    }
}
