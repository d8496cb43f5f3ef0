package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * @property times between the whole duration
 * @property periodDays e.g. 5 times in 60 days
 */
data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times") val times: Int,
    @SerializedName("period_days") val periodDays: Int,
)
