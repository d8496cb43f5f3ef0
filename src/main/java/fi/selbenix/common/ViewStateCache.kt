package fi.selbenix.common

import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Keeps one value per view, such as a binding inflated into it. The view itself holds the value,
 * through an attach listener that does nothing, and the map holds it only weakly; so an entry goes
 * with its view even when the value refers back to the view, as a binding's root does through its
 * parent.
 */
class ViewStateCache<T> {
    private val values = WeakHashMap<View, WeakReference<T>>()

    fun getOrPut(view: View, create: () -> T): T =
        values[view]?.get() ?: create().also { value ->
            values[view] = WeakReference(value)
            view.addOnAttachStateChangeListener(Holder(value))
        }

    private class Holder(val value: Any?) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) = Unit
    }
}
