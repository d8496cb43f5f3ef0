package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * How the top bar shows titles: font, size in sp and colour, and the letter case of article and
 * section titles.
 */
data class TitleConfig(
    @SerializedName("font") val font: String,
    @SerializedName("size") val size: Float,
    @SerializedName("color") val colorGroup: ColorGroup,
    @SerializedName("article") val article: ArticleConfig?,
    @SerializedName("section") val section: ArticleConfig?,
)
