package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DateFormats {
    /**
     * New instances on each call, since a DateFormat is not thread-safe: ISO 8601 with a zone
     * offset, then with milliseconds, then a plain date.
     */
    fun formats(): List<DateFormat> =
        listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd").map {
            // Parsed in UTC, so a plain date is midnight UTC. Locale.US keeps parsing independent
            // of the device locale.
            SimpleDateFormat(it, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
}
