package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView

import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ButtonUiConfig
import fi.selbenix.maggio.library.ui.createRoundBorderBackground

/**
 * Configures the button style with the provided display config.
 */
@JvmName("configureButtonStyle")
fun Button.configureButtonStyle(buttonDisplayConfig: ButtonDisplayConfig) {
    // Corner radius and stroke width come from dimension resources; only the colors and font come
    // from the display config.
    configureButtonStyle(
        typeface = typeface(buttonDisplayConfig.font.name),
        size = buttonDisplayConfig.font.size,
        textColor = buttonDisplayConfig.textColor.colorForCurrentTheme(context),
        background = createRoundBorderBackground(
            resources.getDimension(R.dimen.m_button_corner_radius),
            backgroundColor = buttonDisplayConfig.backgroundColor.colorForCurrentTheme(context),
            resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = buttonDisplayConfig.borderColor.colorForCurrentTheme(context)
        ),
        allCaps = buttonDisplayConfig.allCaps
    )
}

/**
 * Configures the button style with the given typeface, text size, text color, background and caps.
 */
@JvmName("configureButtonStyle")
fun Button.configureButtonStyle(
    typeface: Typeface,
    size: Float,
    textColor: Int,
    background: Drawable,
    allCaps: Boolean
) {
    this.typeface = typeface
    // Size is in scaled pixels, so it follows the user's font scale setting.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    setTextColor(textColor)
    this.background = background
    this.isAllCaps = allCaps
}

/**
 * Configures the button style with support for ColorStateList.
 * This method is overloaded to accept a ColorStateList for the text color, allowing for dynamic color states.
 */
@JvmName("configureButtonStyle")
fun Button.configureButtonStyle(
    typeface: Typeface,
    size: Float,
    textColor: ColorStateList,
    background: Drawable,
    allCaps: Boolean
) {
    // Same steps as the Int overload, except that the text color can change with the button's
    // state.
    this.typeface = typeface
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    setTextColor(textColor)
    this.background = background
    this.isAllCaps = allCaps
}

/**
 * Configures the button style with configurations listed in buttonUiConfig.
 */
@JvmName("configureTextButtonStyle")
fun TextView.configureTextButtonStyle(buttonUiConfig: ButtonUiConfig) {
    // The background is left untouched, so the view keeps whatever background it already has.
    this.typeface = buttonUiConfig.font.typeface
    setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonUiConfig.font.size)
    setTextColor(buttonUiConfig.textColor)
    this.isAllCaps = buttonUiConfig.isAllCaps
}
