// Stand-in for the Play Billing library (not served here): an owned purchase, read from a JSON
// object such as {"productId":"some.id","purchaseToken":"token","purchaseState":1,"acknowledged":false}
// (purchaseState holds a PurchaseState value, PURCHASED if absent) and signed by `signature`.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)

    /** Set by BillingClient.acknowledgePurchase. */
    var isAcknowledged: Boolean = json.optBoolean("acknowledged", false)
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    override fun toString(): String = "Purchase. Json: $originalJson"
}
