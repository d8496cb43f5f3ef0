/*
 * Opens news articles for push notifications and links. openArticleId asks the push article
 * provider for a locally known article; when none is found it hands the id to the remote presenter
 * if there is one, otherwise it pushes an article fragment under a tab group. openRemoteArticle
 * takes an article object and either fetches its content remotely or pushes it directly. The
 * completion callback receives the result of the fragment push or of the remote presenter.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Utility class for opening articles. Implements same logic for things like the multiple usages of deep link
 * (also universal link) and push notifications.
 */
class NewsArticleOpener(
        private val newsArticleProvider: PushNewsArticleProvider,
        private val userProfile: UserProfile,
        private val activity: Activity,
        private val remoteArticlesPresenter: NewsRemoteArticlePresenter?) {

    /**
     * Resolves a tab group name from the app config. It returns null when there is no app config,
     * "_richie_library_" when the config has no tab groups, and null when no tab configuration's
     * feed URL matches or no group holds that tab. A null feedUrl matches a configuration whose
     * feed config or URL is null.
     */
    private fun groupIdForFeedUrl(feedUrl: String?): String? {
        val appConfig = userProfile.appConfig ?: return null
        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"

        val configurations = appConfig.tabConfigurations ?: return null
        val pushNotificationTabConfiguration = configurations.firstOrNull { it.newsFeedConfig?.url == feedUrl } ?: return null

        return tabGroups.firstOrNull { it.hasTabId(pushNotificationTabConfiguration.identifier) }?.name
    }

    fun openArticleId(
            id: String,
            groupId: String?,
            navigationSource: NavigationSource,
            forceSingleArticle: Boolean,
            updateFrontTab: Boolean,
            completion: ((Boolean) -> Unit)?) {
        newsArticleProvider.findArticleForPublisherItemId(id) { article, navigationParameters ->
            when {
                // This branch is checked first, so a missing article goes to the remote presenter
                // whenever one exists.
                article == null && remoteArticlesPresenter != null -> {
                    // Try to fetch the article from remote.
                    remoteArticlesPresenter.presentArticleWithId(id, activity, navigationSource, updateFrontTab, userProfile, completion)
                }
                // This covers a missing article with no presenter, and a found article that has no
                // navigation parameters; completion is not invoked here.
                article == null || navigationParameters == null -> {
                    Log.warn("Did not get required information for showing article.")
                }
                else -> {
                    // An explicit groupId wins over the group resolved from the feed URL.
                    val tabGroup = groupId ?: groupIdForFeedUrl(navigationParameters.url)
                    RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
                    // A missing group is only reported; the article is still pushed with a null
                    // group.
                    if (tabGroup == null) {
                        RichieErrorReporting.sendErrorReport(
                            "Article was found among our local articles but we don't have a group id for it.",
                            "Extra info",
                            mapOf(Pair("ARTICLE_CONTENT_HASH", article.contentHash),
                                Pair("PUBLISHER_UUID", article.publisherId),
                                Pair("SECTION_URL", article.sourceFeedUrl),
                                Pair("FEED_CONFIG_URL", navigationParameters.url)))
                    }
                    val res = NewsArticleFragment.pushNewsArticleFragment(activity, userProfile, navigationParameters.articlesDisplayConfiguration, navigationSource, article, tabGroup, forceSingleArticle, updateFrontTab, true)
                    completion?.invoke(res)
                }
            }
        }
    }

    fun openRemoteArticle(article: NewsArticle, navigationSource: NavigationSource, completion: ((Boolean) -> Unit)) {
        // Contentless articles are fetched by publisherId; with no presenter, completion is never
        // called.
        if (article.isContentless()) {
            remoteArticlesPresenter?.presentArticleWithId(
                article.publisherId, activity, navigationSource, false, userProfile, completion)
        } else {
            // The remote single-article display config is null when there is no presenter.
            completion(NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                activity, article, remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration, navigationSource, false, userProfile))
        }
    }
}
