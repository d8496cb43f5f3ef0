/*
 * Review-prompt thresholds and texts, read by Gson from the snake_case keys named in the
 * annotations.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptConfig(
    @SerializedName("minimum_days_between_prompts") val minimumDaysBetweenPrompts: Int,
    @SerializedName("editions_issues_read") val editionsIssuesRead: Int,
    @SerializedName("app_launches") val appLaunches: ReviewPromptAppLaunchesConfig,
    @SerializedName("text_config") val textConfig: ReviewPromptTextConfig,
)
