/*
 * Downloads every configured URL at once and merges the downloaded texts into the given data with
 * a script loaded from an asset. merge reads the script first, then waits for urlsSingle, which
 * zips one urlSingle per URL, and passes the list to the merge function on the scheduler. Every
 * failure is reported as a Failure; tryMerge turns any failure into the unchanged input.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single
import timber.log.Timber
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (enclosingScriptSource: String, mergeSource: String) -> MergeCallerMerge = MergeCallerMerge.Companion::javascriptEngine,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {
    /**
     * Single.zip fails as soon as one download fails, so a single bad URL fails the whole merge.
     */
    internal sealed class Failure : Exception() {
        data class AssetNotFound(val name: String) : Failure()
        data class TimedOut(val url: URL) : Failure()
        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()
        data class MergeDataBadFormat(val url: URL) : Failure()
        data class NetworkError(val error: Throwable) : Failure()
        object MergeFailure : Failure()
        data class JSException(val error: Throwable) : Failure()
    }

    fun merge(data: String): Single<String> {
        // The asset is read before any download starts, so a missing asset fails at once without
        // network traffic.
        val mergeSource = assetAccess.data(config.functionAsset)?.let { String(it, Charset.forName("UTF-8")) } ?: run {
            return Single.error(Failure.AssetNotFound(config.functionAsset))
        }

        val merge = makeMerge(data, mergeSource)

        return urlsSingle()
            .observeOn(scheduler)
            .flatMap(merge.merge)
    }

    /**
     * Any error, such as one URL timing out, is logged and the caller gets the input data back
     * unchanged.
     */
    fun tryMerge(data: String): Single<String> {
        return merge(data)
            .doOnError { error -> Timber.e(error, "merging failed") }
            .onErrorReturnItem(data)
    }

    fun urlsSingle(): Single<List<String>> {
        val singles = config.urls.map { url -> urlSingle(url) }
        // Results that are not strings are dropped.
        return Single.zip(singles) { array ->
            array.mapNotNull { it as? String }
        }
    }

    /**
     * Two limits apply, and whichever fires first wins. With timeout 10, the request gets 10000
     * ms, and the Rx timeout on the scheduler yields TimedOut after 10 seconds.
     */
    fun urlSingle(url: URL): Single<String> {
        return urlSingleFactory.makeMemorySingle(
            // The request timeout is given in milliseconds.
            URLDownloadRequest(url, timeoutInMilliseconds = config.timeout * 1000L)
        ).onErrorResumeNext { error ->
            Single.error(Failure.NetworkError(error))
        }.timeout(
            config.timeout.toLong(),
            TimeUnit.SECONDS,
            scheduler,
            Single.error(Failure.TimedOut(url))
        ).flatMap { response ->
            if (response.statusCode !in 200..399) {
                // The accepted range is 200 to 399, so a redirect status such as 302 passes, while
                // 404 fails here.
                return@flatMap Single.error(Failure.MergeUrlBadStatus(url, response.statusCode))
            }

            // Bytes that asOptionalUTF8 cannot decode fail with MergeDataBadFormat.
            val string = response.bytes.asOptionalUTF8() ?: run {
                return@flatMap Single.error(Failure.MergeDataBadFormat(url))
            }

            Single.just(string)
        }
    }
}
