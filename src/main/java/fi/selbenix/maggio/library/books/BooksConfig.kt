package fi.selbenix.maggio.library.books

import com.google.gson.annotations.SerializedName

/**
 * The book library of the app config: how a book's detail view looks.
 */
data class BooksConfig(
    @SerializedName("detail_view") val detailView: DetailView?,
) {
    /**
     * Every field is nullable: Gson leaves a key missing from the config as null.
     */
    data class DetailView(
        @SerializedName("show_blurred_background") val showBlurredBackground: Boolean?,
        @SerializedName("default_cover_width") val defaultCoverWidth: Double?,
        @SerializedName("default_cover_height") val defaultCoverHeight: Double?,
    )
}
