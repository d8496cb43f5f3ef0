package fi.selbenix.maggio.library.ui

import android.graphics.Typeface
import androidx.annotation.ColorInt

/**
 * Styling of the settings cards and toggles; a null field keeps the layout's own style.
 */
data class UiConfig(
    val cardBackground: SettingsBackgroundConfig?,
    val titleFont: Font?,
    @ColorInt val titleColor: Int?,
    val toggleFont: Font?,
    @ColorInt val toggleSelectionColor: Int?,
) {
    /**
     * A font is set only with both a typeface and a size.
     */
    data class Font(val typeface: Typeface, val size: Float)
}
