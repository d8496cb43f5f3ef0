/*
 * Exposes the profile's distfreeToken as the gateway token; reads and writes go straight to the
 * profile.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

class DistFreeTokenGateway(private val userProfile: UserProfile) : TokenGateway {
	override var token: String?
		get() = userProfile.distfreeToken
		set(value) {
			userProfile.distfreeToken = value
		}
}
