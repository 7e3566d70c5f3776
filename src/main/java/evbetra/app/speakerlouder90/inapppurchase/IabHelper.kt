package evbetra.app.speakerlouder90.inapppurchase

import android.content.Context
import android.content.Intent
import android.util.Base64

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Restores past purchases for SettingActivity through the Play Billing client: startSetup connects
 * the client, and queryInventoryAsync reads the in-app purchase history. A purchase whose signature
 * does not verify against base64PublicKey is left out of the inventory and fails the query.
 * Listeners are called on the main thread, as the billing client answers there.
 */
class IabHelper(context: Context, private val base64PublicKey: String) {

    fun interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    fun interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inventory: Inventory)
    }

    class IabAsyncInProgressException(message: String) : Exception(message)

    var mSetupDone = false
    var mAsyncInProgress = false

    // Purchases are not started through this helper, so updates are not its concern.
    private var billingClient: BillingClient? = BillingClient.newBuilder(context)
        .setListener { _, _ -> }
        .enablePendingPurchases()
        .build()

    fun startSetup(listener: OnIabSetupFinishedListener) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                mSetupDone = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                listener.onIabSetupFinished(IabResult(billingResult.responseCode, billingResult.debugMessage))
            }

            override fun onBillingServiceDisconnected() {
                mSetupDone = false
            }
        })
    }

    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        if (mAsyncInProgress) throw IabAsyncInProgressException("An inventory query is already running.")
        val client = billingClient ?: return
        mAsyncInProgress = true
        client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, records ->
            mAsyncInProgress = false
            // A disposed helper reports nothing.
            if (billingClient == null) return@queryPurchaseHistoryAsync
            var result = IabResult(billingResult.responseCode, billingResult.debugMessage)
            val inventory = Inventory()
            if (result.isSuccess) {
                for (record in records.orEmpty()) {
                    if (isSignatureValid(record.originalJson, record.signature)) {
                        inventory.addPurchase(Purchase(record.sku))
                    } else {
                        result = IabResult(VERIFICATION_FAILED, "Signature verification failed for ${record.sku}")
                    }
                }
            }
            listener.onQueryInventoryFinished(result, inventory)
        }
    }

    /**
     * Purchases are not started through this helper, so no activity result is its own.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    fun dispose() {
        mSetupDone = false
        billingClient?.endConnection()
        billingClient = null
    }

    // SHA1withRSA over the purchase JSON with the app's X.509 public key. A key that cannot be
    // read verifies nothing.
    private fun isSignatureValid(signedData: String, signature: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val VERIFICATION_FAILED = -1003
    }
}
