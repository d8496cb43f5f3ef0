/*
 * Shares one Gson instance with default settings, created lazily the first time defaultGson is
 * read.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson

object GsonProvider {
    val defaultGson: Gson by lazy { Gson() }
}
