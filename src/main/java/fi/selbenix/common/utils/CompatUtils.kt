package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /**
     * With no theme given, theme attributes in the drawable stay unresolved.
     */
    fun getDrawableCompat(resources: Resources, @DrawableRes id: Int): Drawable? = ResourcesCompat.getDrawable(resources, id, null)

    /** The fragment's child fragment manager, or null once it is no longer attached. */
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.childFragmentManager else null
}
