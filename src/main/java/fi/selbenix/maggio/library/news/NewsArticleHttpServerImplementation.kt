/*
 * Runs a NanoHTTPD server on the given port that hands each non-null request session to the
 * HttpServerResponseProvider, and answers a null session with an empty 500 HTML response.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

class NewsArticleHttpServerImplementation(private val responseProvider: HttpServerResponseProvider, port: Int): NanoHTTPD(port) {
    override fun serve(session: IHTTPSession?): Response {
        return responseProvider.handleRequest(session ?: return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR, MIME_HTML, ""))
    }
}
