package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * News article's sequencer data.
 */
data class NewsArticleSequenceMember(
    @SerializedName("publisher_id")
    val publisherId: String?,
    @SerializedName("content_hash")
    val contentHash: String?,
    /** Indicates in which section the article is */
    @SerializedName("top_section_name")
    val topSectionName: String?,
    /** Indicates the ad slot name to place for this article */
    @SerializedName("ad_slot_name")
    val adSlotName: String?,
)
