// Stand-in for the Play Billing library (not served here): a product's details, read from a JSON
// object such as {"productId":"some.id","type":"inapp","price":"$ 1.99"} (type "inapp" if absent).
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val type: String = json.optString("type", BillingClient.SkuType.INAPP)
    val price: String = json.optString("price")

    override fun toString(): String = "SkuDetails: $originalJson"
}
