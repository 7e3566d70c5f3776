// Stand-in for the Google Mobile Ads SDK (not served here): initializing starts nothing, as there
// is no ad service; loads fail (see NoAdService).
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i("MobileAds", "no ad service here: ads will not load")
    }
}
