/*
 * Turns the stream of caching statuses into analytics events by comparing each status with the one
 * before it. Only transitions are reported, so a repeated status writes nothing. The collector
 * runs in the given scope until that scope is cancelled. Each listenTo call starts its own
 * collector with its own previous status.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.internal.event.EventWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Writes an event when the offline news download in the settings starts, ends, is cancelled or
 * when its cache is deleted, each with the cache size at that moment.
 */
internal class SettingsNewsCacheAnalytics(
    private val cacheSize: () -> Long,
    private val eventWriter: EventWriter,
    private val scope: CoroutineScope,
) {
    fun listenTo(cachingStatus: Flow<SettingsNewsCache.CachingStatus>) {
        scope.launchWithOuterScope {
            // Because the previous status starts as Inactive, a first IsCaching emission counts as
            // a start, while a first Inactive writes nothing.
            var previous: SettingsNewsCache.CachingStatus = SettingsNewsCache.CachingStatus.Inactive
            cachingStatus.collect { status ->
                val name = when {
                    status is SettingsNewsCache.CachingStatus.IsCaching &&
                        previous is SettingsNewsCache.CachingStatus.Inactive -> "News cache: download started"
                    status is SettingsNewsCache.CachingStatus.IsCancelling &&
                        previous !is SettingsNewsCache.CachingStatus.IsCancelling -> "News cache: download cancelled"
                    status is SettingsNewsCache.CachingStatus.Inactive &&
                        previous is SettingsNewsCache.CachingStatus.IsCaching -> "News cache: download completed"
                    status is SettingsNewsCache.CachingStatus.IsDeleting &&
                        previous !is SettingsNewsCache.CachingStatus.IsDeleting -> "News cache: deleted"
                    else -> null
                }
                previous = status
                // The cache size is read only when an event is written.
                name?.let { eventWriter.write(Event.create(it).withAttribute("CacheSize", cacheSize())) }
            }
        }
    }
}
