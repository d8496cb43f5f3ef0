package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

/**
 * Returns the URL as an Android [Uri]
 */
public fun URL.androidUri(): Uri {
    return Uri.parse(toString())
}

/**
 * Extension for convenience. [URL] has only [URL.getQuery] method, which gives query string but the
 * query would need to be parsed
 */
public fun URL.queryParams(): List<QueryKeyValuePair> {
    val queryParams: MutableList<QueryKeyValuePair> = mutableListOf()
    query?.ifNotNullOrBlank { queryString ->
        queryString
            .split("&")
            .forEach { keyValueComponent: String ->
                val keyValuePair = keyValueComponent.split("=")
                // A pair like "a=b=c" splits into three parts and is dropped with a warning, not
                // kept.
                if (keyValuePair.size > 2) {
                    Log.warn("Unsupported component size: ${keyValuePair.size} ($keyValueComponent)")
                    return@forEach
                }
                val key = keyValuePair[0]
                // "flag" without "=" gives a null value, and "flag=" gives an empty string.
                val value = if (keyValuePair.size == 2) keyValuePair[1] else null
                queryParams.add(QueryKeyValuePair(key, value))
            }
    }
    return queryParams
}

public fun URL.stringWithoutQuery(): String {
    // toURI throws URISyntaxException for URLs that are not valid URIs.
    val oldUri = toURI()
    // Passing null as the query drops it, and the remaining components, including the fragment,
    // are reassembled.
    return URI(
            oldUri.scheme,
            oldUri.userInfo,
            oldUri.host,
            oldUri.port,
            oldUri.path,
            null,
            oldUri.fragment
        ).toString()
}
