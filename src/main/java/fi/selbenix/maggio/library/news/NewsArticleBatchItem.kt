package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * One entry of a batch of the article sequence script: an article, its top section's name and the
 * ad slot shown after it, if any.
 */
class NewsArticleBatchItem(
    @SerializedName("publisher_id") val publisherId: String?,
    @SerializedName("content_hash") val contentHash: String?,
    @SerializedName("top_section_name") val topSectionName: String?,
    @SerializedName("ad_slot_name") val adSlotName: String?,
)
