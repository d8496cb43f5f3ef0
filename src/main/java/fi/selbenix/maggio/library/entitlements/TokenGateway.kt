package fi.selbenix.maggio.library.entitlements

/**
 * Storage of the user's entitlements token.
 */
interface TokenGateway {
	/**
	 * Null means no token; assigning replaces the one held.
	 */
	var token: String?
}
