package fi.selbenix.maggio.library.ui.config

import android.content.Context

/**
 * The look of the library: its colours and the tab bar's layout.
 */
class UiConfiguration(
    context: Context,
    val colorsConfiguration: ColorConfiguration,
    val appUiConfiguration: AppUiConfiguration,
) {
    /**
     * Kept in dp, as the source name says; nothing here converts it to pixels.
     */
    val tabBarSelectedIndicatorHeight: Int = appUiConfiguration.tabBarSelectedIndicatorHeightDP

    /**
     * 0 for an outlined button, 1 for a filled one.
     */
    fun getButtonStyle(filled: Boolean): Int = if (filled) 1 else 0
}
