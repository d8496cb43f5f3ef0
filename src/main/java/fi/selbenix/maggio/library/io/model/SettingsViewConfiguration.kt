package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/** The settings view's styling and its extra button groups ("settings_view"). */
data class SettingsViewConfiguration(
    @SerializedName("display_config") val displayConfig: DisplayConfig?,
    @SerializedName("extra_groups") val extraGroups: List<Group>?,
) {
    data class DisplayConfig(
        @SerializedName("toggles") val toggles: Map<String, Toggle>?,
        @SerializedName("buttons") val buttons: Map<String, ButtonDisplayConfig>?,
        @SerializedName("groups_title_font") val groupsTitleFont: FontConfig?,
        @SerializedName("colors") val colors: Colors?,
    )

    data class Toggle(
        @SerializedName("font") val font: FontConfig,
        @SerializedName("selection_color") val selectionColor: ColorGroup,
    )

    data class Colors(
        @SerializedName("groups_title") val groupsTitle: ColorGroup?,
        @SerializedName("help_text") val helpText: ColorGroup?,
        @SerializedName("groups_background") val groupsBackground: ColorGroup,
        @SerializedName("groups_border") val groupsBorder: ColorGroup,
    )

    data class Group(
        @SerializedName("title") val title: String,
        @SerializedName("buttons") val buttons: List<SettingsViewButton>,
        @SerializedName("button_display_config") val buttonDisplayConfig: ButtonDisplayConfig?,
    )
}
