/*
 * Bundles a web view with its container, ad wrapper, progress bar and the state of the article it
 * shows, and reloads the page on any login state change.
 */
package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.login.LoginStateProvider

internal class WebViewHolder(
    val webView: WebView,
    val containerView: ViewGroup,
    val mraidWebViewWrapper: MraidWebViewWrapper,
    val progressBar: ProgressBar,
    var publisherId: String,
) :
    LoginStateProvider.Listener {

    var article: NewsArticleFeedArticle? = null
    var baseUrl: String? = null
    var initialUrlLoaded = false

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        webView.reload()
    }
}
