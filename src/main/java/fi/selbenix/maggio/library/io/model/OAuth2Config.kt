/*
 * Holds an OAuth2 client configuration read from a JSON object, together with the parser that
 * builds it. The companion parse checks required fields in a fixed order: flow, authorization_url,
 * client_id, scope and token_url. It stops with null at the first one that is missing or invalid.
 * After that it reads optional sections that fall back to defaults, null or empty maps. Small
 * wrapper types keep strings such as client id, scope and secret apart, and sealed types separate
 * the three endpoint URLs and the two flows, with UsernamePathElement.parse called from parse to
 * turn a JSON array into a path.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable result of parse. Only revocationUrl, usernameSource and oldAuthenticationAlert are
 * nullable; extraParameters and consentExtraParameters are empty maps, not null, when their JSON
 * sections are absent.
 */
data class OAuth2Config(
    val authorizationUrl: AuthUrl.Authorization,
    val revocationUrl: AuthUrl.Revocation?,
    val tokenUrl: AuthUrl.Token,
    val clientId: ClientId,
    val editionsDownloadToken: EditionsDownloadToken,
    val flow: Flow,
    val scope: Scope,
    val shouldUseNonce: Boolean,
    val usernameSource: Pair<UsernameToken, List<UsernamePathElement>>?,
    val extraParameters: Map<ExtraParameterName, ExtraParameterValue>,
    val consentExtraParameters: ConsentExtraParameters,
    val oldAuthenticationAlert: OldAuthenticationAlert?,
) {

    /**
     * Each endpoint has its own subtype, so a Token cannot be passed where an Authorization is
     * expected, while code that needs only the address can read url through the interface.
     */
    sealed interface AuthUrl {
        val url: URL

        data class Authorization(override val url: URL): AuthUrl

        data class Token(override val url: URL): AuthUrl

        data class Revocation(override val url: URL): AuthUrl
    }

    /**
     * value is the exact string that parse matches against editions_download_token; any other
     * present string makes parse return null.
     */
    enum class EditionsDownloadToken(val value: String) {
        ACCESS("access"),
        ID("id"),
    }

    /**
     * Wrapping the string in its own type keeps a client id from being passed where a scope or
     * secret is expected.
     */
    data class ClientId(val value: String)

    data class AuthorizationCodeFlow(val clientSecret: ClientSecret)

    /**
     * Pkce carries no data; only AuthorizationCode holds a ClientSecret, which parse requires when
     * the flow type is authorization_code.
     */
    sealed class Flow {
        data object Pkce : Flow()
        data class AuthorizationCode(val authorizationCodeFlow: AuthorizationCodeFlow): Flow()
    }

    data class ClientSecret(val value: String)

    data class Scope(val value: String)

    /**
     * One entry of the username path: Key comes from a JSON string element of the path array,
     * Index from an integer element.
     */
    sealed class UsernamePathElement {
        data class Key(val key: String) : UsernamePathElement()
        data class Index(val index: Int) : UsernamePathElement()

        companion object {
            /**
             * Converts the array elements in order, so ["user", 0, "name"] becomes [Key("user"),
             * Index(0), Key("name")]; an empty array yields an empty list, not null.
             */
            fun parse(rawPath: JSONArray): List<UsernamePathElement>? {
                val path = mutableListOf<UsernamePathElement>()
                for (index in 0 until rawPath.length()) {
                    val value = rawPath.get(index)

                    // Any element that is neither a String nor an Int, such as a boolean, a nested
                    // object or a number held as Long or Double, logs a warning and rejects the
                    // whole path rather than skipping that element.
                    when (value) {
                        is String -> {
                            path.add(Key(value))
                        }
                        is Int -> {
                            path.add(Index(value))
                        }
                        else -> {
                            Log.warn { invalidPathElementMessage(value) }

                            return null
                        }
                    }
                }

                return path
            }

            private fun invalidPathElementMessage(value: Any) =
                "Invalid path element: $value"
        }
    }

    /**
     * Holds the same strings as EditionsDownloadToken but is a separate type; an unknown
     * username.token makes only the username section null, not the whole config.
     */
    enum class UsernameToken(val value: String) {
        ACCESS("access"),
        ID("id"),
    }

    /**
     * All four texts are optional; parse builds this whenever old_authentication_alert is a JSON
     * object, even one with none of these keys.
     */
    data class OldAuthenticationAlert(
        val closeButtonTitle: String?,
        val logInButtonTitle: String?,
        val message: String?,
        val title: String?,
    )

    /**
     * Name and value are distinct wrapper types, so the extraParameters map cannot be filled with
     * the two strings swapped.
     */
    data class ExtraParameterName(val value: String)
    data class ExtraParameterValue(val value: String)

    /**
     * The outer key is an entry name from consent_extra_parameters; its ConsentKeyExtraParameters
     * holds one string map read from the entry's "true" member and one from its "false" member.
     */
    data class ConsentExtraParameters(val keyParameters: Map<String, ConsentKeyExtraParameters>)
    data class ConsentKeyExtraParameters(val hasConsent: Map<String, String>, val noConsent: Map<String, String>)

    /**
     * Holds parse together with the JSON keys, accepted values and warning texts it uses.
     */
    companion object {
        /**
         * Returns null, after logging, when a required field is missing or invalid: flow, flow
         * type, client secret for authorization_code, authorization_url, client_id, scope or
         * token_url, or when a present revocation_url is malformed. Otherwise optional sections
         * fall back to null or empty values instead.
         */
        fun parse(json: JSONObject): OAuth2Config? {
            // Because flow is read first, a config missing both flow and another required field
            // logs only the flow warning.
            val flowJson = json.optJSONObject(FLOW_KEY)

            if (flowJson == null) {
                Log.warn { flowMissingMessage }

                return null
            }

            val flowType = flowJson.optStringOrNull(FLOW_TYPE_KEY)

            if (flowType == null) {
                Log.warn { flowTypeMissingMessage(flowJson) }

                return null
            }

            // The type string is compared exactly, so "PKCE" in capitals does not match and falls
            // to the else branch.
            val flow: Flow = when (flowType) {
                FLOW_PKCE_VALUE -> {
                    Flow.Pkce
                }
                FLOW_AUTHORIZATION_CODE_FLOW_VALUE -> {
                    val clientSecret = flowJson.optStringOrNull(FLOW_CLIENT_SECRET_KEY)

                    if (clientSecret == null) {
                        Log.warn { clientSecretMissingMessage(flowJson) }

                        return null
                    }

                    Flow.AuthorizationCode(
                        AuthorizationCodeFlow(
                            ClientSecret(
                                value = clientSecret
                            )
                        )
                    )
                }
                else -> {
                    // Any other flow type ends parsing here with null.
                    return null
                }
            }

            // Each required field below logs its own message and returns null before any later
            // field is examined.
            val authorizationUrlString = json.optStringOrNull(AUTHORIZATION_URL_KEY)

            if (authorizationUrlString == null) {
                Log.warn { authorizationUrlMissingMessage }

                return null
            }

            // URL(...) throws MalformedURLException on a malformed string, so parseUrl logs it
            // and parse returns null. The same holds for the token and revocation URLs.
            val authorizationUrl = AuthUrl.Authorization(parseUrl(authorizationUrlString) ?: return null)

            val clientIdString = json.optStringOrNull(CLIENT_ID_KEY)

            if (clientIdString == null) {
                Log.warn { clientIdMissingMessage }

                return null
            }

            val clientId = ClientId(value = clientIdString)

            val scopeString = json.optStringOrNull(SCOPE_KEY)

            if (scopeString == null) {
                Log.warn { scopeMissingMessage }

                return null
            }

            val scope = Scope(value = scopeString)

            val tokenUrlString = json.optStringOrNull(TOKEN_URL_KEY)

            if (tokenUrlString == null) {
                Log.warn { tokenUrlMissingMessage }

                return null
            }

            val tokenUrl = AuthUrl.Token(parseUrl(tokenUrlString) ?: return null)

            // Optional field: when absent it defaults to ACCESS, but a present value must be
            // "access" or "id"; for example "refresh" logs a warning and fails the whole parse.
            val editionsDownloadTokenString = json.optStringOrNull(EDITIONS_DOWNLOAD_TOKEN_KEY)

            val editionsDownloadToken = if (editionsDownloadTokenString != null) {
                val resolvedToken = EditionsDownloadToken.entries
                    .firstOrNull { it.value == editionsDownloadTokenString }

                if (resolvedToken == null) {
                    Log.warn { invalidEditionsTokenMessage(editionsDownloadTokenString) }

                    return null
                }

                resolvedToken
            } else {
                EditionsDownloadToken.ACCESS
            }

            // Unlike the required URLs, a missing revocation_url is allowed and gives null, but a
            // present malformed one still fails the parse through parseUrl.
            val revocationUrlString = json.optStringOrNull(REVOCATION_URL_KEY)

            val revocationUrl = if (revocationUrlString != null) {
                AuthUrl.Revocation(parseUrl(revocationUrlString) ?: return null)
            } else {
                null
            }

            // optBoolean gives false when the key is absent or cannot be read as a boolean.
            val shouldUseNonce = json.optBoolean(SHOULD_USE_NONCE_KEY)

            // The username section is all-or-nothing: token and path must both parse, otherwise a
            // warning is logged and usernameSource is null while the rest of the config still
            // parses.
            val usernameSource = json.optJSONObject(USERNAME_SOURCE_KEY)?.let { rawUsername ->
                val parsedUsername = run {
                    // A missing token and an unknown token string both give null here; for example
                    // "refresh" matches no UsernameToken entry.
                    val token = rawUsername.optStringOrNull(USERNAME_TOKEN_KEY)?.run {
                        UsernameToken.entries.firstOrNull { it.value == this }
                    }

                    val path = rawUsername.optJSONArray(USERNAME_PATH_KEY)?.let {
                        UsernamePathElement.parse(it)
                    }

                    if ((token != null) && (path != null)) {
                        (token to path)
                    } else {
                        null
                    }
                }

                // return@let leaves only the let block, so parse itself carries on with the next
                // section.
                if (parsedUsername == null) {
                    Log.warn { invalidUsernameMessage }

                    return@let null
                }

                parsedUsername
            }

            // Builds a flat name-to-value map; for example
            // {"prompt":{"type":"fixed","value":"login"}} yields ExtraParameterName("prompt")
            // mapped to ExtraParameterValue("login").
            val extraParametersJson = json.optJSONObject(EXTRA_PARAMETERS_KEY)

            val extraParameters: Map<ExtraParameterName, ExtraParameterValue> = if (extraParametersJson != null) {
                buildMap {
                    for (extraParameterName in extraParametersJson.keys()) {
                        // Entries that are not objects, that lack a type, or that are fixed but
                        // lack a value are skipped without a log; only an unknown type is logged,
                        // and it is skipped as well.
                        val extraParameterContents = extraParametersJson.optJSONObject(extraParameterName)
                            ?: continue

                        val extraParameterValueType = extraParameterContents.optStringOrNull(EXTRA_PARAMETER_TYPE_KEY)
                            ?: continue

                        when (extraParameterValueType) {
                            EXTRA_PARAMETER_TYPE_FIXED -> {
                                val fixedValue = extraParameterContents.optStringOrNull(EXTRA_PARAMETER_FIXED_VALUE_KEY)
                                    ?: continue

                                this[ExtraParameterName(extraParameterName)] = ExtraParameterValue(fixedValue)
                            }
                            else -> {
                                Log.warn { unknownTypeMessage(extraParameterValueType) }

                                continue
                            }
                        }
                    }
                }
            } else {
                mapOf()
            }

            // Each entry's "true" and "false" objects become string maps; a missing one becomes an
            // empty map, and an entry that is not an object is skipped.
            val consentExtraParametersJson = json.optJSONObject(CONSENT_EXTRA_PARAMETERS_KEY)
            val consentExtraParameters = ConsentExtraParameters(
                if (consentExtraParametersJson != null) {
                    buildMap {
                        for (keyName in consentExtraParametersJson.keys()) {
                            val key = consentExtraParametersJson.optJSONObject(keyName) ?: continue

                            val parameters = ConsentKeyExtraParameters(
                                key.optJSONObject(CONSENT_EXTRA_PARAMETERS_HAS_CONSENT_KEY)?.let { hasConsentJson ->
                                    buildMap {
                                        for (hasConsentKeyName in hasConsentJson.keys()) {
                                            // optString turns non-string values into their text,
                                            // so a number 1 is stored as "1".
                                            put(hasConsentKeyName, hasConsentJson.optString(hasConsentKeyName))
                                        }
                                    }
                                } ?: emptyMap(),
                                key.optJSONObject(CONSENT_EXTRA_PARAMETERS_NO_CONSENT_KEY)?.let { withoutConsentJson ->
                                    buildMap {
                                        for (withoutConsentKey in withoutConsentJson.keys()) {
                                            put(withoutConsentKey, withoutConsentJson.optString(withoutConsentKey))
                                        }
                                    }
                                } ?: emptyMap(),
                            )

                            // An entry whose object has neither "true" nor "false" is still
                            // stored, with two empty maps.
                            put(keyName, parameters)
                        }
                    }
                } else {
                    mapOf()
                }
            )

            val oldAuthenticationAlertJson = json.optJSONObject(OLD_AUTHENTICATION_ALERT_KEY)

            // Each text is looked up on its own, so an alert object that sets only some of them
            // keeps null for the rest.
            val oldAuthenticationAlert = oldAuthenticationAlertJson?.let {
                OldAuthenticationAlert(
                    closeButtonTitle = it.optStringOrNull(OLD_AUTHENTICATION_ALERT_CLOSE_BUTTON_TITLE_KEY),
                    logInButtonTitle = it.optStringOrNull(OLD_AUTHENTICATION_ALERT_LOG_IN_BUTTON_TITLE_KEY),
                    message = it.optStringOrNull(OLD_AUTHENTICATION_ALERT_MESSAGE_KEY),
                    title = it.optStringOrNull(OLD_AUTHENTICATION_ALERT_TITLE_KEY),
                )
            }

            // Reached only after every required field has passed; problems in optional sections
            // have already been turned into defaults, null or skipped entries.
            return OAuth2Config(
                authorizationUrl = authorizationUrl,
                revocationUrl = revocationUrl,
                tokenUrl = tokenUrl,
                clientId = clientId,
                editionsDownloadToken = editionsDownloadToken,
                flow = flow,
                scope = scope,
                shouldUseNonce = shouldUseNonce,
                usernameSource = usernameSource,
                extraParameters = extraParameters,
                consentExtraParameters = consentExtraParameters,
                oldAuthenticationAlert = oldAuthenticationAlert,
            )
        }

        /**
         * FLOW_TYPE_KEY and EXTRA_PARAMETER_TYPE_KEY share the key "type" but are read from
         * different JSON objects, the flow object and each extra-parameter entry.
         */
        private const val FLOW_KEY = "flow"
        private const val FLOW_TYPE_KEY = "type"
        private const val FLOW_PKCE_VALUE = "pkce"
        private const val FLOW_AUTHORIZATION_CODE_FLOW_VALUE = "authorization_code"
        private const val FLOW_CLIENT_SECRET_KEY = "client_secret"
        private const val AUTHORIZATION_URL_KEY = "authorization_url"
        private const val CLIENT_ID_KEY = "client_id"
        private const val EDITIONS_DOWNLOAD_TOKEN_KEY = "editions_download_token"
        private const val SCOPE_KEY = "scope"
        private const val TOKEN_URL_KEY = "token_url"
        private const val REVOCATION_URL_KEY = "revocation_url"
        private const val SHOULD_USE_NONCE_KEY = "should_use_nonce"
        private const val USERNAME_SOURCE_KEY = "username"
        private const val USERNAME_TOKEN_KEY = "token"
        private const val USERNAME_PATH_KEY = "path"
        private const val EXTRA_PARAMETERS_KEY = "extra_parameters"
        private const val EXTRA_PARAMETER_TYPE_KEY = "type"
        private const val EXTRA_PARAMETER_FIXED_VALUE_KEY = "value"
        private const val EXTRA_PARAMETER_TYPE_FIXED = "fixed"
        private const val CONSENT_EXTRA_PARAMETERS_KEY = "consent_extra_parameters"
        /**
         * The consent branches are JSON member names spelled "true" and "false", not boolean
         * values.
         */
        private const val CONSENT_EXTRA_PARAMETERS_HAS_CONSENT_KEY = "true"
        private const val CONSENT_EXTRA_PARAMETERS_NO_CONSENT_KEY = "false"
        private const val OLD_AUTHENTICATION_ALERT_KEY = "old_authentication_alert"
        private const val OLD_AUTHENTICATION_ALERT_CLOSE_BUTTON_TITLE_KEY = "close_title"
        private const val OLD_AUTHENTICATION_ALERT_LOG_IN_BUTTON_TITLE_KEY = "log_in_title"
        private const val OLD_AUTHENTICATION_ALERT_MESSAGE_KEY = "message"
        private const val OLD_AUTHENTICATION_ALERT_TITLE_KEY = "title"

        /**
         * These texts are passed to Log.warn inside lambdas; the messages that take a JSONObject
         * include the whole flow object in the warning.
         */
        private val flowMissingMessage = "Flow missing"
        private fun flowTypeMissingMessage(flowJson: JSONObject) =
            "Flow type missing: $flowJson"
        private val authorizationUrlMissingMessage = "Authorization URL missing"
        private val clientIdMissingMessage = "Client id missing"
        private val scopeMissingMessage = "Scope missing"
        private val tokenUrlMissingMessage = "Token URL missing"
        private val invalidUsernameMessage =
            "Failed to parse oauth2.$USERNAME_SOURCE_KEY: must contain $USERNAME_TOKEN_KEY (string) and $USERNAME_PATH_KEY (array of strings/ints)"

        private fun unknownTypeMessage(type: String) =
            "Unknown type: $type"
        private fun clientSecretMissingMessage(flowJson: JSONObject) =
            "Client secret missing missing: $flowJson"

        private fun invalidEditionsTokenMessage(token: String) =
            "Invalid Editions download token: $token"

        /**
         * Only MalformedURLException is caught, and the returned null is turned by each caller
         * into an early return from parse.
         */
        private fun parseUrl(urlString: String): URL? =
            try {
                URL(urlString)
            } catch (e: MalformedURLException) {
                Log.warn { "Invalid URL: $urlString" }
                null
            }
    }
}
