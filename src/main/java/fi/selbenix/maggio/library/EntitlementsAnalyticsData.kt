package fi.selbenix.maggio.library

/**
 * The attributes that the entitlements server sends about the user with a successful response.
 */
typealias EntitlementsAnalyticsData = Map<String, Any>

/**
 * Null when user_id is missing or is not a string.
 */
val EntitlementsAnalyticsData.userId: String?
    get() = this["user_id"] as? String

/**
 * A 401 from the entitlements server that asks the app to sign the user out.
 */
typealias UnauthorizedResponse = Unit
