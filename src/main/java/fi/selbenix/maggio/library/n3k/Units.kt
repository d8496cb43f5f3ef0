package fi.selbenix.maggio.library.n3k

import android.content.res.Resources

/**
 * Layout points to pixels of the screen.
 */
fun Double.dpToPixels(): Double = this * Resources.getSystem().displayMetrics.density

fun Double.pxToPoints(): Double = this / Resources.getSystem().displayMetrics.density
