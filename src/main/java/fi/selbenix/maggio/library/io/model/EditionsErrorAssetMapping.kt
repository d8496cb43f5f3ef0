/*
 * Turns a JSON object whose keys are error ID strings and whose values are screen names into a map
 * from ErrorId to AssetPackHtmlFile, so that a download error can be matched to an HTML screen.
 * parse works in three passes: it keeps only the string values, translates each value to an asset,
 * and then translates each key to an ErrorId. Any failure in the last two passes is logged and
 * makes the whole result null. ErrorId.fromException folds DownloadInfoException cases into the
 * same IDs.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import org.json.JSONObject

data class EditionsErrorAssetMapping(
    val mapping: Map<ErrorId, AssetPackHtmlFile>,
) {
    companion object {
        fun parse(json: JSONObject): EditionsErrorAssetMapping? {
            // Keys whose value is not a String, such as numbers, objects or null, are dropped
            // silently rather than rejected; for example, {"no_token":"paywall","x":1} keeps only
            // no_token.
            val map = json
                .keys()
                .asSequence()
                .mapNotNull { key ->
                    when (val value = json.opt(key)) {
                        is String -> key to value
                        else -> null
                    }
                }
                .toMap()

            // Empty covers both an empty object and an object with no string values at all.
            if (map.isEmpty()) {
                Log.error { "Got a mapping config but it contains invalid data: $json" }
                return null
            }

            val assets = map.mapValues { entry ->
                when (entry.value) {
                    "paywall" -> AssetPackHtmlFile.PaywallScreen
                    "register" -> AssetPackHtmlFile.Register
                    "sign-in" -> AssetPackHtmlFile.SignInScreen
                    else -> {
                        // Because mapValues is inline, this return exits parse itself, not just
                        // the lambda, so one unknown screen name discards every other entry too.
                        Log.error { "Unsupported mapping: ${entry.value}" }
                        return null
                    }
                }
            }

            val errorMap =
                assets
                    .map { entry ->
                        val errorId = ErrorId.fromString(entry.key)
                        // The same all-or-nothing rule applies to keys: one unrecognised key makes
                        // parse return null.
                        if (errorId == null) {
                            Log.error { "Unknown error ID: ${entry.key}" }
                            return null
                        }

                        errorId to entry.value
                    }
                    .toMap()

            return EditionsErrorAssetMapping(mapping = errorMap)
        }
    }

    sealed class ErrorId {
        data object NoToken : ErrorId()
        data object NoEntitlements : ErrorId()
        data object EntitlementsExpired : ErrorId()
        data object InvalidEntitlements : ErrorId()
        data object InternalError : ErrorId()

        companion object {
            fun fromString(string: String): ErrorId? {
                // Matching is exact and case-sensitive, so "No_Token" yields null.
                return when (string) {
                    "no_token" -> NoToken
                    "no_entitlements" -> NoEntitlements
                    "entitlements_expired" -> EntitlementsExpired
                    "invalid_entitlements" -> InvalidEntitlements
                    "internal_error" -> InternalError
                    else -> null
                }
            }

            fun fromException(exception: DownloadInfoException): ErrorId {
                // The when has no else, so each new DownloadInfoException case must be added here
                // to keep it exhaustive.
                return when (exception) {
                    DownloadInfoException.NoToken -> NoToken
                    DownloadInfoException.NoEntitlements -> NoEntitlements
                    DownloadInfoException.EntitlementsExpired -> EntitlementsExpired
                    DownloadInfoException.InvalidEntitlements -> InvalidEntitlements
                    // Network and Unknown both become InternalError, so one internal_error entry
                    // in the mapping covers both.
                    DownloadInfoException.Network -> InternalError
                    DownloadInfoException.Unknown -> InternalError
                }
            }
        }
    }
}
