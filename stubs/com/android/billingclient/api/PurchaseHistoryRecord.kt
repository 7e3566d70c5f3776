// Stand-in for the Play Billing library (not served here): the latest purchase of a product, in
// the same JSON form as Purchase.
package com.android.billingclient.api

import org.json.JSONObject

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    val sku: String = JSONObject(originalJson).optString("productId")

    override fun toString(): String = "PurchaseHistoryRecord. Json: $originalJson"
}
