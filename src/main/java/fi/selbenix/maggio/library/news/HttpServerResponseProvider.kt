package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/**
 * Answers the requests that the local article HTTP server receives.
 */
interface HttpServerResponseProvider {
    /**
     * Every request must get a Response; the signature allows no null.
     */
    fun handleRequest(session: IHTTPSession): Response
}
