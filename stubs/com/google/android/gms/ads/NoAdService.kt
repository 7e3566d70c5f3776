// Stand-in for the Google Mobile Ads SDK (not served here): there is no ad service, so every ad
// load ends, on the main thread, in a failure with this error and nothing is ever shown.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

internal object NoAdService {
    private const val NETWORK_ERROR = 2
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Reports the failed load after the caller's current work, as a network answer would come. */
    fun failLater(onFailed: (LoadAdError) -> Unit) {
        mainHandler.post { onFailed(LoadAdError(NETWORK_ERROR, "No ad service here", "com.google.android.gms.ads")) }
    }
}
