package evbetra.app.speakerlouder90.inapppurchase

import com.android.billingclient.api.BillingClient

/**
 * Outcome of an IabHelper operation: a billing response code (OK is success) and its message.
 */
class IabResult(private val response: Int, private val message: String) {
    val isSuccess: Boolean
        get() = response == BillingClient.BillingResponseCode.OK

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String {
        return "IabResult: $message (response: $response)"
    }
}
