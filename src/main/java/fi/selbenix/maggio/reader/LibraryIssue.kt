/*
 * Drives one edition from download to reading, keeping its progress in a LoadState that is saved
 * to disk after each step so the is…Continuable checks can pick the work up again. startDownload
 * or continueDownload fetches the XML into a .part file and renames it, then fetches the archive.
 * On success the state is marked downloaded, and startProcessing unpacks the archive through a
 * PipelineProcessor built from the delegate's data processor. After the second pipe success the
 * archive is deleted, the state is marked processed, the ready marker is created and the delegate
 * is told. startPreparingForPresentation then parses the XML into the Issue that
 * intentForReadingActivity needs, while cancel stops work in flight and invalidate silences later
 * callbacks.
 */
package fi.selbenix.maggio.reader

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.reader.loading.DataProcessor
import fi.selbenix.maggio.reader.loading.Factory
import fi.selbenix.maggio.reader.loading.IssueDownload
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.IssueXMLParser
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.concurrent.Executor

/**
 * One edition in its own directory: it downloads the edition's metadata (the XML) and its
 * archive, unpacks the archive through the load delegate's data processor, and prepares the
 * issue for the reading activity. Every callback comes on the main thread.
 *
 * The directory holds [LOAD_STATE_FILE], [METADATA_FILE], the archive while it is downloaded and
 * processed ([ARCHIVE_FILE]) and the unpacked content ([CONTENT_DIRECTORY]), to which the paths
 * in the XML are relative.
 */
