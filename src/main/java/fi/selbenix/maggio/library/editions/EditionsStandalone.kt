/*
 * Builds one publishing-library Editions instance and wires a download coordinator, a tap handler
 * and a deleter to its presenter and downloaded-editions stores. Feed updates are reported through
 * two replaying shared flows: one gives the outcome of the last update, the other shows whether an
 * update is running. Download errors from the coordinator are collected on the main scope.
 * Download-info failures go to the paywall presenter first, and a toast appears only if it
 * declines them. start runs initialize and updates the feed only when initialization succeeds.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Editions
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Editions interface specific to standalone use
 */
class EditionsStandalone(
    appId: String,
    tokenProvider: TokenProvider,
    application: Application,
    adManager: AdManager,
    zoomFactor: Float,
    appdataNetworking: AppdataNetworking,
    userProfile: UserProfile,
    downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
) {

    /**
     * Read once at construction; every error string below comes from this context.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Access to publishing API methods and data objects.
     */
    val editions: Editions

    enum class UpdateState { UPDATE_FAILED, UPDATED }
    /**
     * Replay of one lets a subscriber that arrives late receive the most recent outcome at once.
     */
    private val updateFeedMutableFlow = MutableSharedFlow<UpdateState>(replay = 1)
    val updateFlow: SharedFlow<UpdateState> = updateFeedMutableFlow.asSharedFlow()

    /**
     * UPDATING is emitted before the library request and FINISHED after the outcome, so the two
     * bracket each update.
     */
    enum class UpdateCycleState { UPDATING, FINISHED }
    private val updateCycleMutableFlow = MutableSharedFlow<UpdateCycleState>(replay = 1)
    val updateCycleFlow: SharedFlow<UpdateCycleState> = updateCycleMutableFlow.asSharedFlow()

    val downloadCoordinator: EditionsDownloadCoordinator

    /**
     * Use for triggering edition fetch and view presentation on edition taps.
     */
    val editionTapHandler: EditionTapHandler

    /**
     * Use for deleting downloaded editions.
     */
    val editionsDeleter: EditionsDeleter

    /**
     * Editions must be created first, because the coordinator, tap handler and deleter are all
     * built from its members.
     */
    init {
        val editionPresenterAnalytics = EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger)
        editions = Editions(
            appId = appId,
            tokenProvider = tokenProvider,
            analyticsListener = editionPresenterAnalytics,
            context = application,
            adManager = adManager,
            configuration = EditionsConfiguration(zoomFactor, userProfile.storageLocation),
            networking = appdataNetworking,
        )

        downloadCoordinator = EditionsDownloadCoordinator(
            editionPresenter = editions.editionPresenter,
            downloadedEditionsManager = editions.downloadedEditionsManager
        )

        editionTapHandler = EditionTapHandler(
            application,
            editions.downloadedEditionsProvider,
            editions.editionPresenter,
            downloadCoordinator,
        )

        editionsDeleter = EditionsDeleter(editions.downloadedEditionsManager)

        // The collection is launched in Scopes.main and is not cancelled anywhere in this class.
        downloadCoordinator.errorFlow.onEach { editionError ->
            when (val throwable = editionError.error) {
                is DownloadInfoException -> {
                    // A true result means the paywall presenter took over the failure, so no toast
                    // is shown.
                    if (!downloadFailurePaywallPresenter.handleEditionDidFailLoading(editionError.edition, throwable)) {
                        val errorMessage = when (throwable) {
                            // NoEntitlements is matched by equality and gets a localized text; any
                            // other DownloadInfoException shows its own message.
                            DownloadInfoException.NoEntitlements -> localeContext.getString(R.string.ui_error_downloading_edition_no_entitlements)
                            else -> editionError.error?.message
                        }
                        showError(errorMessage)
                    }
                }
                else -> showError(throwable?.message)
            }
        }.launchIn(Scopes.main)
    }

    /**
     * Update edition feed.
     */
    @Suppress("kotlin:S6314") // lambda provided directly just for clarity
    fun updateFeed() = updateFeed {}

    /**
     * Update edition feed for coroutines.
     */
    suspend fun suspendUpdateFeed() = suspendCancellableCoroutine { continuation ->
        updateFeed {
            // Resumes whenever the feed callback runs, whether the update succeeded or not, so
            // callers learn the outcome from updateFlow.
            continuation.resume(Unit)
        }
    }

    /**
     * Example order for a failed update: UPDATING, then UPDATE_FAILED, then FINISHED, then
     * completion.
     */
    private fun updateFeed(completion: () -> Unit) {
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed { success ->
            updateFeedMutableFlow.tryEmit(if (success) UpdateState.UPDATED else UpdateState.UPDATE_FAILED)
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            completion()
        }
    }

    private fun showError(message: String?) {
        // A null message becomes "Unknown error" inside the localized template.
        toastPoster.post(localeContext.getString(R.string.ui_error_downloading_edition, message ?: "Unknown error"), Toast.LENGTH_LONG)
    }

    /**
     * Initialize editions
     *
     * @return resolves with true on success, false on failure, never fails or rejects
     */
    suspend fun initialize(): Boolean = suspendCancellableCoroutine { continuation ->
        editions.initialize { success ->
            if (!continuation.isCancelled) {
                // The guard keeps a cancelled caller from being resumed. The result passes the
                // library's success flag through, so failure yields false rather than an
                // exception.
                continuation.resume(success)
            }
        }
    }

    /**
     * Initializes editions and, once that succeeds, updates the edition feed.
     */
    suspend fun start() {
        // When initialization fails, the feed is not updated and start returns at once.
        if (initialize()) suspendUpdateFeed()
    }

    /**
     * Cleans up downloaded editions from storage. This is used when user logs out.
     */
    fun cleanupOnLogout() {
        Scopes.main.launchWithOuterScope {
            // Active downloads are cancelled before any deletion starts.
            downloadCoordinator.activeDownloads.values.forEach {
                it.cancelCallback()
            }

            // Editions whose id cannot be resolved are dropped by mapNotNull and are not deleted.
            // This also happens to every edition when editionProvider is null.
            editions.downloadedEditionsProvider.downloadedEditions()
                .mapNotNull { editions.editionProvider?.editionAsync(it.id) }
                .forEach { edition ->
                    Log.debug("Deleting edition ${edition.title}")
                    editionsDeleter.deleteEdition(edition)
                }
        }
    }

    /**
     * Opens a tapped edition: at once when it is downloaded, else after its download.
     */
    fun openEdition(edition: Edition) {
        // Delegates to the tap handler, which chooses between presenting the edition and
        // downloading it first.
        editionTapHandler.handleTap(edition)
    }
}
