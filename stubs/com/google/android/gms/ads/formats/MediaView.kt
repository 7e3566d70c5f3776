// Stand-in for the Google Mobile Ads SDK (not served here): the view that shows a native ad's
// main image.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_INSIDE }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setMediaContent(mediaContent: UnifiedNativeAd.MediaContent?) {
        imageView.setImageDrawable(mediaContent?.mainImage)
    }
}
