package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import fi.selbenix.common.utils.isDarkModeEnabled

// Layout points and pixels of the screen, and the placing of views at laid out frames.

private val density: Float
    get() = Resources.getSystem().displayMetrics.density

/**
 * The density comes from the system display metrics, so results can be fractional: 10 dp at
 * density 2.75 is 27.5 px.
 */
fun Double.dpToPixels(): Double = this * density

fun Float.dpToPixels(): Float = this * density

fun Double.pxToPoints(): Double = this / density

fun Int.pxToPoints(): Double = toDouble().pxToPoints()

fun Context.colorMode(): ColorMode = if (isDarkModeEnabled()) ColorMode.DARK else ColorMode.LIGHT

/**
 * Sizes the view to the frame and moves it to the frame's origin in its parent.
 */
fun View.setFrame(frame: LayoutRect) {
    val rect = frame.toAndroidRectInPixels()
    // Existing params are reused so that a parent-specific subclass keeps its type and fields; new
    // ones are made only when none are set.
    val params = layoutParams ?: ViewGroup.LayoutParams(rect.width(), rect.height())
    params.width = rect.width()
    params.height = rect.height()
    // Assigning the params back is what makes the view pick up the new size.
    layoutParams = params
    // x and y move the view through its translation, so it lands at the frame's origin wherever
    // the parent laid it out.
    x = rect.left.toFloat()
    y = rect.top.toFloat()
}

fun View.setOrigin(point: LayoutPoint) {
    x = point.x.dpToPixels().toFloat()
    y = point.y.dpToPixels().toFloat()
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
