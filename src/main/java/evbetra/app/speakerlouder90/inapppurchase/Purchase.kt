package evbetra.app.speakerlouder90.inapppurchase

/**
 * A purchase found by IabHelper's inventory query; sku is the product id.
 */
class Purchase(val sku: String)
