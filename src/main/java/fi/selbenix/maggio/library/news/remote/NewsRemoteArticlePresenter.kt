/*
 * Starts a remote article download on the main scope and, on success, pushes an article fragment
 * onto the given activity. The optional completion callback receives whether the fragment was
 * pushed, or false when downloading or parsing throws.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsRemoteArticlePresenter(val config: RemoteArticlesConfig) {
    private val urlAsyncFactory: UrlAsyncFactory = Provider.static.urlAsyncFactory

    fun presentArticleWithId(
        articleId: String,
        activity: Activity,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
        completion: ((successful: Boolean) -> Unit)?,
    ) {
        val downloader = NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, urlAsyncFactory)
        Scopes.main.launchWithOuterScope {
            // runCatching routes any exception from the download or the parse to onFailure, so
            // those errors do not escape the coroutine.
            runCatching { downloader.downloadArticle(articleId) }
                .onSuccess {
                    val pushed = NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                        activity,
                        it,
                        config.singleArticleDisplayConfiguration,
                        navigationSource,
                        updateFrontTab,
                        userProfile,
                    )

                    // This can pass false even though the download worked, because it reports the
                    // result of the push itself.
                    completion?.invoke(pushed)
                }
                .onFailure {
                    completion?.invoke(false)
                }
        }
    }
}
