package fi.selbenix.maggio.library.news

import java.net.URL
import java.net.URLConnection

/**
 * Opens the connections through which NewsNetworking downloads articles and assets.
 */
interface NewsNetworkingConnectionProvider {
    /**
     * Every article and asset download opens its connection through this call.
     */
    fun openConnection(url: URL): URLConnection
}
