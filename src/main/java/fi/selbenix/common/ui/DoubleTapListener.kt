/*
 * Callback receiving the motion event of a detected double tap.
 */
package fi.selbenix.common.ui

import android.view.MotionEvent

fun interface DoubleTapListener {
    fun onDoubleTap(event: MotionEvent)
}
