package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonIds

/**
 * The top bar of the app config: its colours, logo bar, title and the buttons it offers, each
 * with an asset pack image and a tint.
 */
data class TopBarConfig(
    @SerializedName("background_color") val backgroundColor: ColorGroup?,
    @SerializedName("back_button_color") val backButtonColor: ColorGroup?,
    @SerializedName("title") val titleConfig: TitleConfig?,
    @SerializedName("logo_width") val logoWidth: Float?,
    @SerializedName("logo_bar_height") val logoBarHeight: Float?,
    @SerializedName("logo_bar_button_alignment") val logoBarButtonAlignment: TopBarButtonAlignment?,
    @SerializedName("button_width") val buttonWidth: Float?,
    @SerializedName("button_spacing") val buttonSpacing: Float?,
    @SerializedName("search") val searchConfig: SearchConfig?,
    @SerializedName("settings") val settingsConfig: ButtonConfig?,
    @SerializedName("notifications") val notificationsConfig: ButtonConfig?,
    @SerializedName("downloads") val downloadsConfig: ButtonConfig?,
    @SerializedName("share_article") val shareArticleConfig: ButtonConfig?,
    @SerializedName("bookmark") val bookmarkConfig: BookmarkConfig?,
) {
    /**
     * The asset names the asset pack image; the colour may be missing.
     */
    data class ButtonConfig(
        @SerializedName("asset") val asset: String,
        @SerializedName("color") val colorGroup: ColorGroup?,
    )

    /**
     * Search also carries the URL template for searching, which may be missing.
     */
    data class SearchConfig(
        @SerializedName("asset") val asset: String,
        @SerializedName("color") val searchColorGroup: ColorGroup?,
        @SerializedName("search_base_url_template") val searchBaseUrlTemplate: String?,
    )

    /**
     * A bookmark button needs an image for each state.
     */
    data class BookmarkConfig(
        @SerializedName("selected") val selected: ButtonConfig,
        @SerializedName("unselected") val unselected: ButtonConfig,
    )
}

/**
 * The buttons of a front section's top bar: those the config gives, in the bar's order.
 */
fun TopBarConfig?.frontSectionButtons(): List<String> = listOfNotNull(
    this?.searchConfig?.let { TopBarButtonIds.SEARCH },
    this?.notificationsConfig?.let { TopBarButtonIds.NOTIFICATIONS },
    this?.settingsConfig?.let { TopBarButtonIds.SETTINGS },
)
