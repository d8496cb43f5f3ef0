/*
 * Lays out a horizontal row of equal-width ImageViews, one per page of the spread, inside a
 * FrameLayout that also holds any overlay views. Zoom scales and translates the row from a
 * top-left pivot. Each registered AuxiliaryView gets the same zoom and translation, so overlays
 * stay aligned with the pages. Touches reach the gesture detectors only when maximumZoom is above
 * 1, and while zoomed the parent is told not to intercept, which stops the pager from swiping.
 */
package fi.selbenix.maggio.reader.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * One page of the pager: the images of a spread's pages side by side, with auxiliary views (such
 * as puzzles) laid over them. With a maximum zoom above 1 a pinch zooms the spread around the
 * pinch's focus (the pager does not swipe while zoomed) and a double tap zooms back out.
 */
@SuppressLint("ViewConstructor")
class SpreadView(context: Context, pageCount: Int) : FrameLayout(context) {

    private val auxiliaryViews = ArrayList<AuxiliaryView>()
    private val pagesLayout = LinearLayout(context)
    val pageViews: List<ImageView>

    /**
     * A value of 1 or less turns pinch and double tap off entirely.
     */
    var maximumZoom = 1.0f
    var zoom = 1.0f
        private set

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            setZoom(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val doubleTapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            setZoom(1.0f, e.x, e.y)
            return true
        }
    })

    init {
        pagesLayout.orientation = LinearLayout.HORIZONTAL
        // With two pages, the left image hugs its right edge (FIT_END) and the right image hugs
        // its left edge (FIT_START), so the pages meet in the middle. A single page is centred.
        pageViews = (0 until pageCount).map {
            ImageView(context).also { imageView ->
                imageView.scaleType = if (pageCount == 1) ImageView.ScaleType.FIT_CENTER
                else if (it == 0) ImageView.ScaleType.FIT_END else ImageView.ScaleType.FIT_START
                // A width of 0 with weight 1 splits the row equally among the pages.
                pagesLayout.addView(imageView, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        }
        addView(pagesLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun setZoom(newZoom: Float, focusX: Float, focusY: Float) {
        val oldZoom = zoom
        // Clamps the zoom to the range from 1 to maximumZoom, and treats a maximumZoom below 1 as
        // 1.
        zoom = newZoom.coerceIn(1.0f, maxOf(maximumZoom, 1.0f))
        pagesLayout.pivotX = 0f
        pagesLayout.pivotY = 0f
        pagesLayout.scaleX = zoom
        pagesLayout.scaleY = zoom
        // Keeps the content under the focus fixed by scaling its distance by zoom/oldZoom. For
        // example, with focus 100, translation 0 and zoom going from 1 to 2, the result is 100 -
        // 100*2 = -100. The clamp to width*(1-zoom)..0 keeps the scaled row covering the view; for
        // a 1000-pixel row at zoom 2, that is no further than -1000.
        val translationX = (focusX - (focusX - pagesLayout.translationX) * zoom / oldZoom).coerceIn(pagesLayout.width * (1 - zoom), 0f)
        val translationY = (focusY - (focusY - pagesLayout.translationY) * zoom / oldZoom).coerceIn(pagesLayout.height * (1 - zoom), 0f)
        pagesLayout.translationX = translationX
        pagesLayout.translationY = translationY
        auxiliaryViews.forEach { it.applyZoom(zoom, translationX, translationY) }
        // Setting this back to false at zoom 1 lets the pager swipe again.
        parent?.requestDisallowInterceptTouchEvent(zoom > 1.0f)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (maximumZoom > 1.0f) {
            scaleDetector.onTouchEvent(event)
            doubleTapDetector.onTouchEvent(event)
            // Re-asserted on every event because ViewGroup clears the disallow-intercept flag at
            // the start of each gesture.
            if (zoom > 1.0f) {
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * pageIndexInSpread must be below the page count given to the constructor.
     */
    fun setPageBitmap(pageIndexInSpread: Int, bitmap: Bitmap?) {
        pageViews[pageIndexInSpread].setImageBitmap(bitmap)
    }

    fun addAuxiliaryView(auxiliaryView: AuxiliaryView) {
        auxiliaryViews.add(auxiliaryView)
        addView(auxiliaryView.view)
    }

    /**
     * Matches by identity. A null or unknown view gives null, and removeAuxiliaryView then does
     * nothing.
     */
    fun getAuxiliaryView(view: View?): AuxiliaryView? = auxiliaryViews.firstOrNull { it.view === view }

    fun removeAuxiliaryView(view: View?) {
        val auxiliaryView = getAuxiliaryView(view) ?: return
        auxiliaryViews.remove(auxiliaryView)
        removeView(auxiliaryView.view)
    }
}
