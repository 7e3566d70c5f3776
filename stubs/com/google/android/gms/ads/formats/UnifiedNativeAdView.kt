// Stand-in for the Google Mobile Ads SDK (not served here): the layout root of a native ad, which
// holds the asset views the app registers and the ad shown in them.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var iconView: View
    lateinit var advertiserView: View
    lateinit var starRatingView: View
    lateinit var priceView: View
    lateinit var storeView: View
    lateinit var callToActionView: View
    lateinit var mediaView: MediaView
    var nativeAd: UnifiedNativeAd? = null
}
