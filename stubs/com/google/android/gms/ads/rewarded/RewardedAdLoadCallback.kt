// Stand-in for the Google Mobile Ads SDK (not served here): rewarded-ad load results; with no ad
// service only onRewardedAdFailedToLoad is ever called.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(loadAdError: LoadAdError) {}
}
