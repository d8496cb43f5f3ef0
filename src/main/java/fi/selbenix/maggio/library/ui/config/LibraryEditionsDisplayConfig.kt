package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * How the editions of the library are shown: the buttons of the latest issue.
 */
data class LibraryEditionsDisplayConfig(
    @SerializedName("latest_issue") val latestIssue: LatestIssue,
) {
    /**
     * Non-null in Kotlin, but Gson can leave these null when the JSON lacks them.
     */
    data class LatestIssue(
        @SerializedName("default_button") val defaultButton: ButtonDisplayConfig,
    )
}
