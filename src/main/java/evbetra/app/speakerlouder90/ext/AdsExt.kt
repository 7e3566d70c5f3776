/*
 * Loads a rewarded ad into the activity's rewardedAd field and logs whether loading succeeded or
 * failed.
 */
package evbetra.app.speakerlouder90.ext

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.AppConstants

fun MainActivity.updateAd() {
}

fun MainActivity.countChecked(isFirstTime: Boolean = false) {
}

fun MainActivity.loadRewardedAd() {
    // A fully loaded ad is kept for reuse. A null ad, or one still loading, is replaced by a fresh
    // RewardedAd and a new request.
    if (rewardedAd != null && rewardedAd!!.isLoaded) return

    rewardedAd = RewardedAd(this, AppConstants.AD_MOB_NATIVE_REWARD_VIDEO)

    rewardedAd?.apply {
        val adRequest = AdRequest.Builder().build()
        loadAd(adRequest, object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                log("onRewardedAdLoaded()")
            }

            override fun onRewardedAdFailedToLoad(loadAdError: LoadAdError) {
                super.onRewardedAdFailedToLoad(loadAdError)
                log("onRewardedAdFailedToLoad() $loadAdError")
            }
        })
    }
}
