/*
 * Names the HTML pages that can be loaded from an asset pack: five fixed pages, plus any other
 * page given by filename through File.
 */
package fi.selbenix.maggio.library.paywall

public sealed class AssetPackHtmlFile {
    public data class File(val filename: String) : AssetPackHtmlFile()

    public data object MeteredArticleOverlay : AssetPackHtmlFile()

    public data object PaywallOverlay : AssetPackHtmlFile()

    public data object PaywallScreen : AssetPackHtmlFile()

    public data object Register : AssetPackHtmlFile()

    public data object SignInScreen : AssetPackHtmlFile()
}
