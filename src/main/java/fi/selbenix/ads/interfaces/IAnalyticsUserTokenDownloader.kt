package fi.selbenix.ads.interfaces

/**
 * Fetches the user token that analytics events are uploaded under.
 */
interface IAnalyticsUserTokenDownloader {
    /**
     * Results of fetchUserToken arrive here, so set the listener before fetching.
     */
    interface TokenListener {
        fun onReceivedToken(token: String)

        fun onFailedTokenDownload()
    }

    fun setTokenListener(listener: TokenListener)

    fun fetchUserToken()
}
