/*
 * Puts the view back at y = 0, undoing either pan action.
 */
package fi.selbenix.maggio.library.news

import android.view.View

object ResetPanAction : Function1<View, Unit> {
    override fun invoke(view: View) {
        view.y = 0.0f
    }
}
