// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that stays empty, since
// every load fails (see NoAdService).
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var destroyed = false

    fun loadAd(adRequest: AdRequest) {
        NoAdService.failLater { error -> if (!destroyed) adListener?.onAdFailedToLoad(error) }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
