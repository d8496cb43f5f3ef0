/*
 * Tints an image view with one colour used for every view state.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat

fun ImageView.setTintColorFromInt(color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}
