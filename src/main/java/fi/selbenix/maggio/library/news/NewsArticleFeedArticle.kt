package fi.selbenix.maggio.library.news

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.util.UUID

/**
 * A news article as its own JSON gives it: the HTML document, the assets and photo galleries it
 * names, its share link and its access rules. rawValues holds the article's JSON values.
 */
class NewsArticleFeedArticle(
    @SerializedName("publisher_id") val publisherId: String,
    @SerializedName("content_hash") val contentHash: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("share_link_url") val shareLinkUrl: String?,
    @SerializedName("content_html_document") val contentHTMLDocument: String?,
    @JsonAdapter(NewsAssetListDeserializer::class)
    @SerializedName("assets") val assets: List<NewsAsset>?,
    @SerializedName("photo_galleries") val photoGalleries: List<List<NewsPhoto>>?,
    @JsonAdapter(RawJsonAdapter::class)
    @SerializedName("analytics_data") val analyticsData: String?,
    @SerializedName("access_entitlements") val accessEntitlements: List<String>?,
    @SerializedName("metered") val metered: Boolean?,
    @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean,
) {
    /**
     * Gson skips transient fields, so this is null after parsing until the reader sets it. Unlike
     * NewsArticle's raw values, it declares non-null values.
     */
    @Transient
    var rawValues: Map<String, Any>? = null

    /**
     * The same for every copy of one version of the article.
     */
    fun uuid(): UUID = UUID.nameUUIDFromBytes("$publisherId/$contentHash".toByteArray())
}
