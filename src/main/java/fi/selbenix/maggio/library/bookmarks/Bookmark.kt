package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

import java.net.URL

data class Bookmark(
    @SerializedName("description") val description: String,
    @SerializedName("issue_uuid") val issueUuid: String,
    @SerializedName("page_number") val pageNumber: Int,
    @SerializedName("thumbnail_url") val thumbnailUrl: URL?,
) {

    // Two bookmarks are equal, if they're on the same page/issue. This is to make it
    // easier to compare lists etc.
    override fun equals(other: Any?): Boolean {
        other ?: return false
        if (other !is Bookmark) {
            return false
        }
        return (this.issueUuid == other.issueUuid && this.pageNumber == other.pageNumber)
    }

    override fun hashCode(): Int {
        var result = description.hashCode()
        result = 31 * result + issueUuid.hashCode()
        result = 31 * result + pageNumber
        result = 31 * result + (thumbnailUrl?.hashCode() ?: 0)
        return result
    }
}
