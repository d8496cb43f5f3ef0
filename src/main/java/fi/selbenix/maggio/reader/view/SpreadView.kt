package fi.selbenix.maggio.reader.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * One page of the pager: the images of a spread's pages side by side, with auxiliary views (such
 * as puzzles) laid over them.
 */
@SuppressLint("ViewConstructor")
class SpreadView(context: Context, pageCount: Int) : FrameLayout(context) {

    private val auxiliaryViews = ArrayList<AuxiliaryView>()
    private val pagesLayout = LinearLayout(context)
    val pageViews: List<ImageView>

    init {
        pagesLayout.orientation = LinearLayout.HORIZONTAL
        pageViews = (0 until pageCount).map {
            ImageView(context).also { imageView ->
                imageView.scaleType = if (pageCount == 1) ImageView.ScaleType.FIT_CENTER
                else if (it == 0) ImageView.ScaleType.FIT_END else ImageView.ScaleType.FIT_START
                pagesLayout.addView(imageView, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        }
        addView(pagesLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setPageBitmap(pageIndexInSpread: Int, bitmap: Bitmap?) {
        pageViews[pageIndexInSpread].setImageBitmap(bitmap)
    }

    fun addAuxiliaryView(auxiliaryView: AuxiliaryView) {
        auxiliaryViews.add(auxiliaryView)
        addView(auxiliaryView.view)
    }

    fun getAuxiliaryView(view: View?): AuxiliaryView? = auxiliaryViews.firstOrNull { it.view === view }

    fun removeAuxiliaryView(view: View?) {
        val auxiliaryView = getAuxiliaryView(view) ?: return
        auxiliaryViews.remove(auxiliaryView)
        removeView(auxiliaryView.view)
    }
}
