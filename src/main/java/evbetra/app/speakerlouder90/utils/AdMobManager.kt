/*
 * Loads and shows native, banner and interstitial ads, and shows none when the premium flag stored
 * in the application's shared preference manager is set. Construction initializes both ad SDKs and
 * starts preloading the regular interstitial. Native and banner ads are built again on each call
 * and put into a FrameLayout the caller supplies, replacing whatever it held. The regular and
 * splash interstitials live in companion-object fields shared by every instance; each is created
 * on first use, and its listener reloads it after it closes so that a later show call finds an ad
 * ready. Every ad event, and most steps, are logged to Logcat and to Crashlytics.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R

/**
 * Instances keep no interstitial state of their own. A second instance initializes the SDKs again
 * and calls loadInterstitial, which reuses the existing interstitial if one was already created.
 */
class AdMobManager {
    /**
     * onAdComplete marks the point where the caller may go on: after the ad closes, or at once
     * when no ad is shown because the user is premium or no ad has loaded yet.
     */
    interface InterstitialCallback {
        fun onAdComplete()
    }

    /**
     * Declared as a fun interface so callers can pass a lambda. It receives the ad only after the
     * ad has been bound to its view and placed in the container.
     */
    fun interface NativeAdCallback {
        fun returnNativeAd(unifiedNativeAd: UnifiedNativeAd)
    }
    /**
     * The SDKs are initialized before the first interstitial request. Only the regular
     * interstitial is preloaded here; the splash one loads on its first load or show call.
     */
    constructor(context: Context) {
        MobileAds.initialize(context)
        AudienceNetworkAds.initialize(context)

        loadInterstitial(context)
    }

    /**
     * Every message uses the error level, whatever it reports. The message is also recorded in
     * Crashlytics with an "E/AdMobManager:" prefix, so it shows up in the log attached to crash
     * reports.
     */
    private fun log(msg: String) {
        Log.e("AdMobManager", msg)
        FirebaseCrashlytics.getInstance().log("E/AdMobManager: $msg")
    }

    private fun isPremium(): Boolean {
        // The stored pass flag decides; without a preference manager the user is not premium.
        val premium =
            ApplicationGlobal.instance?.sharedPrefManager?.let {
                it.getBoolean("premiumpass", false)
            }
        // The value is null when the application instance or its preference manager is missing.
        // That null is logged, and the method then treats the user as not premium.
        log("isPremium : premium = $premium")
        return premium == true
    }

    /**
     * This is the inverse of isPremium. If the flag is true, then getBoolean returns true and the
     * method returns false. If the preference manager is missing, null != true gives true, so
     * loading goes ahead.
     */
    private fun shouldLoad(): Boolean {
        // Loading is allowed unless the stored premium pass is set.
        val premium =
            ApplicationGlobal.instance?.sharedPrefManager?.getBoolean(
                "premiumpass",
                false
            ) != true
        // The local named premium holds the "may load" result, so this line logs true for users
        // who are not premium.
        log("shouldLoad : premium = $premium")
        return premium
    }

    /**
     * Registers each child view with the native ad view so that the SDK knows which views show
     * which asset. Every one of these IDs must exist in layout_native_ad_mob. This must run before
     * setDataToViews, which casts these properties and dereferences them.
     */
    private fun setUpViews(unifiedNativeAdView: UnifiedNativeAdView) {
        log("setUpViews")
        unifiedNativeAdView.iconView = unifiedNativeAdView.findViewById(R.id.iv_icon)
        unifiedNativeAdView.headlineView = unifiedNativeAdView.findViewById(R.id.tv_headline)
        unifiedNativeAdView.advertiserView = unifiedNativeAdView.findViewById(R.id.tv_advertiser)
        unifiedNativeAdView.starRatingView = unifiedNativeAdView.findViewById(R.id.rb_stars)
        unifiedNativeAdView.bodyView = unifiedNativeAdView.findViewById(R.id.tv_body)
        unifiedNativeAdView.mediaView = unifiedNativeAdView.findViewById(R.id.media_view)
        unifiedNativeAdView.priceView = unifiedNativeAdView.findViewById(R.id.tv_price)
        unifiedNativeAdView.storeView = unifiedNativeAdView.findViewById(R.id.tv_store)
        unifiedNativeAdView.callToActionView = unifiedNativeAdView.findViewById(R.id.btn_action)
    }

