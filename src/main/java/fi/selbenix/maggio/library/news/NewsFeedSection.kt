/*
 * Gson-mapped section metadata with an optional color group and name.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

data class NewsFeedSection(
    @SerializedName("background_color") val backgroundColor: ColorGroup?,
    @SerializedName("name") val name: String?,
)
