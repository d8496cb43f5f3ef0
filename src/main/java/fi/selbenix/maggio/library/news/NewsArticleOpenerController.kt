/*
 * Creates article openers for an activity and profile. They all share one push article provider,
 * built once from the profile's filtered tab configurations, or from an empty array.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter

class NewsArticleOpenerController(
        private val activity: Activity,
        private val userProfile: UserProfile) : NewsArticleOpenerFactory {
    private val pushNewsArticleProvider = PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: emptyArray())

    override fun newArticleOpener(): NewsArticleOpener? {
        // Without an app config no opener is made; a remote presenter is added only when a remote
        // articles config exists.
        if (userProfile.appConfig == null) return null

        val remoteArticlePresenter = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let { NewsRemoteArticlePresenter(it) }
        return NewsArticleOpener(pushNewsArticleProvider, userProfile, activity, remoteArticlePresenter)
    }
}
