/*
 * Describes one tab group read by Gson from the JSON keys in the annotations, where every field
 * except name and icon may be absent. The group's kind is not stored directly but derived from
 * which optional fields are set.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("icon") val icon: String,

    @SerializedName("tabs") val tabs: ArrayList<String>? = null,

    @SerializedName("search_base_url") val searchBaseUrl: String? = null,

    // feed editing
    @SerializedName("feed_selection_no_feeds_html_asset") val feedSelectionNoFeedsHTMLAsset: String? = null,
    @SerializedName("feed_selection_editor_html_asset") val feedSelectionEditorHTMLAsset: String? = null,
    @SerializedName("feed_merge_function_asset") val feedMergeFunctionAsset: String? = null,
    @SerializedName("feed_merge_function_feed_identifier") val feedMergeFunctionFeedIdentifier: String? = null,
    @SerializedName("search_feed_identifier") val searchFeedId: String? = null,

    @SerializedName("type") private val _type: String? = null,

    @SerializedName("books_tabs") val booksTabs: List<String>? = null,
) {
    enum class Type {
        GROUP,
        EDITABLE_FEED,
        SEARCH,
        BOOKS,
    }

    /**
     * Checks run in order, so an editor asset wins over a search URL and both win over the raw
     * "books" value; a config with both feedSelectionEditorHTMLAsset and searchBaseUrl set is
     * EDITABLE_FEED.
     */
    val type: Type get() = when {
        feedSelectionEditorHTMLAsset != null -> Type.EDITABLE_FEED
        searchBaseUrl != null -> Type.SEARCH
        this._type == "books" -> Type.BOOKS
        else -> Type.GROUP
    }

    /**
     * A missing tabs list counts as not containing the id.
     */
    fun hasTabId(tabId: String) = this.tabs?.contains(tabId) ?: false
}
