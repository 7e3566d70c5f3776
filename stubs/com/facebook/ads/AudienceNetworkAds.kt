// Stand-in for the Meta Audience Network SDK (not served here): there is no ad service, so
// initializing starts nothing.
package com.facebook.ads

import android.content.Context
import android.util.Log

object AudienceNetworkAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i("AudienceNetworkAds", "no ad service here: ads will not load")
    }
}
