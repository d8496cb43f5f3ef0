/*
 * Decodes JSON into ListAPIData. Malformed input is logged and yields empty data instead of
 * throwing.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ListAPIParser(private val parser: Json) {
    fun parse(json: String): ListAPIData {
        return try {
            parser.decodeFromString(json)
        } catch (e: SerializationException) {
            Log.warn(e)
            ListAPIData(emptyMap())
        }
    }
}
