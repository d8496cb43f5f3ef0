@file:JvmName("DateParserKt")

package fi.selbenix.common.appconfig

import fi.selbenix.common.Log
import java.text.DateFormat
import java.util.Date

fun parseDate(formats: List<DateFormat>, dateString: String): Date? {
  for ((i, it) in formats.withIndex()) {
    // Parse failures are swallowed so the next format can be tried.
    val parsed = try { it.parse(dateString) } catch (e: Throwable) { null }
    if (parsed != null) {
      // Warn when the first formatter could not parse the date and a fallback was needed.
      if (i > 0) Log.warn { "Fallback formatter used! Formatter index: $i" }
      return parsed
    }
  }
  // Empty format list or no matching format yields null.
  return null
}
