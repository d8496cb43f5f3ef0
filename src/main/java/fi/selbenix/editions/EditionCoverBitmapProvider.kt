package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

/**
 * Loads the cover of an edition scaled to fit a bounding box.
 */
public interface EditionCoverBitmapProvider {
    /**
     * The returned handle can cancel the load. Completion gets a bitmap or an error.
     */
    public fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (bitmap: Bitmap?, error: CoverError?) -> Unit,
    ): Cancelable
}
