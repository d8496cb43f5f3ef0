package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatProvider {
    private val timeZoneDateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    /**
     * The 'Z' here is a literal letter, not a zone pattern, so the string is read as GMT.
     */
    private val gmtDateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("GMT") }
    /**
     * RFC 3339 formats a date in a consistent way across all implementations. The date includes
     * full precision milliseconds, the seconds and is always formatted in Zulu/UTC. There is no
     * proper noun for this format, but RFC 3339 is a profile for ISO 8601 in DateFormat. We simply
     * call this format RFC 3339.
     */
    private val timestampFormatRFC3339: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * RFC 3339 (ISO 8601) format the time in a consistent way across all implementations. The date includes
     * full precision milliseconds, and is always formatted in Zulu/UTC/GMT
     *
     * @param date The time to format
     * @return An ISO 8601 formatted date string like: "2019-02-14T12:48:02.700Z"
     */
    @Synchronized
    fun formatRFC3339(date: Date): String = timestampFormatRFC3339.format(date.time)

    @Synchronized
    @Throws(ParseException::class)
    fun parseRFC3339(dateString: String): Date? = timestampFormatRFC3339.parse(dateString)

    @Synchronized
    @Throws(ParseException::class)
    fun parseWithTimeZone(s: String?): Date? = s?.let { timeZoneDateFormat.parse(it) }

    @Synchronized
    @Throws(ParseException::class)
    fun parseWithoutTimeZone(dateString: String): Date? {
        // A blank string gives null instead of a ParseException.
        if (dateString.isBlank()) return null
        return gmtDateFormat.parse(dateString)
    }
}
