package fi.selbenix.maggio.library.ui.config

import android.content.res.Resources
import android.graphics.Color
import android.widget.Button
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.createRoundBorderBackground

/**
 * The app's colours: those of the app config, the app's own resources where the config has none.
 */
class ColorConfiguration(private val resources: Resources, config: AppColorConfiguration?) {
    /**
     * The app's own primary colour, fallback for the button tint, button background and tab bar
     * indicator.
     */
    private val primary = ColorGroup(resources.getColor(R.color.m_primary, null))
    /**
     * Kept apart from primaryButtonTextColor because filled buttons must not fall back to the
     * tint.
     */
    private val configuredButtonTextColor: ColorGroup? = config?.primaryButtonTextColor

    val colorAccent: ColorGroup? = config?.colorAccent ?: ColorGroup(resources.getColor(R.color.m_accent, null))
    val libraryBackgroundColor: ColorGroup =
        config?.libraryBackgroundColor ?: ColorGroup(resources.getColor(R.color.m_library_background, null))
    /**
     * Falls back to the app's primary colour.
     */
    val primaryButtonTintColor: ColorGroup = config?.primaryButtonTintColor ?: primary
    // The buttons are outlined unless a style fills them (UiConfiguration.getButtonStyle), so their
    // text takes the outline's colour, which reads on the card behind them.
    val primaryButtonTextColor: ColorGroup = config?.primaryButtonTextColor ?: primaryButtonTintColor
    val primaryButtonDisabledTextColor: ColorGroup = config?.primaryButtonDisabledTextColor ?: ColorGroup(Color.GRAY)
    val primaryButtonBackgroundColor: ColorGroup = config?.primaryButtonBackgroundColor ?: primary
    val colorTabBarBackground: ColorGroup = config?.tabBar?.tabBarBackgroundColor ?: ColorGroup.defaultBackground
    val colorTabBarIndicator: ColorGroup = config?.tabBar?.tabBarSelectionViewColor ?: primary
    val selectionViewBackgroundColor: ColorGroup =
        config?.tabBar?.tabBarSelectionViewBackgroundColor ?: ColorGroup.transparent

    /**
     * Style 0 outlines the button in the tint colour; any other style fills it with the button
     * background colour.
     */
    fun setButtonStyleNormal(button: Button, buttonStyle: Int) {
        val context = button.context
        val radius = resources.getDimension(R.dimen.m_button_corner_radius)
        // getButtonStyle gives 0 for an outlined button.
        if (buttonStyle == 0) {
            val tint = primaryButtonTintColor.colorForCurrentTheme(context)
            button.background = createRoundBorderBackground(
                radius, Color.TRANSPARENT, resources.getDimension(R.dimen.m_button_stroke_width), tint
            )
            // Outlined text always takes the tint, whatever primaryButtonTextColor is.
            button.setTextColor(tint)
        } else {
            // Zero stroke width and a transparent stroke leave a fill with no border.
            button.background = createRoundBorderBackground(
                radius, primaryButtonBackgroundColor.colorForCurrentTheme(context), 0f, Color.TRANSPARENT
            )
            // With neither colour configured, tint and background are both primary, so the tint
            // fallback would draw text in the fill colour; white is used instead.
            button.setTextColor((configuredButtonTextColor ?: ColorGroup(Color.WHITE)).colorForCurrentTheme(context))
        }
    }
}
