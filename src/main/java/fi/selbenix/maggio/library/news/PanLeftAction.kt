/*
 * Moves the view up by totalHeight times leftPercentage; 1000 and 0.25 give y = -250.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class PanLeftAction(val totalHeight: Int, val leftPercentage: Float) : Function1<View, Unit> {
    override fun invoke(view: View) {
        view.y = -(totalHeight * leftPercentage)
    }
}
