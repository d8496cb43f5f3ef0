package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

/**
 * Describes what the top bar displays in its title area.
 *
 * - [Back]    - back navigation.
 * - [Hidden]  - nothing is displayed.
 * - [Logo]    - the logo at the specified [Logo.logoPosition].
 * - [Title]   - [Title.title] as text.
 */
sealed class TopBarTitleMode {
    /** Back navigation. */
    object Back : TopBarTitleMode()

    /** Nothing is displayed in the title area. */
    object Hidden : TopBarTitleMode()

    /**
     * The logo.
     *
     * @param logoPosition position of the logo.
     */
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()

    /**
     * Plain text title.
     *
     * @param title the string to display.
     */
    data class Title(val title: String) : TopBarTitleMode()
}
