/*
 * Chooses between the Gson-deserialized "one" and "other" formats and formats the count with
 * Locale.ROOT.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName
import java.util.Locale

class PluralFormatString(
    @SerializedName("other") private val otherFormat: String,
    @SerializedName("one") private val oneFormat: String?,
) {
    fun formattedForCount(count: Int): String = when (count) {
        // A count of 1 uses "one" unless it is null. Counts of 0, 2 and negatives all use "other".
        1 -> oneFormat?.format(Locale.ROOT, count) ?: otherFormat.format(Locale.ROOT, count)
        else -> otherFormat.format(Locale.ROOT, count)
    }
}
