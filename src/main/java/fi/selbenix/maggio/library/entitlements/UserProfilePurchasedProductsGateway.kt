package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/**
 * Keeps the Play purchases in the user profile, where the entitlements request reads them.
 */
object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {
	/**
	 * Until configure is called, reads give null and writes are dropped.
	 */
	private var userProfile: UserProfile? = null

	/**
	 * A later call replaces the profile; nothing is carried over from the previous one.
	 */
	fun configure(userProfile: UserProfile) {
		this.userProfile = userProfile
	}

	fun isConfigured(): Boolean = userProfile != null

	override var purchasedProducts: InAppPurchaseDescriptions?
		get() = userProfile?.inAppPurchaseDescriptions
		set(value) {
			userProfile?.inAppPurchaseDescriptions = value
		}
}
