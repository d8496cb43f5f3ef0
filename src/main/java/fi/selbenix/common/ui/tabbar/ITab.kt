package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * A tab of the bottom bar: its menu item id, a title and icon given either as resources or as
 * loaded values, and the fragment it shows.
 */
interface ITab {
    val id: Int
    /**
     * Both infos are nullable, since a tab gives its title and icon either as resources or as
     * loaded values.
     */
    val identifierInfo: IdentifierInfo?
    val localInfo: LocalInfo?

    fun fragment(): Fragment

    class IdentifierInfo(@StringRes val titleId: Int, @DrawableRes val iconId: Int)

    class LocalInfo(val title: String, val icon: Drawable)
}

interface TabVisibility {
    fun onTabVisibilityChanged(isVisible: Boolean)
}

object LibraryVisibilityTracker {
    /**
     * A process-wide mutable flag, true until something sets it.
     */
    var isLibraryVisible: Boolean = true
}
