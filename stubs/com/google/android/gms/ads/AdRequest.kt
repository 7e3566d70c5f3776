// Stand-in for the Google Mobile Ads SDK (not served here): an ad request carries no targeting.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
