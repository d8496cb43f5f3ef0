/*
 * Bundles a text size, a theme-dependent color group and a typeface that is built through the
 * factory on first access and then reused.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.common.appconfig.ColorGroup

public class TextViewStyle(
    public val typefaceFactory: () -> Typeface,
    public val textSizeSP: Float,
    public val color: ColorGroup
) {

    public val typeface: Typeface by lazy { typefaceFactory.invoke() }

    /**
     * Looks up the color for the context's current theme on each call.
     */
    public fun color(context: Context): Int {
        return color.colorForCurrentTheme(context)
    }
}
