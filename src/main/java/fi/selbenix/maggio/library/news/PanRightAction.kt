/*
 * Moves the view up by totalHeight times rightPercentage; 800 and 0.5 give y = -400.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class PanRightAction(val totalHeight: Int, val rightPercentage: Float) : Function1<View, Unit> {
    override fun invoke(view: View) {
        view.y = -(totalHeight * rightPercentage)
    }
}