class LibraryIssue(
    val issueID: String,
    val basePath: File?,
    private val adManager: AdManager,
    private val factory: Factory,
    private val fileSystemExecutor: Executor,
    private val renderingLifecycle: IssueRenderingLifecycle?,
    private val disablePreplacedAds: Boolean,
    private val enableCrosswords: Boolean,
) {

    /**
     * Supplies the data processor the archive is unpacked with and hears of each stage; processing
     * cannot start while no delegate is set.
     */
    interface LoadDelegate {
        fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, taskFinished: Boolean): DataProcessor
        fun libraryIssueDownloadCompleted(libraryIssue: LibraryIssue)
        fun libraryIssueDownloadProgressed(libraryIssue: LibraryIssue, bytesDownloadedSoFar: Long, bytesTotalSizeExpected: Long)
        fun libraryIssueFinishedProcessing(libraryIssue: LibraryIssue)
        fun libraryIssueLoadFailed(libraryIssue: LibraryIssue, e: Exception?)
        fun libraryIssueReadyForPresentationPreparation(libraryIssue: LibraryIssue)
        fun libraryIssueResumedDownload(libraryIssue: LibraryIssue)
        fun libraryIssueStartedDownload(libraryIssue: LibraryIssue)
    }

    interface PreparationListener {
        fun onLibraryIssuePrepared(libraryIssue: LibraryIssue)
        fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception)
    }

    /**
     * Results from the pipeline's threads and from the file executor are posted here before any
     * state or callback is touched.
     */
    private val mainThreadHandler = AndroidVersionUtils.mainLooperHandler()
    private var loadDelegate: LoadDelegate? = null
    private var download: IssueDownload? = null
    private var pipeline: PipelineProcessor? = null
    /**
     * True from startProcessing until processing finishes, fails or is cancelled; pipe results
     * that arrive while it is false are dropped.
     */
    private var isProcessing = false
    /**
     * Set by invalidate; finishing and failing then do nothing.
     */
    private var isInvalidated = false
    /**
     * Kept so that an Issue parsed later gets the factor too; 0 until set.
     */
    private var customMaximumZoomFactor = 0f
    private var issue: Issue? = null

    var loadState: LoadState? = null
        private set

    val contentDirectory: File
        get() = File(basePath, CONTENT_DIRECTORY)

    private val loadStateFile: File
        get() = File(basePath, LOAD_STATE_FILE)

    private val metadataFile: File
        get() = File(basePath, METADATA_FILE)

    private val archiveFile: File
        get() = File(basePath, ARCHIVE_FILE)

    /**
     * Reads the saved load state; runs off the main thread. Gives the error instead of throwing.
     */
    fun loadMetadata(): Exception? =
        try {
            // A missing base path, or one that is not a directory, comes back as a
            // FileNotFoundException rather than a null state.
            if (basePath == null || !basePath.isDirectory) {
                throw java.io.FileNotFoundException("No issue directory '$basePath'")
            }
            loadState = LoadState.load(loadStateFile)
            null
        } catch (e: Exception) {
            Log.warn("Loading issue '$issueID' failed", e)
            e
        }

    fun getRenderingLifecycle(): IssueRenderingLifecycle? = renderingLifecycle

    fun setLoadDelegate(delegate: LoadDelegate?) {
        loadDelegate = delegate
    }

    fun setCustomMaximumZoomFactor(zoomFactor: Float) {
        customMaximumZoomFactor = zoomFactor
        issue?.customMaximumZoomFactor = zoomFactor
    }

    fun isLoading(): Boolean = download != null || isProcessing

    /**
     * Together these read the saved state as stages: no state means nothing has started, not
     * downloaded means the download can continue, downloaded but not processed means processing
     * can continue, and processed with the XML present means ready to prepare.
     */
    fun isDownloadStartable(): Boolean = loadState == null

    fun isDownloadContinuable(): Boolean = loadState?.isDoneDownloading == false

    fun isProcessingContinuable(): Boolean = loadState?.let { it.isDoneDownloading && !it.isDoneProcessing } ?: false

    fun isReadyToBePreparedForPresentation(): Boolean = loadState?.isDoneProcessing == true && metadataFile.exists()

    fun isPreparedForPresentation(): Boolean = issue != null

    /**
     * Downloads the metadata first, then the archive; the archive is unpacked once it is
     * complete.
     */
    fun startDownload(archiveUrl: URL, metadataUrl: URL, archiveVersion: Int, metadataVersion: Int, variantName: String?, notifyStart: Boolean) {
        // A new state replaces any earlier one and is saved before any bytes arrive, so the state
        // on disk exists from the start of the download.
        val state = LoadState(archiveUrl.toString(), metadataUrl.toString(), archiveVersion, metadataVersion, variantName)
        loadState = state
        basePath?.mkdirs()
        state.save(loadStateFile)
        // Each downloadBegan is matched by downloadDidEnd on archive success, on a failed download
        // or in willBeDeleted.
        factory.ruleEngine.downloadBegan(issueID)
        if (notifyStart) {
            loadDelegate?.libraryIssueStartedDownload(this)
        }
        downloadMetadata(state)
    }

    fun continueDownload() {
        val state = loadState ?: return
        factory.ruleEngine.downloadBegan(issueID)
        loadDelegate?.libraryIssueResumedDownload(this)
        // The XML exists under its final name only once it is complete, so its presence tells
        // whether to start at the archive.
        if (metadataFile.exists()) downloadArchive(state) else downloadMetadata(state)
    }

    fun continueProcessing() {
        startProcessing()
    }

    private fun downloadMetadata(state: LoadState) {
        val metadataPart = File(basePath, "$METADATA_FILE.part")
        // Drops leftovers of an earlier attempt; the XML is written under a .part name and renamed
        // only on success.
        metadataPart.delete()
        // -1 as the expected length, since the state records no length for the XML.
        startIssueDownload(URL(state.metadataUrl), metadataPart, -1) {
            if (metadataPart.renameTo(metadataFile)) downloadArchive(state) else fail(IllegalStateException("Cannot store $metadataFile"))
        }
    }

    private fun downloadArchive(state: LoadState) {
        // Uses the length that issueDownloadReceivedRequiredContentLength stored on an earlier
        // attempt, if any.
        startIssueDownload(URL(state.archiveUrl), archiveFile, state.expectedArchiveLength) {
            state.isDoneDownloading = true
            // Saved before processing starts, so after a restart isProcessingContinuable is true
            // instead of the download starting over.
            state.save(loadStateFile)
            factory.ruleEngine.downloadDidEnd(issueID)
            loadDelegate?.libraryIssueDownloadCompleted(this)
            startProcessing()
        }
    }

    private fun startIssueDownload(url: URL, destination: File, expectedLength: Long, onSuccess: () -> Unit) {
        val issueDownload = factory.createIssueDownload(url, destination, expectedLength)
        // Previous sample for the speed estimate, shared by the callbacks of this one download.
        var lastBytes = 0L
        var lastTime = SystemClock.elapsedRealtime()
        issueDownload.setListener(object : IssueDownload.Listener() {
            override fun issueDownloadReceivedRequiredContentLength(issueDownload: IssueDownload, requiredContentLength: Long) {
                // Only the archive's length is kept in the state; the XML's length is ignored.
                if (destination == archiveFile) {
                    loadState?.expectedArchiveLength = requiredContentLength
                    loadState?.save(loadStateFile)
                }
            }

            override fun issueDownloadBytesReceived(issueDownload: IssueDownload, receivedTotalLength: Long, expectedTotalContentLength: Long) {
                val now = SystemClock.elapsedRealtime()
                // Bytes since the last sample per elapsed millisecond, times 1000: 500,000 bytes
                // in 250 ms give 2,000,000 bytes per second. Samples in the same millisecond skip
                // the update, which avoids dividing by zero.
                if (now > lastTime) {
                    loadState?.currentDownloadSpeed = (receivedTotalLength - lastBytes) * 1000.0 / (now - lastTime)
                }
                lastBytes = receivedTotalLength
                lastTime = now
                loadDelegate?.libraryIssueDownloadProgressed(this@LibraryIssue, receivedTotalLength, expectedTotalContentLength)
            }

            override fun issueDownloadDidSucceed(issueDownload: IssueDownload) {
                // Cleared before onSuccess, which may start the next download and set it again.
                download = null
                onSuccess()
            }

            override fun issueDownloadDidFailWithError(issueDownload: IssueDownload, error: Exception) {
                download = null
                // A failed download ends the rule engine's download too, whichever part failed.
                factory.ruleEngine.downloadDidEnd(issueID)
                fail(error)
            }
        })
        download = issueDownload
        issueDownload.startDownload()
    }

    private fun startProcessing() {
        val delegate = loadDelegate ?: return fail(IllegalStateException("No load delegate"))
        isProcessing = true
        factory.ruleEngine.processingBegan(issueID)
        try {
            pipeline = PipelineProcessor.PipelineBuilder()
                .withDataProcessor(delegate.dataProcessorForLibraryIssue(this, true))
                .withSourceFile(archiveFile)
                .withSourceFileExpectedLength(archiveFile.length())
                .withOutputDirectory(contentDirectory)
                .withExtractListener(object : fi.selbenix.common.extraction.Extractor.Listener() {})
                .withPipeListener(object : PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {
                    // Counts successes of this pipeline only; each new pipeline starts again at 0.
                    private var successes = 0

                    override fun onPipeSuccess(pipe: PipelineProcessor.AbstractPipe, result: PipelineProcessor.AbstractPipe.Result) {
                        mainThreadHandler.post {
                            // Processing finishes on the second success; the isProcessing check
                            // drops results that arrive after cancel or an error.
                            if (isProcessing && ++successes == 2) finishProcessing()
                        }
                    }

                    override fun onPipeError(pipe: PipelineProcessor.AbstractPipe, result: PipelineProcessor.AbstractPipe.Result) {
                        mainThreadHandler.post {
                            // The first error shuts the pipeline down and is reported; later
                            // errors find isProcessing false and are not reported.
                            pipeline?.shutdown(true)
                            pipeline = null
                            if (isProcessing) {
                                isProcessing = false
                                fail(result.exception ?: IllegalStateException("Processing failed"))
                            }
                        }
                    }
                })
                .execute()
        } catch (e: Exception) {
            // A pipeline that fails to build is reported the same way as a pipe error.
            isProcessing = false
            fail(e)
        }
    }

    private fun finishProcessing() {
        isProcessing = false
        pipeline = null
        // After invalidate, the archive and the state stay as they are and no one is told.
        if (isInvalidated) return
        // The archive is removed only once its content is unpacked.
        archiveFile.delete()
        loadState?.let {
            it.isDoneProcessing = true
            it.save(loadStateFile)
        }
        // The editions' on-disk listing counts an edition as downloaded by this marker.
        File(basePath, READY_MARKER_FILE).createNewFile()
        // The delegate hears that processing finished before it hears that the issue is ready to
        // prepare.
        loadDelegate?.libraryIssueFinishedProcessing(this)
        loadDelegate?.libraryIssueReadyForPresentationPreparation(this)
    }

    private fun fail(e: Exception) {
        // Errors after invalidate are swallowed.
        if (isInvalidated) return
        loadDelegate?.libraryIssueLoadFailed(this, e)
    }

    /**
     * Parses the edition's XML in the background.
     */
    fun startPreparingForPresentation(listener: PreparationListener) {
        fileSystemExecutor.execute {
            val result: Any = try {
                // A null parse result becomes an exception, so the main-thread block below sees
                // either an Issue or an Exception.
                IssueXMLParser().parse(FileInputStream(metadataFile)) ?: IllegalStateException("Invalid issue metadata in '$metadataFile'")
            } catch (e: Exception) {
                e
            }
            mainThreadHandler.post {
                if (result is Issue) {
                    // Applies a zoom factor that was set before the parse finished.
                    result.customMaximumZoomFactor = customMaximumZoomFactor
                    issue = result
                    listener.onLibraryIssuePrepared(this)
                } else {
                    listener.onLibraryIssuePreparationFailed(this, result as Exception)
                }
            }
        }
    }

    /**
     * Registers a presentation of the prepared issue with Maggio and gives the intent that opens
     * it in IssueReadingActivity.
     */
    fun intentForReadingActivity(context: Context, analyticsListener: AnalyticsListener?): Intent {
        // Requires a successful startPreparingForPresentation, and throws after invalidate, which
        // clears the issue.
        val preparedIssue = issue ?: throw IllegalStateException("Issue '$issueID' is not prepared for presentation")
        val viewModel = IssueViewModel(issueID, preparedIssue, contentDirectory, disablePreplacedAds)
        val presentationInfo = Maggio.IssuePresentationInfo(viewModel)
        analyticsListener?.let { presentationInfo.addAnalyticsListener(it) }
        // The activity finds the presentation by this identifier, which is passed in the intent.
        val identifier = Maggio.getInstance().insertNewPresentationInfo(presentationInfo)
        SlotAdProcessor.processAdSlot(adManager, viewModel) { }
        return Intent(context, IssueReadingActivity::class.java)
            .putExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, identifier)
            .putExtra(IssueReadingActivity.ENABLE_CROSSWORDS, enableCrosswords)
    }

    /**
     * Stops the download and the pipeline but keeps the saved state, so the continue methods can
     * resume. Clearing isProcessing keeps pipe results still in flight from finishing or failing
     * the load.
     */
    fun cancel() {
        download?.cancel()
        download = null
        pipeline?.shutdown(true)
        pipeline = null
        isProcessing = false
    }

    /**
     * Also ends the rule engine's download, which cancel alone does not do.
     */
    fun willBeDeleted() {
        cancel()
        factory.ruleEngine.downloadDidEnd(issueID)
    }

    /**
     * Does not cancel running work; it only stops reports to the delegate and drops the parsed
     * issue.
     */
    fun invalidate() {
        isInvalidated = true
        loadDelegate = null
        issue = null
    }

    override fun toString(): String = "LibraryIssue{id='$issueID', basePath=$basePath, state=${loadState?.let { "downloaded=${it.isDoneDownloading}, processed=${it.isDoneProcessing}" }}}"

    /**
     * Names inside basePath; finishProcessing creates the marker after the state is saved as
     * processed.
     */
    companion object {
        const val LOAD_STATE_FILE = "loadstate.json"
        const val METADATA_FILE = "issue.xml"
        const val ARCHIVE_FILE = "archive.bin"
        const val CONTENT_DIRECTORY = "content"
        const val READY_MARKER_FILE = "readyToBePreparedForPresentation"
    }
}
