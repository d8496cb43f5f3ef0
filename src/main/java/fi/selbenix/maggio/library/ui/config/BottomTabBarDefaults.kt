/*
 * Default colours for the bottom tab bar, plus a helper that sets the font of its item titles by
 * walking the bar's view tree.
 */
package fi.selbenix.maggio.library.ui.config

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.appconfig.ColorGroup

internal val DEFAULT_BACKGROUND_COLOR = ColorGroup.defaultBackground
internal val DEFAULT_ACTIVE_COLOR = ColorGroup(dark = Color.WHITE, light = Color.rgb(0, 90, 170))
internal val DEFAULT_INACTIVE_COLOR = ColorGroup(Color.GRAY)
internal val DEFAULT_SEPARATOR_COLOR = ColorGroup(dark = Color.DKGRAY, light = Color.LTGRAY)

/**
 * Sets the typeface and the size in sp of every item title of the bar.
 */
internal fun setTabBarFont(tabBar: BottomNavigationView, typeface: Typeface, size: Float) {
    // Recursive so that TextViews at any depth under the bar are reached; every TextView found is
    // restyled.
    fun apply(view: View) {
        if (view is TextView) {
            view.typeface = typeface
            // Sized in sp, so the user's font scale setting still applies.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) apply(view.getChildAt(i))
        }
    }
    apply(tabBar)
}
