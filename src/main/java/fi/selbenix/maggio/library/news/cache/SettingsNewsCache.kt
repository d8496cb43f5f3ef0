/*
 * Runs at most one manual news precache or cache deletion at a time, tracking it as a State held
 * in a MutableStateFlow. cache() starts the precacher on its own Default-dispatcher scope and
 * feeds sampled progress into IsCaching. The job's completion handler returns the state to
 * Inactive. cancel() cancels that job and shows IsCancelling until the handler runs. delete()
 * shows IsDeleting while it clears and vacuums the cache. UI and analytics observe only the
 * job-free CachingStatus mapping.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.internal.event.EventWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample

class SettingsNewsCache(
    eventScope: CoroutineScope,
    eventWriter: EventWriter,
    private val newsCache: NewsCache,
    private val offlineCacher: ManualNewsOfflinePrecacher,
) {
    /**
     * Keeps the running Job next to its progress so that cancel() can reach the job from the
     * current state.
     */
    data class Caching(
        val progress: Double,
        val job: Job,
    )

    sealed class State {
        /**
         * The only state from which cache() will start new work.
         */
        data object Inactive : State()

        data class IsCaching(val caching: Caching) : State()
        data class IsCancelling(val caching: Caching) : State()
        data object IsDeleting : State()

        val isInactive: Boolean get() = this is Inactive

        /**
         * Strips the Job so observers see only the phase and its progress fraction.
         */
        val cachingStatus: CachingStatus
            get() = when (this) {
                is Inactive -> CachingStatus.Inactive
                is IsCaching -> CachingStatus.IsCaching(progress = caching.progress)
                is IsCancelling -> CachingStatus.IsCancelling(progress = caching.progress)
                is IsDeleting -> CachingStatus.IsDeleting
            }

        fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress): State =
            when (this) {
                is IsCaching -> {
                    // Failed items count as done, so completed 3, failed 1, total 8 gives 0.5. A
                    // total of 0 gives 0.0 and avoids dividing by zero.
                    val nextProgress = if (progress.total > 0) {
                        (progress.completed + progress.failed).toDouble() / progress.total.toDouble()
                    } else {
                        0.0
                    }
                    val nextCaching = caching.copy(progress = nextProgress)
                    IsCaching(nextCaching)
                }
                else -> {
                    // Progress updates only apply while caching; other states, such as
                    // cancelling, are left untouched.
                    this
                }
            }
    }

    sealed interface CachingStatus {
        data object Inactive : CachingStatus
        data class IsCaching(val progress: Double) : CachingStatus
        data class IsCancelling(val progress: Double) : CachingStatus
        data object IsDeleting : CachingStatus
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    private val stateFlow = MutableStateFlow<State>(State.Inactive)
    /**
     * Size is passed as a lambda, so analytics reads the current cache size each time rather than
     * a snapshot.
     */
    private val newsCacheAnalytics =
        SettingsNewsCacheAnalytics({ cacheSize }, eventWriter, eventScope)

    val cachingStatus: Flow<CachingStatus> = stateFlow.map { state -> state.cachingStatus }
    /**
     * An unknown file size is reported as 0.
     */
    val cacheSize: Long get() = newsCache.fileSize ?: 0L

    init {
        // Init blocks run after the property initializers above them, so cachingStatus is already
        // assigned here.
        newsCacheAnalytics.listenTo(cachingStatus)
    }

    internal fun updateCacheProgress(cacheProgress: ManualNewsOfflinePrecacher.CacheProgress) {
        val nextState = stateFlow.value.updateCacheProgress(cacheProgress)
        stateFlow.value = nextState
    }

    fun cache() {
        // Already caching, cancelling or deleting? Then do nothing.
        if (!stateFlow.value.isInactive) {
            return
        }

        // Start caching.
        val job = scope.launchWithOuterScope {
            // sample(200) forwards at most the latest progress every 200 ms, which limits how
            // often the state flow changes.
            offlineCacher.cache()
                .sample(200)
                .collect { cacheProgress ->
                    updateCacheProgress(cacheProgress)
                }
        }.apply {
            // This handler is what finally moves IsCancelling, set by cancel(), back to Inactive.
            invokeOnCompletion {
                // Task has completed, cancelled or failed. It's now inactive.
                stateFlow.value = State.Inactive
            }
        }

        // The job is launched before this assignment, so a very fast completion could set Inactive
        // first; the job is checked again afterwards so that state returns to Inactive.
        stateFlow.value = State.IsCaching(Caching(0.0, job))
        if (job.isCompleted) {
            stateFlow.value = State.Inactive
        }
    }

    fun cancel() {
        // Only a running cache can be cancelled; in every other state the call returns without
        // effect.
        val caching = (stateFlow.value as? State.IsCaching)?.caching ?: return
        caching.job.cancel()

        // Can't immediately go to [CachingStatus.Inactive], because there's always a tiny
        // async delay while the job is cancelled. Use a middle state to not confuse UI.
        stateFlow.value = State.IsCancelling(caching)
    }

    fun delete() {
        // Set before launching, so cache() refuses to start while deletion runs.
        stateFlow.value = State.IsDeleting

        scope.launchWithOuterScope {
            try {
                newsCache.deleteAll()
                newsCache.vacuum()
            } catch (throwable: Throwable) {
                // Errors from deleting or vacuuming are logged and swallowed, and the state still
                // returns to Inactive below.
                Log.warn(throwable)
            }
            stateFlow.value = State.Inactive
        }
    }
}
