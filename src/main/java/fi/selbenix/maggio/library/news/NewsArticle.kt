/*
 * Gson fills the constructor fields from the feed JSON. The transient fields are set after parsing
 * and are skipped by Gson. The derived getters prefer overridden values over feed values, map the
 * layout string to a list cell style, parse the label colour, and choose paywall access from the
 * entitlements and the metered flag.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import java.net.URL
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.util.Date

/**
 * An article of a news feed, read from the feed JSON. The feed's index and publisher id can be
 * replaced by the parser when the feed lacks them; rawValues holds the article's JSON values.
 */
class NewsArticle(
    @SerializedName("title") val title: String? = null,
    @SerializedName("publisher_id") val feedPublisherId: String? = null,
    @SerializedName("content_hash") val contentHash: String? = null,
    @SerializedName("original_index") val feedOriginalIndex: Int? = null,
    @SerializedName("date") val date: Date? = null,
    @SerializedName("updated_date") val updatedDate: Date? = null,
    @SerializedName("kicker") val kicker: String? = null,
    @SerializedName("byline") val byline: String? = null,
    @SerializedName("headline_summary") val headlineSummary: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("status_label_color") val statusLabelColorString: String? = null,
    @SerializedName("list_layout_style") val layoutStyle: String? = null,
    @SerializedName("list_group_title") val listGroupTitle: String? = null,
    @SerializedName("list_image_url") val listImageUrl: String? = null,
    @SerializedName("use_raw_list_image_url") val useRawListImageUrl: Boolean? = null,
    @SerializedName("thumbnail_crop") val thumbnailCrop: NewsThumbnailCrop? = null,
    @SerializedName("image_width") val imageWidth: Int = 0,
    @SerializedName("image_height") val imageHeight: Int = 0,
    @SerializedName("image_crop") val imageCrop: NewsImageCrop? = null,
    @SerializedName("collection_header_title") val collectionTitle: String? = null,
    @SerializedName("collection_header_subtitle") val collectionSubtitle: String? = null,
    @SerializedName("collection_header_icon_asset") val collectionIconAsset: String? = null,
    @SerializedName("children") val children: List<NewsArticle>? = null,
    @SerializedName("access_entitlements") val accessEntitlements: List<String>? = null,
    @SerializedName("metered") val metered: Boolean? = null,
    @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean = false,
    @SerializedName("external_browser_url") val externalBrowserUrl: String? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("swipe_disabled") val swipeDisabled: Boolean = false,
    @SerializedName("offline_enabled") val offlineEnabled: Boolean = false,
    @SerializedName("impression_beacons") val impressionBeacons: List<URL>? = null,
) : NewsItem {
    // Kotlin's @Transient marks the JVM field transient, so Gson neither reads nor writes it.
    @Transient
    var rawValues: Map<String, Any?>? = null

    // The feed the article came from. The swiper uses it to look up the article's tab and to load
    // the matching feed content.
    @Transient
    var sourceFeedUrl: String? = null

    // Read only through originalIndex, where it takes precedence over the feed's index.
    @Transient
    var overriddenOriginalIndex: Int? = null

    // Read only through publisherId, where it takes precedence over the feed's id.
    @Transient
    var overriddenPublisherId: String? = null

    // An override wins over the feed's value. -1 means neither is known, and the article swiper
    // passes that on as no index.
    val originalIndex: Int
        get() = overriddenOriginalIndex ?: feedOriginalIndex ?: -1

    // Empty when neither an override nor the feed gives a publisher id.
    val publisherId: String
        get() = overriddenPublisherId ?: feedPublisherId ?: ""

    val listLayoutStyleType: NewsListCellLayoutStyle
        get() = when (layoutStyle) {
            // A missing style is NONE. Any unlisted string, including a case variant such as
            // "Big", is UNRECOGNIZED rather than an error.
            null -> NewsListCellLayoutStyle.NONE
            "big" -> NewsListCellLayoutStyle.BIG
            "featured" -> NewsListCellLayoutStyle.FEATURED
            "small" -> NewsListCellLayoutStyle.SMALL
            "small_group_item" -> NewsListCellLayoutStyle.SMALL_GROUP_ITEM
            "full_width_text" -> NewsListCellLayoutStyle.FULL_WIDTH_TEXT
            "carousel_card" -> NewsListCellLayoutStyle.CAROUSEL_CARD
            else -> NewsListCellLayoutStyle.UNRECOGNIZED
        }

    override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.ARTICLE

    /**
     * An article without a content hash carries only its id; its content is fetched remotely.
     */
    fun isContentless(): Boolean = contentHash == null

    /**
     * The label colour as an ARGB int, null when it is missing or not a colour.
     */
    fun statusLabelColor(): Int? =
        statusLabelColorString?.let { runCatching { android.graphics.Color.parseColor(it) }.getOrNull() }

    /**
     * Free without entitlements, metered when the feed says so, otherwise only for entitled users.
     */
    fun getMeteredPaywallAccess(): MeteredPaywallAccess = when {
        // A missing or empty entitlement list means free whatever the metered flag says. The
        // metered flag counts only when entitlements exist and only when it is true, so a null
        // flag gives NO_ACCESS.
        accessEntitlements.isNullOrEmpty() -> MeteredPaywallAccess.FREE
        metered == true -> MeteredPaywallAccess.METERED
        else -> MeteredPaywallAccess.NO_ACCESS
    }

    enum class MeteredPaywallAccess {
        FREE,
        METERED,
        NO_ACCESS,
    }
}
