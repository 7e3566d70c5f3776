// Stand-in for the Google Mobile Ads SDK (not served here): a rewarded ad that never loads (see
// NoAdService).
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.NoAdService

class RewardedAd(context: Context, adUnitId: String) {
    val isLoaded: Boolean
        get() = false

    fun loadAd(adRequest: AdRequest, callback: RewardedAdLoadCallback) {
        NoAdService.failLater { error -> callback.onRewardedAdFailedToLoad(error) }
    }
}
