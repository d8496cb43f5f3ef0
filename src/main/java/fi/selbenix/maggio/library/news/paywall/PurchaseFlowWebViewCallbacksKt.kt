/*
 * Collects a Uri's query parameters into a map that keeps their order, and logs any failure to
 * read the names. For a repeated name, getQueryParameter supplies only the first value.
 */
@file:JvmName("PurchaseFlowWebViewCallbacksKt")

package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

import fi.selbenix.common.Log

import java.util.LinkedHashMap

// Returns null when the query parameter names cannot be read.
fun Uri.getQueryParameters(): Map<String, String>? =
    runCatching {
        queryParameterNames
    }.onFailure {
        Log.warn(it)
    }.getOrNull()?.let { names ->
        val params = LinkedHashMap<String, String>()
        for (name in names) {
            getQueryParameter(name)?.let { params[name] = it }
        }
        params
    }
