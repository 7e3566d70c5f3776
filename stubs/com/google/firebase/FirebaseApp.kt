// Stand-in for the Firebase core SDK (not served here): initializeApp keeps the application
// context for the other Firebase stand-ins; there is no Firebase project or server behind it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {

    companion object {
        private var defaultApp: FirebaseApp? = null

        /** Initializes the default app once; later calls return the same app. */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            defaultApp?.let { return it }
            val app = FirebaseApp(context.applicationContext ?: context)
            defaultApp = app
            return app
        }

        /** The default app, for the other stand-ins; fails like Firebase does before initializeApp. */
        @Synchronized
        internal fun requireDefault(): FirebaseApp =
            defaultApp ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized: call FirebaseApp.initializeApp(context) first"
            )
    }
}
