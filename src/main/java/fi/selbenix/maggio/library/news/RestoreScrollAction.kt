package fi.selbenix.maggio.library.news

import android.webkit.WebView

/**
 * Scrolls the web view back to the given vertical position, keeping its horizontal position.
 */
class RestoreScrollAction(
    private val webView: WebView,
    private val scrollY: Int
) : () -> Unit {

    /**
     * Meant to run after content loads, when the page is tall enough to reach scrollY.
     */
    override fun invoke() {
        webView.scrollTo(webView.scrollX, scrollY)
    }
}
