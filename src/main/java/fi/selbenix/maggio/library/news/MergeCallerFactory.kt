/*
 * Builds MergeCaller instances once the shared asset access is available. Each make call maps the
 * injected Single<MergeAssetAccess> to a MergeCaller that combines the given config with the
 * stored scheduler and URL factory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single

data class MergeCallerFactory (
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory
) {
    /**
     * No MergeCaller exists until the returned Single is subscribed. Subscribing to it subscribes
     * to assetAccess.
     */
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> =
        assetAccess.map {
            MergeCaller(
                assetAccess = it,
                config = config,
                scheduler = scheduler,
                urlSingleFactory = urlSingleFactory
            )
        }
}
