/*
 * Read and write access to the stored purchase descriptions, which may be null.
 */
package fi.selbenix.maggio.library.entitlements

interface PurchasedProductsGateway {
	var purchasedProducts: InAppPurchaseDescriptions?
}
