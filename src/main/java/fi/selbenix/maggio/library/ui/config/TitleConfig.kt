package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * How the top bar shows article and section titles.
 */
data class TitleConfig(
    @SerializedName("article") val article: ArticleConfig?,
    @SerializedName("section") val section: ArticleConfig?,
)
