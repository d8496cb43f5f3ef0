package fi.selbenix.maggio.library.news

import java.net.URL

/**
 * This class is able to find local images related to a remote server
 * resource, based on the remote resource's URL.
 */
class LocalAsyncImageProvider(
    /**
     * Returns local image matching given URL.
     */
    val existingImage: (key: URL?) -> Any?,

    /**
     * Returns largest in size of available resources
     * matching given URL, ignoring query parameters.
     */
    val largestImageIgnoringQueryParameters: (key: URL?) -> Any?
)
