/*
 * Lets Picasso fetch images through a Cronet engine. Load opens an HttpURLConnection from the
 * engine for the request URL, decides whether the engine's cache may serve it, and wraps the
 * streamed body in an OkHttp Response for Picasso to read. Status codes of 300 and above become an
 * IOException after the connection is closed. The companion builds the engine with a disk cache in
 * a named directory, refusing to run on the main thread, and can delete a legacy cache directory.
 */
package fi.selbenix.common

import android.content.Context
import com.squareup.picasso.Downloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody
import okio.buffer
import okio.source
import org.chromium.net.CronetEngine

class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider,
) : Downloader {

    /**
     * Caching is allowed when offline, when the request does not forbid it, or when it asks for
     * cached data only; only an online no-cache request that is not only-if-cached bypasses the
     * cache.
     */
    private fun useCaches(cacheControl: okhttp3.CacheControl) =
        !networkStateProvider.isInternetConnectionAvailable() ||
            !cacheControl.noCache ||
            cacheControl.onlyIfCached

    override fun load(request: okhttp3.Request): okhttp3.Response {
        val connection = cronetEngine.openConnection(request.url.toUrl()) as HttpURLConnection
        val cacheControl = request.cacheControl

        connection.useCaches = useCaches(cacheControl)
        connection.connect()

        val responseCode = connection.responseCode

        // All 3xx, 4xx and 5xx codes fail the load; the connection is closed first because no body
        // will be read.
        if (responseCode >= 300) {
            connection.disconnect()
            throw IOException("HTTP ${responseCode}: ${connection.responseMessage}")
        }

        // A missing or non-numeric Content-Length gives 0; for example, a header of "abc" logs the
        // parse error and yields length 0.
        val length = runCatching {
            connection.getHeaderField("content-length")?.toLong()
        }.onFailure {
            Log.warn(it)
        }.getOrNull() ?: 0L

        return Response.Builder()
            .body(
                ResponseBody.create(
                    runCatching {
                        connection.getHeaderField("content-type")
                    }.onFailure {
                        Log.warn(it)
                    }.getOrNull()?.toMediaTypeOrNull(),
                    length,
                    connection.inputStream.source().buffer(),
                ),
            )
            .request(request)
            .protocol(okhttp3.Protocol.HTTP_2)
            .code(responseCode)
            .message("")
            .build()
    }

    override fun shutdown() {
        runCatching { cronetEngine.shutdown() }
            .onFailure { Log.warn(it) }
    }

    companion object {
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2",
        ): PicassoCronetDownloader {
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            return create(
                networkStateProvider,
                CronetFactory.create(
                    context = context,
                    disablePinning = true,
                    config = CronetFactory.CacheConfig(
                        cacheDir = cacheDir,
                        cacheSize = cacheDir.calculateDiskCacheSize(),
                    ),
                ),
            )
        }

        fun create(
            networkStateProvider: NetworkStateProvider,
            cronetEngine: CronetEngine,
        ) = PicassoCronetDownloader(
            cronetEngine = cronetEngine,
            networkStateProvider = networkStateProvider,
        )

        fun deleteLegacyPicassoCache(context: Context) {
            legacyCacheDir(context).takeIf { it.exists() }?.let { Helpers.deleteDirectory(it) }
        }
    }
}
