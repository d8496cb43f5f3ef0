package fi.selbenix.common

import android.view.View
import java.util.WeakHashMap

/**
 * Keeps one value per view, such as a binding inflated into it.
 */
class ViewStateCache<T> {
    /**
     * Weak keys, so the cache itself does not keep a view alive.
     */
    private val values = WeakHashMap<View, T>()

    fun getOrPut(view: View, create: () -> T): T = values.getOrPut(view, create)
}
