/*
 * Gson-mapped news feed item for a banner ad that reports type AD; ad_data goes through
 * RawJsonAdapter and may be null, while ad_provider and id are declared non-null.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.util.UUID

class NewsBannerAd(
	@SerializedName("ad_provider")
	val adProvider: String,
	@JsonAdapter(RawJsonAdapter::class)
	@SerializedName("ad_data")
	val adData: String?,
	@SerializedName("id")
	val id: UUID,
) : NewsItem {
	override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.AD
}
