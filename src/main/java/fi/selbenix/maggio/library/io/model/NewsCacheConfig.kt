/*
 * Holds the news cache settings that Gson reads from JSON, with manual caching off unless the
 * config turns it on.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class NewsCacheConfig(
    @SerializedName("manual_enabled") private val manualEnabled: Boolean?,
    @SerializedName("manual_explanation") val manualCachingExplanation: String?,
) {
    /**
     * A missing or null manual_enabled key reads as false, which matches default().
     */
    val isManualCachingEnabled: Boolean
        get() = manualEnabled ?: false

    companion object {
        fun default(): NewsCacheConfig = NewsCacheConfig(
            manualEnabled = false,
            manualCachingExplanation = null
        )
    }
}