    /**
     * The headline and media are always set. Each optional asset that is null is hidden. Icon,
     * price and store use GONE, which gives up their space. Advertiser, star rating, body and call
     * to action use INVISIBLE, which keeps their space in the layout.
     */
    private fun setDataToViews(
        unifiedNativeAdView: UnifiedNativeAdView,
        unifiedNativeAd: UnifiedNativeAd
    ) {
        log("setDataToViews")
        (unifiedNativeAdView.headlineView as TextView).text = unifiedNativeAd.headline

        // A media view missing from the layout would make this call throw, because the result of
        // the lookup is used directly.
        unifiedNativeAdView.mediaView.setMediaContent(unifiedNativeAd.mediaContent)

        if (unifiedNativeAd.icon == null) {
            unifiedNativeAdView.iconView.visibility = View.GONE
        } else {
            (unifiedNativeAdView.iconView as ImageView).setImageDrawable(
                unifiedNativeAd.icon.drawable
            )
        }

        if (unifiedNativeAd.advertiser == null) {
            unifiedNativeAdView.advertiserView.visibility = View.INVISIBLE
        } else {
            (unifiedNativeAdView.advertiserView as TextView).text = unifiedNativeAd.advertiser
        }

        if (unifiedNativeAd.starRating == null) {
            unifiedNativeAdView.starRatingView.visibility = View.INVISIBLE
        } else {
            (unifiedNativeAdView.starRatingView as RatingBar).rating =
                unifiedNativeAd.starRating.toFloat()
        }

        if (unifiedNativeAd.body == null) {
            unifiedNativeAdView.bodyView.visibility = View.INVISIBLE
        } else {
            (unifiedNativeAdView.bodyView as TextView).text = unifiedNativeAd.body
        }

        if (unifiedNativeAd.price == null) {
            unifiedNativeAdView.priceView.visibility = View.GONE
        } else {
            (unifiedNativeAdView.priceView as TextView).text = unifiedNativeAd.price
        }

        if (unifiedNativeAd.store == null) {
            unifiedNativeAdView.storeView.visibility = View.GONE
        } else {
            (unifiedNativeAdView.storeView as TextView).text = unifiedNativeAd.store
        }

        if (unifiedNativeAd.callToAction == null) {
            unifiedNativeAdView.callToActionView.visibility = View.INVISIBLE
        } else {
            (unifiedNativeAdView.callToActionView as Button).text = unifiedNativeAd.callToAction
        }

        // Assigning the ad comes last, after every asset view is filled in, and ties the ad to
        // this view.
        unifiedNativeAdView.nativeAd = unifiedNativeAd
    }

