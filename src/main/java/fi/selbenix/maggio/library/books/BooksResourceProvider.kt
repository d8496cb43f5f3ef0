package fi.selbenix.maggio.library.books

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.booklibraryui.ColorProvider
import fi.selbenix.booklibraryui.FontProvider
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface

/**
 * Gives the book library the app config's library background, the default text colour and the
 * app's default font.
 */
class BooksResourceProvider(
    private val context: Context,
    private val userProfile: UserProfile,
) : ColorProvider, FontProvider {
    /**
     * These are getters, not stored values, so each read follows the current theme and profile.
     */
    override val backgroundColor: Int
        get() = userProfile.uiConfiguration.colorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(context)

    override val textColor: Int
        get() = ColorGroup.defaultForeground.colorForCurrentTheme(context)

    /**
     * Looked up by the name "default" on every read.
     */
    override val typeface: Typeface
        get() = typeface("default")
}
