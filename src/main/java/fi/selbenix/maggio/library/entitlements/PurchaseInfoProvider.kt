package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.io.model.IapProducts

/** What the user has bought, and what the app offers. */
interface PurchaseInfoProvider

/**
 * Holds the purchases gateway and the offered products; it declares no members of its own.
 */
class PurchaseInfoProviderImpl(
	private val gateway: PurchasedProductsGateway,
	private val iapProducts: IapProducts,
) : PurchaseInfoProvider
