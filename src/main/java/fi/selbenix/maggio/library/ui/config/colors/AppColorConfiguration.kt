package fi.selbenix.maggio.library.ui.config.colors

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The colours of the app config; a missing colour takes the app's default.
 */
data class AppColorConfiguration(
    @SerializedName("accent") val colorAccent: ColorGroup?,
    @SerializedName("library_tint") val libraryTintColor: ColorGroup?,
    @SerializedName("library_background") val libraryBackgroundColor: ColorGroup?,
    @SerializedName("primary_button_tint") val primaryButtonTintColor: ColorGroup?,
    @SerializedName("primary_button_text") val primaryButtonTextColor: ColorGroup?,
    @SerializedName("primary_button_disabled_text") val primaryButtonDisabledTextColor: ColorGroup?,
    @SerializedName("primary_button_background") val primaryButtonBackgroundColor: ColorGroup?,
    @SerializedName("tab_bar") val tabBar: TabBarColorConfiguration?,
)
