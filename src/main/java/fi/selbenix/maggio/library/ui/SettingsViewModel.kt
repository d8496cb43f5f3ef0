package fi.selbenix.maggio.library.ui

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Everything the settings screen needs to render. A null backgroundColor is allowed.
 */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)
