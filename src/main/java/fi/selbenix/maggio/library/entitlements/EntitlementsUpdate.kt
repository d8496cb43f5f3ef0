/*
 * Outcome of an entitlements update: the returned JWT, which may be null, or the exception.
 */
package fi.selbenix.maggio.library.entitlements

sealed class EntitlementsUpdate {
	data class Success(val jwt: String?) : EntitlementsUpdate()
	data class Failure(val exception: Exception) : EntitlementsUpdate()
}
