/*
 * Serves news article pages, their assets and an mraid script over an embedded NanoHTTPD server,
 * picking a handler from the request URI path. Paths under /app-assets/ and /global/app-assets/
 * read files from the assets directory, limited by assetFile to paths inside it. Per-article paths
 * carry a publisher id, a content hash and an optional injectionContext- component, and are
 * answered by fetching HTML or assets through the NewsNetworking taken from Provider. Requests for
 * mraid.js return the script from disk followed by a generated injection context. The server
 * implementation is handed this object as its response provider, and start must run before it
 * listens.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.HTTPSession
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

class NewsArticleHttpServer(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    listeningPort: Int = AUTO
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {
    companion object {
        // Stands in for '/' inside a single URL path component
        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        /**
         * Default for listeningPort; a socket bound to port 0 takes any free port, so the real
         * port is read back through the listeningPort property.
         */
        const val AUTO = 0

        /**
         * Reverses encode, so "a---forward-slash---b" becomes "a/b"; any literal marker text in
         * the input also turns into "/".
         */
        fun decode(component: String): String {
            return component.replace(FORWARD_SLASH_REPLACEMENT, "/")
        }

        /**
         * Lets a value holding "/" travel as one path component, since handleRequest splits the
         * URI on "/"; for example "a/b" becomes "a---forward-slash---b".
         */
        fun encode(component: String): String {
            return component.replace("/", FORWARD_SLASH_REPLACEMENT)
        }
    }

    private val server = NewsArticleHttpServerImplementation(this, listeningPort)
    private val mimeTypeMap = MimeTypeMap.getSingleton()
    /**
     * Captured once at construction and used only for the localized error page.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun start() {
        // The second argument false starts the server threads as non-daemon threads.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        // Here listeningPort is the property, so the log shows the port the server reports after
        // starting.
        Log.debug("NewsArticleHttpServer: Starting at port $listeningPort")
    }

    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port $listeningPort")
    }

    val listeningPort: Int
        get() = this.server.listeningPort

    /**
     * Gives null when no NewsNetworking is available or when the fetch yields no result.
     */
    override fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle? {
        val networking = this.newsNetworking ?: return null
        return networking.fetchArticle(publisherId, contentHash)?.article
    }

    override fun handleRequest(session: IHTTPSession): Response {

        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")
        if (session.uri.startsWith("/app-assets/")) {
            // With no assets dir the base is "", which assetFile refuses, so the request gets not
            // found.
            val baseDir = assetsDir() ?: ""
            val file = assetFile(baseDir, session.uri.removePrefix("/app-assets/")) ?: return notFoundResponse()
            if (!file.exists()) {
                return notFoundResponse()
            }
            // The MIME type is derived from the request URI, not from the resolved file.
            return newChunkedResponse(
                Response.Status.OK,
                mimeTypeForFile(session.uri),
                NewsLocalFileResponse.Factory.createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor)
            )
        } else {
            // A URI like "/publisher/hash/img/a.png" splits into ["", "publisher", "hash", "img",
            // "a.png"]; index 0 is always the empty string before the leading slash.
            val components = session.uri.split("/").toMutableList()
            // "/x" splits to ["", "x"], which has no content hash slot, so it is refused.
            if (components.size < 3) {
                return badRequestResponse()
            }

            // An injection context may sit at index 2; removing it shifts the later components
            // down, so "/pub/injectionContext-abc/hash/mraid.js" gives context "abc" and ["",
            // "pub", "hash", "mraid.js"]. This happens before the global check, so global paths
            // can carry one too.
            val firstComponent = components.getOrNull(2)
            val injectionContext = if (firstComponent != null && firstComponent.startsWith("injectionContext-")) {
                components.removeAt(2)
                firstComponent.substringAfter("injectionContext-")
            } else {
                null
            }

            val file = when {
                components.getOrNull(1) == "global" -> {
                    val afterGlobal = components.subList(2, components.size).joinToString("/")
                    if (afterGlobal == "app-assets/mraid.js") {
                        val file = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                        return handleMraid(file, injectionContext)
                    } else if (afterGlobal.startsWith("app-assets/")) {
                        val baseDir = assetsDir() ?: ""
                        (assetFile(baseDir, components.subList(3, components.size).joinToString("/")) ?: return notFoundResponse()).apply {
                            if (!exists()) return notFoundResponse()
                        }
                    } else {
                        return notFoundResponse()
                    }
                }
                else -> {
                    // Index 1 always exists here because the size check passed, so this fallback
                    // is not reached in practice.
                    val publisherId = decode(components.getOrNull(1) ?: return badRequestResponse())
                    val contentHash = components.getOrNull(2)?.let {
                        // "_" stands for an absent content hash, giving null rather than a literal
                        // hash.
                        if (it == "_") null else decode(it)
                    }
                    // Everything after the publisher and hash, rejoined with "/"; an empty string
                    // means the article page itself.
                    val injectedFile = components.subList(3, components.size).joinToString("/")

                    if (injectedFile == "mraid.js" || injectedFile == "app-assets/mraid.js") {
                        val file = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                        return handleMraid(file, publisherId, contentHash, injectionContext)
                    } else if (injectedFile.isEmpty()) {
                        // Page failures use the ok* responses: status 200 with a localized error
                        // page, so the viewer sees a message instead of a bare error status.
                        val networking = this.newsNetworking ?: return okBadRequestResponse()
                        return when (val htmlResult = networking.fetchArticleHtml(publisherId, contentHash)) {
                            is NewsNetworkingResult.Ok -> newChunkedResponse(Response.Status.OK, htmlResult.mimeType, htmlResult.content)
                            is NewsNetworkingResult.ContentError -> okInternalErrorResponse()
                            is NewsNetworkingResult.DownloadError -> okInternalErrorResponse()
                            is NewsNetworkingResult.HttpError -> okNotFoundResponse()
                        }
                    } else if (injectedFile.startsWith("app-assets/")) {
                        val baseDir = assetsDir() ?: ""
                        (assetFile(baseDir, components.subList(4, components.size).joinToString("/")) ?: return notFoundResponse()).apply {
                            if (!exists()) return notFoundResponse()
                        }
                    } else {
                        // Asset failures, unlike page failures, return their real status with an
                        // empty body.
                        val networking = this.newsNetworking ?: return badRequestResponse()
                        return when (val assetResult = networking.fetchArticleAsset(publisherId, contentHash, injectedFile)) {
                            is NewsNetworkingResult.Ok -> newChunkedResponse(Response.Status.OK, assetResult.mimeType, assetResult.content)
                            is NewsNetworkingResult.ContentError -> internalErrorResponse()
                            is NewsNetworkingResult.DownloadError -> internalErrorResponse()
                            is NewsNetworkingResult.HttpError -> notFoundResponse()
                        }
                    }
                }
            }

            // Reached only by the two app-assets branches of the when, which yield a file that
            // exists.
            return newChunkedResponse(
                Response.Status.OK,
                mimeTypeForFile(session.uri),
                NewsLocalFileResponse.Factory.createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor)
            )
        }
    }

    /**
     * Looked up again on every access, so it gives null whenever Provider.async or its networking
     * is unavailable at that moment.
     */
    private val newsNetworking: NewsNetworking?
        get() = Provider.async?.newsNetworking?.get()

    /**
     * Returns null for an empty base, for a path resolving outside the base, or when
     * canonicalization throws. With base "/data/assets", "../secret" canonicalizes to
     * "/data/secret" and is refused. The separator added to the prefix keeps a sibling such as
     * "/data/assets2" from passing.
     */
    private fun assetFile(baseDir: String, relativePath: String): File? {
        if (baseDir.isEmpty()) return null
        val file = File(baseDir, relativePath)
        return runCatching {
            val basePath = File(baseDir, "").canonicalPath
            val filePath = file.canonicalPath
            val prefix = basePath.trimEnd(File.separatorChar) + File.separator
            if (filePath == basePath || filePath.startsWith(prefix)) file else null
        }.getOrNull()
    }

    /**
     * Blocks the serving thread on the latch until the article lookup succeeds or fails; an error
     * leaves article null and yields 404.
     */
    private fun handleMraid(file: File, publisherId: String, contentHash: String?, injectionContext: String?): Response {
        val networking = this.newsNetworking ?: return badRequestResponse()

        val mraid = Helpers.loadStringFromDisk(file) ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        val latch = CountDownLatch(1)
        // Written from the subscription callback and read after await; the latch countdown before
        // await returns makes the write visible here.
        var article: NewsArticleFeedArticle? = null

        networking.articleFeedArticle(publisherId, contentHash).map { it.article }.subscribeBy(
        onError = { error ->
            Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $error")
            latch.countDown()
        }, onSuccess = {
            article = it
            latch.countDown()
        })

        latch.await()

        return article?.let { article ->
            val stream = BlockingFileInputStream()
            addMraidToStream(mraid, stream, article, injectionContext)

            newChunkedResponse(Response.Status.OK, "application/javascript", stream)
        } ?: run {
            newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)
        }
    }

    /**
     * Used by the global route, which has no publisher or article. The response is returned at
     * once, and the stream's bytes are supplied from the subscription callbacks, possibly later.
     */
    private fun handleMraid(file: File, injectionContext: String?): Response {
        val mraid = Helpers.loadStringFromDisk(file) ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        val stream = BlockingFileInputStream()
        addMraidToStream(mraid, stream, injectionContext)

        return newChunkedResponse(Response.Status.OK, "application/javascript", stream)
    }

    /**
     * The body is the mraid text, a blank line, then the injection context; the raw string keeps
     * the template's indentation whitespace around both.
     */
    private fun addMraidToStream(mraid: String, stream: BlockingFileInputStream, article: NewsArticleFeedArticle, injectionContext: String?) =
        stream.bytesAreInMemory(
            generateMraidInjectionContext(article, injectionContext)
                .run {
                    """
            $mraid
            
            $this
        """
                }
                .toByteArray()
        )

    private fun addMraidToStream(mraid: String, stream: BlockingFileInputStream, injectionContext: String?) =
        generateMraidInjectionContext(injectionContext).subscribeBy({ error ->
            Log.warn("Error creating Mraid injection context: $error")
            // On error the stream still receives its bytes, an empty array, giving an empty body.
            stream.bytesAreInMemory(ByteArray(0))
        }, onSuccess = { injectionContext ->
            stream.bytesAreInMemory(
                """
                        $mraid
                        
                        $injectionContext
                    """
                    .toByteArray()
            )
        })

    /**
     * Looks up the MIME type by name through an extension function backed by Android's
     * MimeTypeMap.
     */
    private fun mimeTypeForFile(name: String): String = name.mimeType(mimeTypeMap)

    /**
     * Body defaults to empty, which the plain error responses below rely on.
     */
    private fun htmlResponse(status: Response.IStatus, html: String = ""): Response =
        newFixedLengthResponse(status, "text/html", html)

    /**
     * Logs the description of the named status, but the client gets status 200 with the error
     * page.
     */
    private fun okBadRequestResponse() =
        Response.Status.BAD_REQUEST.also { Log.error("Error serving article: ${it.description}") }
            .run { htmlResponse(Response.Status.OK, makeErrorHTML()) }

    private fun okNotFoundResponse() =
        Response.Status.NOT_FOUND.also { Log.error("Error serving article: ${it.description}") }
            .run { htmlResponse(Response.Status.OK, makeErrorHTML()) }

    private fun okInternalErrorResponse() =
        Response.Status.INTERNAL_ERROR.also { Log.error("Error serving article: ${it.description}") }
            .run { htmlResponse(Response.Status.OK, makeErrorHTML()) }

    /**
     * These return the real status code with an empty HTML body.
     */
    private fun badRequestResponse() =
        htmlResponse(Response.Status.BAD_REQUEST)

    private fun internalErrorResponse() =
        htmlResponse(Response.Status.INTERNAL_ERROR)

    private fun notFoundResponse() =
        htmlResponse(Response.Status.NOT_FOUND)

    /**
     * Minimal page whose only text is the localized "unable to load article" string, with an empty
     * title and a fixed, non-zoomable viewport.
     */
    private fun makeErrorHTML(): String {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """
    }
}
