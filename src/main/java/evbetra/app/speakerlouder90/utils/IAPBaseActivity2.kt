/*
 * Runs Play Billing for one hard-coded in-app product and reports owned or not owned to subclasses
 * through updateUI. onCreate builds a single BillingClient held in the companion object, so every
 * instance of this activity and its subclasses shares it. When setup finishes, the product price
 * is cached and purchase history is queried to rewrite the "premiumpass" flag in
 * SharedPrefManager. A purchase starts from startInAppPurchasing, which re-queries product details
 * and launches the flow; its result reaches purchasesUpdatedListener, which checks the RSA
 * signature before storing the flag and acknowledging.
 */
package evbetra.app.speakerlouder90.utils

import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Open base class; subclasses override updateUI and pass a product ID to startInAppPurchasing.
 */
open class IAPBaseActivity2 : AppCompatActivity() {

    companion object {
        /**
         * Null until the first onCreate calls setupBillingClient, and nothing shown resets it, so
         * later activities reuse the client whose purchase listener belongs to the instance that
         * built it.
         */
        var  billingClient: BillingClient?


        init {
            billingClient = null
        }
    }

    /**
     * Filled in onCreate; every use is a safe call, so while it is null the flag and the price are
     * simply not stored.
     */
    private var sharedPrefManager: SharedPrefManager? = null
    private val KEY_FACTORY_ALGORITHM = "RSA"
    private val SIGNATURE_ALGORITHM = "SHA1withRSA"



