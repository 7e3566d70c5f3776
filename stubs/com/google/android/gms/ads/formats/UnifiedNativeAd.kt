// Stand-in for the Google Mobile Ads SDK (not served here): a native ad's assets. No native ad is
// ever loaded here (see NoAdService), so none is handed to the app.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable

class UnifiedNativeAd(
    val headline: String? = null,
    val body: String? = null,
    val advertiser: String? = null,
    val callToAction: String? = null,
    val price: String? = null,
    val store: String? = null,
    val starRating: Double? = null,
    val icon: Image? = null,
    val mediaContent: MediaContent? = null
) {
    class Image(val drawable: Drawable?)

    class MediaContent(val mainImage: Drawable?)

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }

    fun destroy() {}
}
