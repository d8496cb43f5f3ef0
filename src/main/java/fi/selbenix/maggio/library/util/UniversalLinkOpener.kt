/*
 * Turns a URL into an in-app action and reports which action it took. A URL is first checked as a
 * purchase-flow web view callback (sign in, subscribe or register), and its params go to the
 * matching lambda. Any other URL goes to a JavaScript-backed parser, and the opener dispatches on
 * the type of result it gets back. Every path calls completion and returns a UniversalLinkAction.
 * An article goes through NewsArticleOpener, whose callback supplies the completion value; every
 * other path passes true at once.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.ui.NavigationSource

internal class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val sectionIdFound: (String) -> Unit,
    private val sectionUrlFound: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val signIn: (Map<String, Any?>) -> Unit,
    private val registerNewUser: (Map<String, Any?>) -> Unit,
    private val purchaseFlow: (Map<String, Any?>) -> Unit,
    private val sectionAsset: (String) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {

    /**
     * Built once from the script and reused for every link, so all parses share the parser's
     * single JavaScript engine.
     */
    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)
    private val issueBookmarkOpener = EditionBookmarkOpener()

    /**
     * Closes the JavaScript engine that the parser holds for all later parses.
     */
    fun invalidate() {
        universalLinkParser.invalidate()
    }

    /**
     * The returned action says which branch ran. Apart from an article opened through the
     * provider, completion gets true before this returns, even when the link is not handled.
     */
    fun tryToOpenUniversalLink(url: String, navigationSource: NavigationSource, completion: (Boolean) -> Unit): UniversalLinkAction {
        // Purchase-flow callbacks are matched before the parser runs, so those URLs never reach
        // the JavaScript parse.
        when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                signIn(callback.params)
                completion(true)
                return UniversalLinkAction.SIGN_IN
            }
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                purchaseFlow(callback.params)
                completion(true)
                return UniversalLinkAction.PURCHASE_FLOW
            }
            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                registerNewUser(callback.params)
                completion(true)
                return UniversalLinkAction.REGISTER_USER
            }
            else -> Unit
        }

        return when (val result = universalLinkParser.parse(url)) {
            is UniversalLinkParserResult.SectionFront -> {
                sectionIdFound(result.tabId)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                sectionUrlFound(result)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.Article -> {
                // Without a provider the article cannot be opened, so the link is reported as
                // NOT_HANDLED while completion still receives true.
                if (newsArticleProvider != null) {
                    // A new opener is created for each article link, and its callback result is
                    // passed straight on to completion.
                    NewsArticleOpener(newsArticleProvider, userProfile, activity, remoteArticlesPresenter).openArticleId(
                        result.id,
                        null,
                        navigationSource,
                        false,
                        true
                    ) { opened -> completion(opened) }
                    // Returned without waiting for the opener's callback, so whether the article
                    // actually opened is known only from the completion value.
                    UniversalLinkAction.ARTICLE_PRESENTED
                } else {
                    completion(true)
                    UniversalLinkAction.NOT_HANDLED
                }
            }
            is UniversalLinkParserResult.Edition -> {
                // The page is 1 unless the parser's output gave a page_number.
                issueBookmarkOpener.openIssue(result.id, result.page)
                completion(true)
                UniversalLinkAction.EDITION_PRESENTED
            }
            is UniversalLinkParserResult.SectionAsset -> {
                sectionAsset(result.name)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.None -> {
                // None covers unrecognised links as well as any error that the parser caught.
                completion(true)
                UniversalLinkAction.NOT_HANDLED
            }
        }
    }
}
