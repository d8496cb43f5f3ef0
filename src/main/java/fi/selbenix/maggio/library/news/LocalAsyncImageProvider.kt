package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import fi.selbenix.common.Optional
import io.reactivex.Single
import java.net.URL

/**
 * This class is able to find local images related to a remote server
 * resource, based on the remote resource's URL.
 */
class LocalAsyncImageProvider(
    /**
     * Returns local image matching given URL.
     */
    val existingImage: (key: URL?) -> Single<Optional<Bitmap>>,

    /**
     * Returns largest in size of available resources
     * matching given URL, ignoring query parameters.
     */
    val largestImageIgnoringQueryParameters: (key: URL?) -> Single<Optional<Bitmap>>
)
