/*
 * Remembers the selected ViewPager page and forwards each selection to listeners held through weak
 * references, so registering does not keep a listener alive.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    val listeners = mutableListOf<WeakReference<FrontSectionChangeNotifierListener>>()
    var currentPage: Int = 0

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // Compares by identity, so registering the same object twice keeps one entry.
        val exists = listeners.any { it.get() === listener }
        if (exists) {
            return
        }
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        val thisReference = listeners.firstOrNull { it.get() === listener }
        if (thisReference != null) {
            listeners.remove(thisReference)
        }
    }


    override fun onPageSelected(position: Int) {
        currentPage = position
        // Cleared references are skipped but stay in the list.
        listeners.map { it.get()?.onPageSelected(position) }
    }

    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }
}
