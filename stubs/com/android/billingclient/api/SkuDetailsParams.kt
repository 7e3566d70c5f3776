// Stand-in for the Play Billing library (not served here): which products a details query asks for.
package com.android.billingclient.api

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String? = null

        fun setSkusList(skusList: List<String?>): Builder {
            skus = skusList.filterNotNull()
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, requireNotNull(type) { "SKU type must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
