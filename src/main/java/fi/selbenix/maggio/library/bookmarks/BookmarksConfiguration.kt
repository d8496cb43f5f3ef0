package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

/**
 * Configuration of the bookmarks service.
 *
 * @property url endpoint of the bookmarks API
 */
data class BookmarksConfiguration(
    @SerializedName("url") val url: String?,
)
