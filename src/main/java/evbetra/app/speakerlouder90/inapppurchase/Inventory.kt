package evbetra.app.speakerlouder90.inapppurchase

/**
 * The purchases an inventory query found, in the order the billing client listed them.
 */
class Inventory {
    private val purchases = ArrayList<Purchase>()

    fun getAllPurchases(): List<Purchase> {
        return purchases
    }

    internal fun addPurchase(purchase: Purchase) {
        purchases.add(purchase)
    }
}
