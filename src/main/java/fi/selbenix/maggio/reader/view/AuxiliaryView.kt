package fi.selbenix.maggio.reader.view

import android.view.View

/**
 * A view laid over a spread's page (a puzzle layer, for example). It follows the spread's zoom:
 * it is placed at its original position and scaled by its original scale times the zoom.
 */
class AuxiliaryView(val view: View) {
    var originalScale: Float = 1.0f
    private var originalLeft = 0
    private var originalTop = 0

    /**
     * Uses originalScale as it is now, so set originalScale first.
     */
    fun setOriginalPosition(left: Int, top: Int) {
        originalLeft = left
        originalTop = top
        applyZoom(1.0f, 0f, 0f)
    }

    /**
     * With the pivot at 0,0 the left edge lands at originalLeft * zoom + translationX. Left 100,
     * zoom 2 and translation -50 put it at 150, as the page content under it.
     */
    internal fun applyZoom(zoom: Float, translationX: Float, translationY: Float) {
        view.pivotX = 0f
        view.pivotY = 0f
        view.scaleX = originalScale * zoom
        view.scaleY = originalScale * zoom
        view.translationX = originalLeft * (zoom - 1) + translationX
        view.translationY = originalTop * (zoom - 1) + translationY
    }
}
