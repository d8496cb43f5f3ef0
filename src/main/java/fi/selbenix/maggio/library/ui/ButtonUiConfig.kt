/*
 * Holds the font, text colour states, background and all-caps flag that style a button.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList

data class ButtonUiConfig(
    val font: UiConfig.Font,
    val textColor: ColorStateList,
    val background: SettingsBackgroundConfig,
    val isAllCaps: Boolean,
)
