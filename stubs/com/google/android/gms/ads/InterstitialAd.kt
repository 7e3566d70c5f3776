// Stand-in for the Google Mobile Ads SDK (not served here): a full-screen ad that never loads
// (see NoAdService), so show() has nothing to show.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoading = false
        private set
    val isLoaded: Boolean
        get() = false

    fun loadAd(adRequest: AdRequest) {
        isLoading = true
        NoAdService.failLater { error ->
            isLoading = false
            adListener?.onAdFailedToLoad(error)
        }
    }

    fun show() {
        Log.w("InterstitialAd", "show: no ad was loaded ($adUnitId), nothing to show")
    }
}
