package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

/**
 * freeStoriesLeft has no default, so every state, including NONE, must supply it.
 */
internal data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: AssetPackHtmlFile? = null,
    val paywallFile: AssetPackHtmlFile? = null,
    val paywallOverlayFile: AssetPackHtmlFile? = null,
    val freeStoriesLeft: Int
) {
    /**
     * The paywall view can be shown in one of five states.
     * The states are mutually exclusive.
     */
    enum class State {
        /**
         * The paywall is visible on top of the article.
         */
        PAYWALL,
        /**
         * The paywall overlay is visible on top of the article.
         */
        PAYWALL_OVERLAY,
        /**
         * The metered overlay is visible on top of the article.
         */
        METER_OVERLAY,
        /**
         * The meter strip / reminder is visible on top of the article.
         */
        METER_STRIP,
        /**
         * The view is hidden.
         */
        NONE
    }
}
