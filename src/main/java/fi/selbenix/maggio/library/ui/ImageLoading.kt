/*
 * Top-level helpers that load remote images into an ImageView through the Picasso instance from
 * PicassoHolder, using RGB_565 bitmaps with loading and error drawables, plus queries for the
 * display's resolution and real pixel size.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.InsetDrawable
import android.content.res.Resources
import android.widget.ImageView
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.util.DisplayResolution

fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    PicassoHolder.picasso.success {
        it.load(url)
            .config(Bitmap.Config.RGB_565)
            .placeholder(R.drawable.image_loading_indicator)
            .error(R.drawable.image_loading_error)
            .into(imageView)
    }
}

fun loadImageWithPlaceholders(
        resources: Resources,
        url: String,
        size: IntSize,
        imageView: ImageView
) {
    val placeholderDrawable = CompatUtils.getDrawableCompat(resources, R.drawable.image_loading_indicator)
    // If the indicator drawable cannot be resolved, no request is made and the image view is left
    // unchanged. Equal insets centre it: a 400x300 target with a 48x48 indicator gives insets of
    // 176 on the left and right and 126 on the top and bottom.
    placeholderDrawable ?: return

    // Center the loading indicator within the target size
    val adjustedPlaceholder = InsetDrawable(placeholderDrawable,
            size.width / 2 - placeholderDrawable.intrinsicWidth / 2,
            size.height / 2 - placeholderDrawable.intrinsicHeight / 2,
            size.width / 2 - placeholderDrawable.intrinsicWidth / 2,
            size.height / 2 - placeholderDrawable.intrinsicHeight / 2)

    PicassoHolder.picasso.success {
        it.load(url)
                .config(Bitmap.Config.RGB_565)
                .placeholder(adjustedPlaceholder)
                .error(R.drawable.image_loading_error)
                .into(imageView)
    }
}

/**
 * Throws when no Display is obtained for the context.
 */
fun displayResolution(context: Context): DisplayResolution {
    val display = AndroidVersionUtils.display(context)
    return DisplayResolution(display!!, context)
}

/**
 * Uses the real size, including system decoration areas; with no display the point stays at 0,0
 * and IntSize(0, 0) is returned.
 */
fun displaySize(context: Context): IntSize {
    val display = AndroidVersionUtils.display(context)

    val point = Point()
    display?.getRealSize(point)
    return IntSize(point.x, point.y)
}