    /**
     * For premium users this returns without loading anything and never calls the callback.
     * Loading happens asynchronously. The AdListener below only logs, so when a load fails the
     * container keeps its current content and the callback never runs.
     */
    fun showNativeAd(
        activity: Activity,
        adContainer: FrameLayout,
        nativeAdListener: NativeAdCallback
    ) {
        log("nativeAd")
        if (isPremium()) return
        val adListener = object : AdListener() {
            override fun onAdClicked() {
                log("nativeAd : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdClosed() {
                log("nativeAd : onAdClosed")
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("nativeAd : onAdFailedToLoad : code =${adError.code}" + " : message =${adError.message}")
                super.onAdFailedToLoad(adError)
            }

            override fun onAdImpression() {
                log("nativeAd : onAdImpression")
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                log("nativeAd : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdOpened() {
                log("nativeAd : onAdOpened")
                super.onAdOpened()
            }
        }

        val adLoader = AdLoader.Builder(activity, AppConstants.AD_MOB_NATIVE_ADVANCE_ID)
            .forUnifiedNativeAd { unifiedNativeAd ->
                // Show the ad.
                log("onUnifiedNativeAdLoaded")
                // If the activity is being torn down by the time the ad arrives, the ad is
                // destroyed and nothing is inflated. The callback is not invoked.
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    unifiedNativeAd.destroy()
                    return@forUnifiedNativeAd
                }

                // Inflating with a null parent means that addView on the container supplies the
                // layout parameters.
                val adView: UnifiedNativeAdView =
                    LayoutInflater.from(activity)
                        .inflate(R.layout.layout_native_ad_mob, null) as UnifiedNativeAdView
                setUpViews(adView)
                setDataToViews(adView, unifiedNativeAd)

                // Any view already in the container is removed. Earlier native ads are not
                // destroyed here.
                adContainer.removeAllViews()
                adContainer.addView(adView)

                // This runs only after the ad's view is in the container.
                nativeAdListener.returnNativeAd(unifiedNativeAd)
            }
            .withAdListener(adListener)
            .build()
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }

    /**
     * For premium users this returns null and leaves the container untouched. Otherwise it creates
     * a fresh AdView on every call, sized AdSize.BANNER unless the caller passes another size. It
     * returns the same view it puts in the container.
     */
    fun showBannerAd(context: Context?, adContainer: FrameLayout, adSize: AdSize = AdSize.BANNER): AdView? {
        log("bannerAd")
        if (isPremium()) return null
        val adListener = object : AdListener() {
            override fun onAdClicked() {
                log("bannerAd : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdClosed() {
                log("bannerAd : onAdClosed")
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("bannerAd : onAdFailedToLoad : code =${adError.code}" + " : message =${adError.message}")
                super.onAdFailedToLoad(adError)
            }

            override fun onAdImpression() {
                log("bannerAd : onAdImpression")
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                log("bannerAd : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdOpened() {
                log("bannerAd : onAdOpened")
                super.onAdOpened()
            }
        }
        val adView = AdView(context)
        adView.adSize = adSize
        adView.adUnitId = AppConstants.AD_MOB_BANNER_ID
        adView.adListener = adListener
        val adRequest = AdRequest.Builder().build()

        // The request starts before the view is attached. The banner sits empty in the container
        // until the ad arrives asynchronously.
        adView.loadAd(adRequest)

        adContainer.removeAllViews()
        adContainer.addView(adView)
        return adView
    }

    /**
     * The ad is created only while the shared field is null, so it exists at most once per
     * process. The context from the first call is the one kept by the ad and by its default
     * listener.
     */
    private fun initInterstitial(context: Context?) {
        log("initInterstitial : isNull =${mInterstitialAd == null}")
        if (mInterstitialAd == null) {
            mInterstitialAd = InterstitialAd(context)
            mInterstitialAd?.adUnitId = AppConstants.AD_MOB_INTERSTITIAL_ID

            setInterstitialListener(context)
        }
    }

    /**
     * This is the default listener: closing the ad triggers a reload with the context captured
     * here.
     */
    private fun setInterstitialListener(context: Context?) {
        log("setInterstitialListener")
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdClicked() {
                log("setInterstitialListener : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdClosed() {
                log("setInterstitialListener : onAdClosed")
                super.onAdClosed()
                loadInterstitial(context)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("setInterstitialListener : onAdFailedToLoad : code =${adError.code}" + " : message =${adError.message}")
                super.onAdFailedToLoad(adError)
            }

            override fun onAdImpression() {
                log("setInterstitialListener : onAdImpression")
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                log("setInterstitialListener : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdOpened() {
                log("setInterstitialListener : onAdOpened")
                super.onAdOpened()
            }
        }
    }

    /**
     * This listener is installed only just before a show that has a callback. On close it releases
     * the caller, puts back the default listener and starts loading the next ad.
     */
    private fun setInterstitialListener(
        context: Context?,
        interstitialCallback: InterstitialCallback
    ) {
        log("setInterstitialListener")
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdClicked() {
                log("setInterstitialListener : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdClosed() {
                log("setInterstitialListener : onAdClosed")
                super.onAdClosed()

                interstitialCallback.onAdComplete()
                // Putting back the default listener keeps this callback from firing again when a
                // later show without a callback closes.
                setInterstitialListener(context)
                loadInterstitial(context)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("setInterstitialListener : onAdFailedToLoad : code =${adError.code}" + " : message =${adError.message}")
                super.onAdFailedToLoad(adError)
            }

            override fun onAdImpression() {
                log("setInterstitialListener : onAdImpression")
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                log("setInterstitialListener : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdOpened() {
                log("setInterstitialListener : onAdOpened")
                super.onAdOpened()
            }
        }
    }

    /**
     * This is the splash counterpart, with its own ad unit, its own shared field and a context
     * that cannot be null. Like the regular interstitial, it is created once and keeps the first
     * context.
     */
    private fun initInterstitialSplash(context: Context) {
        log("initInterstitialSplash : isNull =${mInterstitialAdSplash == null}")
        if (mInterstitialAdSplash == null) {
            mInterstitialAdSplash = InterstitialAd(context)
            mInterstitialAdSplash?.adUnitId = AppConstants.AD_MOB_INTERSTITIAL_ID_SPLASH

            setInterstitialListenerSplash(context)
        }
    }

    private fun setInterstitialListenerSplash(context: Context) {
        log("setInterstitialListenerSplash")
        mInterstitialAdSplash?.adListener = object : AdListener() {
            override fun onAdClicked() {
                log("setInterstitialListenerSplash : onAdClicked")
                super.onAdClicked()
            }

            override fun onAdClosed() {
                log("setInterstitialListenerSplash : onAdClosed")
                super.onAdClosed()
                loadInterstitialSplash(context)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("setInterstitialListenerSplash : onAdFailedToLoad : code =${adError.code}" + " : message =${adError.message}")
                super.onAdFailedToLoad(adError)
            }

            override fun onAdImpression() {
                log("setInterstitialListenerSplash : onAdImpression")
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                log("setInterstitialListenerSplash : onAdLoaded")
                super.onAdLoaded()
            }

            override fun onAdOpened() {
                log("setInterstitialListenerSplash : onAdOpened")
                super.onAdOpened()
            }
        }
    }

    /**
     * Nothing loads for premium users. A request is made only when the ad is neither loaded nor
     * loading. For example, isLoaded false with isLoading true sends no request, so repeated calls
     * do not stack up requests.
     */
    fun loadInterstitial(context: Context?) {
        if (!shouldLoad()) return
        initInterstitial(context)
        log("loadInterstitial : isLoaded = ${mInterstitialAd?.isLoaded} : isLoading = ${mInterstitialAd?.isLoading}")
        // Comparing with != true treats a missing ad object (null) as not loaded and not loading.
        // The safe call then makes loadAd do nothing if the field is still null.
        if (mInterstitialAd?.isLoaded != true && mInterstitialAd?.isLoading != true) {
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    fun loadInterstitialSplash(context: Context) {
        if (!shouldLoad()) return
        initInterstitialSplash(context)
        log("loadInterstitialSplash : isLoaded = ${mInterstitialAdSplash?.isLoaded} : isLoading = ${mInterstitialAdSplash?.isLoading}")
        if (mInterstitialAdSplash?.isLoaded != true && mInterstitialAdSplash?.isLoading != true) {
            mInterstitialAdSplash?.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * When no ad is ready, nothing is shown. A load starts instead, so a later call can show the
     * ad.
     */
    fun showInterstitial(context: Context?) {
        if (isPremium()) return
        initInterstitial(context)
        log("showInterstitial : isLoaded = ${mInterstitialAd?.isLoaded}")
        if (mInterstitialAd?.isLoaded == true) {
            mInterstitialAd?.show()
        } else {
            loadInterstitial(context)
        }
    }

    /**
     * The caller is always released: at once if the user is premium or no ad is loaded, and
     * otherwise when the ad closes.
     */
    fun showInterstitial(context: Context?, interstitialCallback: InterstitialCallback) {
        // No ad for premium users, and the caller is released at once.
        if (isPremium()) {
            interstitialCallback.onAdComplete()
            return
        }
        initInterstitial(context)
        log("showInterstitial : isLoaded = ${mInterstitialAd?.isLoaded}")
        if (mInterstitialAd?.isLoaded == true) {
            // The callback listener replaces the default one before show, so the close event
            // reaches this caller.
            setInterstitialListener(context, interstitialCallback)
            mInterstitialAd?.show()
        } else {
            // The callback runs before the reload is requested, so the caller goes on without
            // waiting for a new ad.
            interstitialCallback.onAdComplete()
            loadInterstitial(context)
        }
    }

    /**
     * This works like the regular show without a callback, but uses the splash ad and its own
     * reload-on-close listener.
     */
    fun showInterstitialSplash(context: Context) {
        if (isPremium()) return
        initInterstitialSplash(context)
        log("showInterstitialSplash : isLoaded = ${mInterstitialAdSplash?.isLoaded}")
        if (mInterstitialAdSplash?.isLoaded == true) {
            mInterstitialAdSplash?.show()
        } else {
            loadInterstitialSplash(context)
        }
    }

    /**
     * These fields are shared by every instance and outlive each of them. Each ad keeps the
     * context it was created with.
     */
    companion object {
        private var mInterstitialAd: InterstitialAd? = null
        private var mInterstitialAdSplash: InterstitialAd? = null
    }
}