    /**
     * Passed to startConnection; its callbacks arrive asynchronously after setupBillingClient
     * returns.
     */
    private val billingClientStateListener: BillingClientStateListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            // Only logs; nothing in this listener reconnects.
            mLog("billingClientStateListener : onBillingServiceDisconnected : Disconnected from the Client")
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            mLog("billingClientStateListener : responseCode = " + billingResult.responseCode)
            if (billingResult.responseCode  ==  BillingClient.BillingResponseCode.OK) {
                // The single-space ID matches no SKU, so on OK this caches the price without
                // launching a flow.
                productDetail(" ")
            }
            // Runs whatever the setup response code was; the records go to
            // purchaseHistoryResponseListener.
            billingClient?.queryPurchaseHistoryAsync(
                BillingClient.SkuType.INAPP,
                purchaseHistoryResponseListener
            )
        }
    }


    private val purchaseHistoryResponseListener: PurchaseHistoryResponseListener = object : PurchaseHistoryResponseListener {
        override fun onPurchaseHistoryResponse(result: BillingResult, list: List<PurchaseHistoryRecord>?) {
            mLog("purchaseHistoryResponseListener = " + result.responseCode)

            when(result.responseCode) {
                BillingResponseCode.OK -> {
                    // The flag is rebuilt from scratch on each OK response: it starts false and
                    // turns true only if a record has the product ID, so a null or empty list
                    // writes false and calls updateUI(false).
                    var found = false
                    list?.let{
                        for(prod in it){
                            mLog("purchaseHistoryResponseListener : Already Purchased : id = " + prod.sku)
                            if (prod.sku  ==  "com.smoothmobile.loudvolumeboost.lifetimepass") {
                                found = true
                            }
                        }
                    }
                    sharedPrefManager?.putBoolean("premiumpass", found)
                    updateUI(found)
                }
                // Two codes map to localized string resources; every other code shows the debug
                // message followed by " ResponseCode " and the integer code.
                BillingResponseCode.SERVICE_DISCONNECTED -> mLongToast(getString(R.string.e_google_account))
                BillingResponseCode.SERVICE_UNAVAILABLE -> mLongToast(getString(R.string.e_internet))
                BillingResponseCode.BILLING_UNAVAILABLE -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
                BillingResponseCode.ITEM_UNAVAILABLE -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
                BillingResponseCode.DEVELOPER_ERROR -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
                BillingResponseCode.ERROR -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
                BillingResponseCode.USER_CANCELED -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
                BillingResponseCode.ITEM_NOT_OWNED -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
                else -> mLongToast(result.debugMessage + " ResponseCode " + result.responseCode)
            }
        }
    }


    /**
     * Receives the outcome of launchBillingFlow; codes other than OK and ITEM_ALREADY_OWNED fall
     * through the when with no action.
     */
    private val purchasesUpdatedListener: PurchasesUpdatedListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
            mLog("purchasesUpdatedListener : responseCode = " + result.responseCode)
            when(result.responseCode) {
                BillingResponseCode.OK -> {
                    list?.let{
                        for(prod in it){
                            // Each purchase goes through handlePurchase, which grants premium only
                            // after the signature check.
                            handlePurchase(prod)
                        }
                    }
                }
                // Grants premium at once, with no signature check, then acknowledges any listed
                // purchase with the product ID; a null list still updates the flag and UI.
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    sharedPrefManager?.putBoolean("premiumpass", true)
                    updateUI(true)

                    list?.let{
                        for(prod in it){
                            if (prod.sku  ==  "com.smoothmobile.loudvolumeboost.lifetimepass") {
                                acknowledgePurchase(prod)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets subclasses start their own history query and get the same flag and toast handling.
     */
    protected fun getPurchaseHistoryResponseListener(): PurchaseHistoryResponseListener {
        return purchaseHistoryResponseListener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        mLog("onCreate")
        super.onCreate(savedInstanceState)
        // Assigned before the client is built, so the async callbacks started from
        // setupBillingClient can write to it.
        sharedPrefManager = ApplicationGlobal.instance?.sharedPrefManager
        // Only the first activity created builds the client; later ones reuse the shared instance.
        if (billingClient == null) {
            setupBillingClient()
        }
    }

    override fun onDestroy() {
        mLog("onDestroy")
        super.onDestroy()
    }





    override fun onResume() {
        mLog("onResume")
        super.onResume()
        // updateUI runs here only once the flag has been written at least once, so on first launch
        // it waits for the history response.
        if (sharedPrefManager?.contain("premiumpass") == true) {
            val premiumStatus: Boolean? = sharedPrefManager?.getBoolean("premiumpass", false)
            mLog("onResume : premiumStatus = $premiumStatus")
            updateUI(premiumStatus == true)
        }
    }

    /**
     * The flow does not open immediately: it launches only after the async details query returns a
     * SKU equal to this ID.
     */
    protected open fun startInAppPurchasing(startPurchasingID: String) {
        mLog("startPurchasing : startPurchasingID = $startPurchasingID")
        productDetail(startPurchasingID)
    }

    /**
     * Default only logs; subclasses override it to reflect premium state.
     */
    open fun updateUI(isPremium: Boolean) {
        mLog("updateUI")
    }


    private fun setupBillingClient() {
        mLog("setupBillingClient")
        // Built with this activity as context; enablePendingPurchases lets purchases arrive in the
        // PENDING state handled in handlePurchase.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        if (billingClient != null) {
            billingClient?.startConnection(billingClientStateListener)
        }
        // The connection finishes asynchronously in billingClientStateListener, so this logs
        // readiness as it stands at call time.
        mLog("setupBillingClient : billingClient.isReady = " + if (billingClient != null) billingClient!!.isReady else null)
    }

    /**
     * Builds the client if it is missing, otherwise reconnects the existing one with the same
     * state listener.
     */
    private fun reStoreBilling() {
        if (billingClient == null) {
            setupBillingClient()
        } else {
            if (billingClient != null) {
                billingClient?.startConnection(billingClientStateListener)
            }
        }
    }

    /**
     * Queries details for the one hard-coded product; launchBillingFlowID decides whether a flow
     * is launched and whether errors are toasted.
     */
    private fun productDetail(launchBillingFlowID: String) {
        mLog("productDetail : launchBillingFlowID = $launchBillingFlowID"  )
        val skuList: MutableList<String?> =  ArrayList()
        skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
        val params =SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        if (billingClient != null) {

            billingClient?.querySkuDetailsAsync(
                params.build()

            ) { billingResult, skuDetailsList ->
                mLog("productDetail : querySkuDetailsAsync : billingResult.responseCode = " + billingResult.responseCode)
                when(billingResult.responseCode) {
                    BillingResponseCode.OK ->
                        if (skuDetailsList != null) {
                            for (skuDetails in skuDetailsList) {
                                mLog("productDetail : querySkuDetailsAsync : OK : id = " + skuDetails.sku + " : price = " + skuDetails.price)
                                if (skuDetails.sku  ==  "com.smoothmobile.loudvolumeboost.lifetimepass") {
                                    // The formatted price string is cached under "premium_price"
                                    // whenever the product appears in an OK response.
                                    sharedPrefManager?.putString("premium_price", skuDetails.price)
                                }
                                // An empty ID only caches the price; an ID equal to the returned
                                // SKU launches the purchase flow.
                                if (launchBillingFlowID.isNotEmpty() && skuDetails.sku  ==  launchBillingFlowID) {
                                    launchBillingFlow(skuDetails)
                                }
                            }
                        }
                    // Each error branch shows its toast only when a launch ID was given, so the
                    // empty-ID query stays silent.
                    BillingResponseCode.SERVICE_DISCONNECTED ->{
                        if (launchBillingFlowID.isNotEmpty()) {
                            mLongToast(getString(R.string.e_google_account))
                        }
                    }
                    BillingResponseCode.SERVICE_UNAVAILABLE ->{
                        if (launchBillingFlowID.isNotEmpty()) {
                            mLongToast(getString(R.string.e_internet))
                        }
                    }
                    BillingResponseCode.ITEM_ALREADY_OWNED ->{
                        if (launchBillingFlowID.isNotEmpty()) {
                            mLongToast(getString(R.string.e_iap_already_owned))
                        }
                    }
                    else -> {
                        if (launchBillingFlowID.isNotEmpty()) {
                            mLongToast(billingResult.debugMessage + " ResponseCode " + billingResult.responseCode)
                        }
                    }
                }
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        mLog("acknowledgePurchase")
        // Already-acknowledged purchases are skipped, so repeated calls from history or
        // ITEM_ALREADY_OWNED do not resend; the async result is only logged and never retried.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            if (billingClient != null) {
                billingClient?.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult -> mLog("acknowledgeNonConsumablePurchasesAsync response is " + billingResult.debugMessage) }
            }
        }
    }

    /**
     * A null purchase is ignored by the safe-call let.
     */
    private fun handlePurchase(purchase: Purchase?) {
        purchase?.let{
            mLog("handlePurchase : purchase.purchaseState : " + it.purchaseState)
            when(it.purchaseState) {
                // Grants premium only for the product ID with a valid signature; other SKUs and
                // failed checks change nothing.
                Purchase.PurchaseState.PURCHASED ->
                    if (it.sku  ==   "com.smoothmobile.loudvolumeboost.lifetimepass" ) {

                        if (isSignatureValid(it)) {
                            sharedPrefManager?.putBoolean("premiumpass", true)
                            updateUI(true)
                            acknowledgePurchase(it)
                        }
                    }
                // Pending and unspecified states only show a toast and grant nothing.
                Purchase.PurchaseState.PENDING ->
                    mLongToast("Purchase PENDING")
                Purchase.PurchaseState.UNSPECIFIED_STATE ->
                    mLongToast("Purchase UNSPECIFIED_STATE")
            }
        }

    }


    /**
     * Verifies the purchase's original JSON against its signature using the embedded Base64 X.509
     * public key.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        return verifyPurchase(
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplIhbN0zcHJ/By/UGbmtDLGQJteQWsjzm9rncX0akBXrGiq6JWefra3wG2FoOMgX84tGAD17dpXPmszq0JzBfp6Md2i3QWVHbuqlaHdXReE5rsuJVcOKPdD6xITKc0ic+eWsgvw4YLUlWZFZgkslkr9v8HX8IS7syIFWvzd6EPZue/kXcjyQvsRr1NtaV0Sco6ixETT0YYuLPVClNepYzVRQOmG6LdKKWEOX0+KFrzfA/Pe8mm0bw5VjI69h4xaWLJIfSbJwJMve0rMetJwYU+BhIHSOLy288PDNxL6RCQURonj2NmYtxt86ZkoJi7Tca2q3rvxn/577zWWzXEQx/QIDAQAB",
            purchase.originalJson,
            purchase.signature
        )
    }

    private fun  launchBillingFlow(skuDetails: SkuDetails):Unit {

        mLog("launchBillingFlow : id = " + skuDetails.sku)
        val billingFlowParams: BillingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // Null if the client is null; the purchase outcome arrives later in
        // purchasesUpdatedListener, not in this response code.
        val response = billingClient?.launchBillingFlow(this, billingFlowParams)?.responseCode
        mLog("launchBillingFlow : responseCode = $response")
    }



    /**
     * Writes each message at error level to logcat with the optional throwable, and as a
     * Crashlytics log line.
     */
    private fun mLog(msg: String, e: Throwable? = null) {
        (Log.e("IAPBaseActivity", msg, e))
        FirebaseCrashlytics.getInstance().log("E/IAPBaseActivity: $msg")
    }

    private fun mLongToast(msg: String?): Unit {
        (Toast.makeText(this, msg, Toast.LENGTH_LONG).show())
    }

    /**
     * Null data or an empty or null signature returns false before any crypto work; a malformed
     * key throws from generatePublicKey instead of returning false.
     */
    open fun verifyPurchase(base64PublicKey: String?, signedData: String?, signature: String?): Boolean {
        if (signedData == null) {
            (mLog("data is null"))
            return false
        }
        if (TextUtils.isEmpty(signature)) {
            (mLog("signature is empty"))
            return false
        }
        val key: PublicKey = generatePublicKey(base64PublicKey)
        if (!verify(key, signedData, signature)) {
            (mLog("signature does not match data."))
            return false
        }
        return true
    }

    open fun generatePublicKey(encodedPublicKey: String?): PublicKey {
        return try {
            // Base64.decode throws IllegalArgumentException on bad input; that exception is not
            // caught here and propagates to the caller.
            val decodedKey: ByteArray? = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // A missing RSA provider is wrapped as an unchecked RuntimeException.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            (mLog("Invalid key specification."))
            // A key that decodes but is not a valid X.509 RSA key is logged and rethrown as
            // IllegalArgumentException.
            throw IllegalArgumentException(e)
        }
    }

    open fun verify(publicKey: PublicKey?, signedData: String, signature: String?): Boolean {
        val signatureBytes: ByteArray
        try {
            // Malformed Base64 in the signature is treated as a failed check rather than an error.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            (mLog("Base64 decoding failed."))
            return false
        }
        try {
            val signatureAlgorithm: Signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so the bytes verified are the UTF-8 form of
            // the JSON string.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                (mLog("Signature verification failed."))
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            (mLog("NoSuchAlgorithmException."))
        } catch (e: InvalidKeyException) {
            (mLog("Invalid key specification."))
        } catch (e: SignatureException) {
            (mLog("Signature exception."))
        }
        // Reached only when one of the three caught exceptions occurred, so any such exception
        // counts as an invalid signature.
        return false
    }
}
