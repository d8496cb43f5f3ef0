package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/**
 * The list API of the app config: its base URL and the list ids by purpose (e.g.
 * "saved-articles").
 */
class BookshelfListConfig(
    @SerializedName("base_url") private val baseUrl: String,
    @SerializedName("list_ids") private val listIds: Map<String, String>,
) {
    fun getBaseUrl(): String = baseUrl

    /**
     * Maps a purpose to a list id, for example "saved-articles" to its id.
     */
    fun getListIds(): Map<String, String> = listIds
}
