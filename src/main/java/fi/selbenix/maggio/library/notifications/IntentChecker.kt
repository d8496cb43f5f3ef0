/*
 * Sends an incoming intent to the first handler that recognises it, then records push notification
 * taps for analytics. checkIntent builds the openers again on each call and tries them in a fixed
 * order: article, issue bookmark, tab, section URL, external URL, section asset and, last, the
 * NotificationsManager. Only the first match is opened. In every branch but the last, a tap is
 * reported only when the intent-source extra is NOTIFICATION; in the last branch,
 * checkNotificationFromBundle decides.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationManager: NotificationsManager?,
    private val showTab: ((String) -> Unit),
    private val openSectionUrl: ((UniversalLinkParserResult.SectionFrontUrl) -> Unit),
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val openSectionAsset: ((String) -> Unit),
) {

    fun checkIntent(intent: Intent) {
        // This is null when no PushNewsArticleProvider was given. The article check below is then
        // false, and routing moves straight to the bookmark check.
        val intentArticleOpener: IntentArticleOpener? = newsArticleProvider?.let { newsProvider ->
            val newsArticleOpener = NewsArticleOpener(
                newsProvider,
                userProfile,
                activity,
                remoteArticlesPresenter
            )

            IntentArticleOpener(activity, newsArticleOpener)
        }

        // From API 33 the typed getSerializableExtra overload is used. Older versions use the
        // deprecated call with a safe cast, so a value of the wrong type becomes null.
        val intentSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                "intent-source",
                IntentSource::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("intent-source") as? IntentSource
        }

        val intentIssueBookmarkOpener = IntentIssueBookmarkOpener()
        val intentTabOpener = IntentTabOpener(showTab)
        val intentSectionUrlOpener = IntentSectionUrlOpener(openSectionUrl)
        val intentUrlOpener = IntentUrlOpener(activity)
        val intentSectionAssetOpener = IntentSectionAssetOpener(openSectionAsset)

        if (intentArticleOpener?.checkArticleFromIntent(intent) == true) {
            // Opening is asynchronous, so the tap is reported from the completion, with wasFound
            // set to whether the article opened.
            intentArticleOpener.openArticleFromIntent(intent) { success ->
                val articleId =
                    intentArticleOpener.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                if (intentSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(
                        info = PushArticleTapInfo(
                            publisherItemId = articleId,
                            wasFound = success
                        )
                    )
                }
            }
        } else if (intentIssueBookmarkOpener.checkIssueBookmarkFromIntent(intent)) {
            intentIssueBookmarkOpener.openIssueFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (intentTabOpener.checkTabIdFromIntent(intent)) {
            intentTabOpener.openTabFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (intentSectionUrlOpener.checkSectionUrlFromIntent(intent)) {
            intentSectionUrlOpener.openSectionUrlFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (intentUrlOpener.intentContainsExternalUrl(intent)) {
            intentUrlOpener.openExternalUrlFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (intentSectionAssetOpener.intentContainsSectionAsset(intent)) {
            intentSectionAssetOpener.openSectionAsset(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (notificationManager != null) {
            val bundle = intent.extras ?: return
            // processMessage runs before the check, so the bundle is processed even when no tap is
            // reported.
            notificationManager.processMessage(bundle)
            val hasOpenedPushMessage = notificationManager.checkNotificationFromBundle(bundle)
            if (hasOpenedPushMessage) userDidTapAPushNotification(null)
        }
    }
}
