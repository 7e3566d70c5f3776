/*
 * Holds app-wide fixed settings: floating widget defaults, premium purchase defaults, and the keys
 * and unit IDs passed to ad and service SDKs, all gathered in one object for other code to read.
 */
package evbetra.app.speakerlouder90.utils

object AppConstants {
    const val FLOATING_WIDGET_DEFAULT_STATE: Boolean = true
    const val FLOATING_WIDGET_DISAPPEAR_TIME: Long = 4000 //4s
    const val PREMIUM_DEFAULT: Boolean = false
    /**
     * Display text, not a number; the currency sign and space mean it cannot be parsed for
     * arithmetic.
     */
    const val PREMIUM_DEFAULT_PRICE: String = "$ 2.99"
    const val IAP_PREMIUM_ID: String = "com.smoothmobile.loudvolumeboost.lifetimepass"
    const val KOMMUNICATE_KEY: String = "YOUR_KOMMUNICATE_APP_KEY"
    const val ONESIGNAL_APP_ID: String = "YOUR_ONESIGNAL_APP_ID"

    /**
     * These are val rather than const val, so they are read through the object at runtime instead
     * of being inlined at compile time.
     */
    val AD_MOB_INTERSTITIAL_ID_SPLASH: String = "YOUR_ADMOB_INTERSTITIAL_SPLASH_UNIT_ID"
    val AD_MOB_INTERSTITIAL_ID_CLICK: String = "YOUR_ADMOB_INTERSTITIAL_CLICK_UNIT_ID"
    val AD_MOB_INTERSTITIAL_ID: String = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
    val AD_MOB_APP_OPEN_ID: String = "YOUR_ADMOB_APP_OPEN_UNIT_ID"
    val AD_MOB_BANNER_ID: String = "YOUR_ADMOB_BANNER_UNIT_ID"
    val AD_MOB_NATIVE_ADVANCE_ID: String = ""
    val AD_MOB_NATIVE_REWARD_VIDEO: String = "YOUR_ADMOB_REWARDED_UNIT_ID"
    val FACEBOOK_INTERSTITIAL_ID: String = ""
    val FACEBOOK_BANNER_ID: String = ""
    val FACEBOOK_NATIVE_BANNER_ID: String = ""
    val VUNGLE_APP_ID: String = "YOUR_VUNGLE_APP_ID"
    val VUNGLE_MREC_ID: String = "YOUR_VUNGLE_MREC_PLACEMENT_ID"
    val VUNGLE_BANNER_ID: String = "YOUR_VUNGLE_BANNER_PLACEMENT_ID"
    const val BASE_64_KEY: String =     "YOUR_BASE64_LICENSE_KEY"
}
