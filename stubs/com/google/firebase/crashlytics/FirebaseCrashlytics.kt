// Stand-in for the Firebase Crashlytics SDK (not served here): there is no crash-report service;
// log() keeps the latest breadcrumb lines in memory, as a crash report would carry them.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun log(msg: String) {
        if (lines.size == MAX_LINES) lines.removeFirst()
        lines.addLast(msg)
    }

    /** The kept breadcrumbs, oldest first (for tests). */
    @Synchronized
    internal fun recentLogs(): List<String> = lines.toList()

    companion object {
        private const val MAX_LINES = 200
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
