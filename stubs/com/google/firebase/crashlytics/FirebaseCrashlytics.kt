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

    companion object {
        private const val MAX_LINES = 200
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
