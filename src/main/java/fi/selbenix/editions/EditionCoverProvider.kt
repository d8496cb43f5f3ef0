package fi.selbenix.editions

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

/**
 * Loads edition covers as bitmaps or as encoded bytes.
 */
public interface EditionCoverProvider : EditionCoverBitmapProvider {
    /**
     * Same contract as the bitmap call, but completion gets the encoded image bytes.
     */
    public fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (bitmapData: ByteArray?, error: CoverError?) -> Unit,
    ): Cancelable
}
