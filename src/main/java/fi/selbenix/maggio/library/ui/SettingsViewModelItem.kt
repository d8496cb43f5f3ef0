/*
 * Defines the closed set of row models a settings list can hold, where each subclass passes a
 * fixed SettingsItemType to the base so callers can branch on itemType.
 */
package fi.selbenix.maggio.library.ui

import android.text.SpannableString

sealed class SettingsViewModelItem(val itemType: SettingsItemType) {
    data class Toggle(
        val title: String,
        val description: String,
        val toggleStrings: List<String>,
        val selectedIndex: Int,
        val toggleType: ToggleType,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.TOGGLE)

    data class ButtonGroup(
        val title: String?,
        val items: List<SettingsButtonItem>,
        val description: String?,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.BUTTON_GROUP)

    /**
     * The version row has a default SettingsButton.AppVersion, so callers usually supply only the
     * text.
     */
    data class AppVersion(
        val text: SpannableString,
        val button: SettingsButton.AppVersion = SettingsButton.AppVersion(),
    ) : SettingsViewModelItem(SettingsItemType.APP_VERSION)
}
