package evbetra.app.speakerlouder90.ext

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.AppConstants
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager

/**
 * Offers the lifetime pass at the store price last fetched by IAPBaseActivity2 ("premium_price"),
 * or the default price before any fetch. OK starts the purchase through the billing client.
 */
fun MainActivity.premiumPopup() {
    val price = SharedPrefManager.getInstance(this).getString("premium_price")
        .ifEmpty { AppConstants.PREMIUM_DEFAULT_PRICE }
    CommonFunc.alert(
        this,
        getString(R.string.premium_offer, price),
        getString(R.string.app_name),
        true
    ) {
        if (it) startInAppPurchasing(AppConstants.IAP_PREMIUM_ID)
    }
}
