// Stand-in for the Google Mobile Ads SDK (not served here): an ad slot size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
