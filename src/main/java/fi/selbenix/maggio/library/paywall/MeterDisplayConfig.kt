/*
 * Holds metered-paywall display texts read through Gson; the free-articles text is a plural format
 * string, and the get-access text is optional.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

public data class MeterDisplayConfig(
    @SerializedName("meter_free_articles_text")
    val freeArticlesText: PluralFormatString,

    @SerializedName("meter_get_access_text")
    val getAccessText: String?,
)
