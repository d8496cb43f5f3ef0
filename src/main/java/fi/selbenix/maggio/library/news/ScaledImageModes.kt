package fi.selbenix.maggio.library.news

import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode

/**
 * The image server's mode for a layout image: a filled image is cropped, a fitted one fitted.
 */
internal val ImageNode.Mode.scaledImageMode: ScaledImageMode
    get() = when (this) {
        // The when has no else branch, so a new ImageNode mode must be mapped here before this
        // compiles.
        ImageNode.Mode.FILL -> ScaledImageMode.CROP
        ImageNode.Mode.FIT -> ScaledImageMode.FIT
    }
