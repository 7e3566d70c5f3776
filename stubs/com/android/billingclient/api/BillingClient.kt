// Stand-in for the Play Billing library (not served here): there is no store, so the client answers
// unpaid. It connects, knows no product and no purchase unless a test adds some to testProducts and
// testPurchases, and a billing flow never buys. Answers come on the main thread, after the call.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connected = false
    private var closed = false

    val isReady: Boolean
        get() = connected

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            if (closed) {
                listener.onBillingSetupFinished(BillingResult(BillingResponseCode.DEVELOPER_ERROR, "The client was closed by endConnection"))
            } else {
                connected = true
                listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
            }
        }
    }

    fun endConnection() {
        connected = false
        closed = true
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        answer { result ->
            val details = if (result.responseCode == BillingResponseCode.OK) {
                testProducts.filter { it.sku in params.skus && it.type == params.type }.toMutableList()
            } else {
                null
            }
            listener.onSkuDetailsResponse(result, details)
        }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        answer { result ->
            val records = if (result.responseCode == BillingResponseCode.OK) {
                ownedPurchases(skuType).map { PurchaseHistoryRecord(it.originalJson, it.signature) }
            } else {
                null
            }
            listener.onPurchaseHistoryResponse(result, records)
        }
    }

    /**
     * Nothing can be bought here: an owned product answers ITEM_ALREADY_OWNED (with its purchases),
     * an unknown one ITEM_UNAVAILABLE, any other USER_CANCELED. The purchases listener gets the same
     * answer afterwards.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected: call startConnection first")
        val sku = params.skuDetails.sku
        val owned = testPurchases.filter { it.sku == sku }
        val result = when {
            owned.isNotEmpty() -> BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned")
            testProducts.none { it.sku == sku } -> BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item $sku is unknown")
            else -> BillingResult(BillingResponseCode.USER_CANCELED, "No store here: nothing was bought")
        }
        mainHandler.post { purchasesUpdatedListener.onPurchasesUpdated(result, owned.ifEmpty { null }) }
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        answer { result ->
            if (result.responseCode != BillingResponseCode.OK) {
                listener.onAcknowledgePurchaseResponse(result)
            } else {
                val owned = testPurchases.filter { it.purchaseToken == params.purchaseToken }
                owned.forEach { it.isAcknowledged = true }
                listener.onAcknowledgePurchaseResponse(
                    if (owned.isEmpty()) BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token") else result
                )
            }
        }
    }

    /** Runs the answer on the main thread: OK when connected, SERVICE_DISCONNECTED otherwise. */
    private fun answer(respond: (BillingResult) -> Unit) {
        mainHandler.post {
            respond(
                if (connected) BillingResult(BillingResponseCode.OK)
                else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected: call startConnection first")
            )
        }
    }

    /** The test purchases of this type; a purchase has the type of the known product with its sku, else INAPP. */
    private fun ownedPurchases(skuType: String): List<Purchase> = testPurchases.filter { purchase ->
        (testProducts.firstOrNull { it.sku == purchase.sku }?.type ?: SkuType.INAPP) == skuType
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /** Pending purchases never occur here; accepted for the call form. */
        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(requireNotNull(listener) { "Please provide a PurchasesUpdatedListener" })
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        /** Test-only: products the store stand-in offers; empty unless a test adds some. */
        @JvmField
        val testProducts: MutableList<SkuDetails> = mutableListOf()

        /** Test-only: purchases the user owns; empty unless a test adds some. */
        @JvmField
        val testPurchases: MutableList<Purchase> = mutableListOf()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
