/*
 * Resolves HTML pages from one globally held asset pack and makes sure an mraid.js script exists
 * in its assets directory. Lookups return null until configure has set a pack, and also whenever
 * the pack lacks the requested file. updateAssetPack swaps the pack but reuses the mraid source
 * given to configure.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

public object AssetPackHtmlProvider {
    private var assetPack: AssetPack? = null
    private var mraidFileProvider: (() -> File?)? = null

    public val isConfigured: Boolean
        get() = assetPack != null

    @Suppress("unused")
    public fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {
        this.assetPack = assetPack
        this.mraidFileProvider = mraidFileProvider
        ensureMraidExists()
    }

    public fun updateAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack
        ensureMraidExists()
    }

    /**
     * Returns a path relative to [AssetPack.assetsDir], or `null` if the AssetPackHtmlProvider
     * is not configured or the HTML file is not available.
     */
    public fun relativeAssetParent(assetPackHtmlFile: AssetPackHtmlFile): String? {
        // The two elvis returns make an unconfigured provider or a missing page yield null instead
        // of throwing.
        val assetsDir = File(assetPack?.assetsDir ?: return null)
        val targetDir = File(file(assetPackHtmlFile)?.parent ?: return null)
        // URI relativize strips the assets prefix: an assets dir /a/pack and a page parent
        // /a/pack/web give web/, because File.toURI adds the slash for an existing directory. A
        // parent outside the assets dir comes back as its full URI.
        return assetsDir.toURI().relativize(targetDir.toURI()).toString()
    }

    public fun file(assetPackHtmlFile: AssetPackHtmlFile): File? = when (assetPackHtmlFile) {
        is AssetPackHtmlFile.File -> htmlFile(assetPackHtmlFile.filename)
        is AssetPackHtmlFile.MeteredArticleOverlay -> meteredArticleOverlayFile
        is AssetPackHtmlFile.PaywallOverlay -> paywallOverlayFile
        is AssetPackHtmlFile.PaywallScreen -> paywallScreenFile
        is AssetPackHtmlFile.Register -> registerFile
        is AssetPackHtmlFile.SignInScreen -> signInScreenFile
    }

    private val meteredArticleOverlayFile: File?
        get() = htmlFile("paymeter-overlay.html")

    private val paywallOverlayFile: File?
        get() = htmlFile("paywall-overlay.html")

    private val paywallScreenFile: File?
        get() = htmlFile("paywall.html")

    private val registerFile: File?
        get() = htmlFile("register.html")

    private val signInScreenFile: File?
        get() = htmlFile("sign-in.html")

    private fun ensureMraidExists() {
        // Before configure there is no provider, so nothing is copied.
        val mraidFile = mraidFileProvider?.invoke() ?: return
        val file = File(assetPack?.assetsDir, "mraid.js")
        // An existing mraid.js is kept, so the copy happens only once per assets dir.
        if (!file.exists()) {
            Helpers.copyFile(mraidFile, file)
        }
    }

    private fun htmlFile(filename: String): File? = assetPack?.getFile(filename)
}
