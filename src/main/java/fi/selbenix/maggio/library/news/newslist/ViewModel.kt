/*
 * Holds an immutable snapshot of which news list views to show, built only through four companion
 * factories so that the flags come in fixed combinations. Loading may show the progress bar,
 * failure shows the failed view, and loaded or refreshing show the grid with the feed attached.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?
) {

    companion object {
        /**
         * The progress bar is hidden when a remote data update is already running.
         */
        fun newLoadingViewModel() = ViewModel(
            !RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.isUpdating(),
            false,
            false,
            false,
            null
        )

        fun newLoadingFailedViewModel() = ViewModel(
            false,
            true,
            false,
            false,
            null
        )

        fun newLoadedViewModel(newsFeed: NewsFeed?) = ViewModel(
            false,
            false,
            true,
            false,
            newsFeed
        )

        fun newRefreshingViewModel(newsFeed: NewsFeed?) = ViewModel(
            false,
            false,
            true,
            true,
            newsFeed
        )
    }
}
