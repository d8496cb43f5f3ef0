/*
 * Runs URL downloads through a Cronet engine, with a deque of waiting downloads and a list of
 * running ones capped at a concurrency limit. Every queue operation posts its work to the
 * background executor. With the default single-thread executor, those tasks run one at a time in
 * submission order. The engine and request factory are built by the first task, posted from the
 * constructor, so later tasks find them ready. A completion callback removes the finished download
 * and pulls the next waiting one.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine

/**
 * Operations on [urlDownloads] and [runningURLDownloads] and [startNextDownload] always run on
 * [backgroundExecutor].
 */
class URLDownloadQueue @JvmOverloads constructor(
    private val name: String,
    context: Context,
    override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue, CronetRequestCompletionListener {
    /**
     * Assigned inside the executor task posted by initHttpClient; reading these before that task
     * runs throws.
     */
    private lateinit var cronetEngine: CronetEngine
    private lateinit var requestFactory: CronetRequestFactory

    /**
     * Changed only by setMaxConcurrentDownloads, which runs on the caller's thread rather than the
     * executor.
     */
    private var maxConcurrency = 10
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()

    private val runningURLDownloads: MutableList<URLDownload> = mutableListOf()

    init {
        initHttpClient(context)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload, prioritize: Boolean) {
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            // Prioritized downloads go to the head, so pollFirst takes them next: waiting [A, B]
            // plus prioritized C becomes [C, A, B].
            if (prioritize) {
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }
            startNextDownload()
        }
    }

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            cronetEngine =
                CronetFactory.create(
                    context,
                    UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled,
                    cacheConfig,
                )
            // Requests run on their own executor, and completions come back through this queue as
            // the listener.
            val requestExecutor = Executors.newSingleThreadExecutor()
            requestFactory =
                CronetRequestFactory(
                    cronetEngine,
                    requestExecutor,
                    this,
                )
        }
    }

    @Synchronized
    override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            // Snapshots are taken before clearing, so the cancel calls iterate copies; running
            // downloads are cancelled first.
            val urlDownloadsToCancel = ArrayList(urlDownloads)
            val runningURLDownloadsToCancel = ArrayList(runningURLDownloads)
            urlDownloads.clear()
            runningURLDownloads.clear()
            runningURLDownloadsToCancel.forEach { it.cancel() }
            urlDownloadsToCancel.forEach { it.cancel() }
        }
    }

    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: ${download.getURL()}")
            // Only drops the download from both collections; it neither calls cancel on it nor
            // starts the next download.
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Matching waiting entries stay in the deque, flagged as canceled, and
            // startNextDownload discards them when polled; running downloads with the same URL are
            // not touched.
            for (queued in ArrayList(urlDownloads)) {
                if (queued.getURL() == download.getURL()) {
                    queued.cancel()
                }
            }

            queueDownload(download, prioritize = true)
        }
    }

    /**
     * Starts the download for URLs which are currently in the queue.
     */
    @Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            // When the cap is reached nothing starts; a later completion calls this again.
            if (runningURLDownloads.size >= maxConcurrency) return@execute

            val download = urlDownloads.pollFirst() ?: return@execute

            // A canceled entry is dropped, and the retry polls the next one.
            if (download.isCanceled()) {
                startNextDownload()
                return@execute
            }

            download.setQueue(this)
            Log.debug("Starting download for URL: ${download.getURL()}")
            download.notifyListenerOnStart()

            try {
                requestFactory.request(download).start()

                // Added only after start succeeds, so a start that throws takes no slot and is
                // reported to the listener as a failure.
                runningURLDownloads.add(download)
            } catch (e: Exception) {
                Log.error(e)

                download.notifyListenerOnDownloadComplete(false, e)
            }

            // Chains tasks until the cap is reached or the deque is empty: with a cap of 10, 3
            // running and 5 waiting, all 5 start and the sixth call finds nothing.
            startNextDownload()
        }
    }

    override fun setMaxConcurrentDownloads(maxConcurrency: Int) {
        // Values below 1 are ignored and the previous limit stays.
        if (maxConcurrency < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }
        this.maxConcurrency = maxConcurrency
    }

    override fun toString(): String {
        return "URLDownloadQueue{" +
            "mURLDownloads=" + urlDownloads +
            ", mRunningURLDownloads=" + runningURLDownloads +
            ", mName='" + name + '\'' +
            ", mUrlDownloadFactory=" + urlDownloadFactory +
            ", mMaxConcurrency=" + maxConcurrency +
            '}'
    }
}
