/*
 * Helpers for building HTTP request parts: a Basic authorization header value, and a query string
 * assembled from key-value pairs.
 */
@file:JvmName("NetworkUtils")

package fi.selbenix.common.networking

import android.util.Base64
import fi.selbenix.common.extensions.QueryKeyValuePair

public const val BASIC_AUTH_PREFIX: String = "Basic "

public fun encodeBasicAuthorization(username: String, password: String): String {
    val basicAuth = "$username:$password"
    // The NO_WRAP flag keeps the standard Basic-auth Base64 on a single line, using '+' and '/'.
    val encoded = Base64.encodeToString(basicAuth.toByteArray(), Base64.NO_WRAP)
    return "$BASIC_AUTH_PREFIX$encoded"
}

public fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
    var queryString = ""
    queryParams.forEach { queryKeyValuePair ->
        val key = queryKeyValuePair.key
        val value = queryKeyValuePair.value
        // An ampersand is added only once the string is non-empty, and a null value leaves the key
        // bare. For example, (a,1),(b,null) gives a=1&b. Keys and values are joined as given,
        // without encoding.
        queryString += (if (queryString.isNotEmpty()) "&" else "") + key
        if (value != null) {
            queryString += "="
            queryString += value
        }
    }
    return queryString
}
