/*
 * Decides what to show when an edition download fails, and reports whether anything was shown. It
 * first looks up the error's kind in the optional error-to-asset mapping and, on a match, asks the
 * navigation coordinator for a paywall that starts from that asset. If that shows nothing,
 * entitlement errors fall back to the standard paywall and a missing token falls back to modal
 * sign-in. Network and unknown errors give no UI.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.ui.NavigationCoordinator

public class EditionsDownloadFailurePaywallPresenter(
    private val editionsErrorAssetMapping: EditionsErrorAssetMapping?,
) {
    /**
     * Read from Provider on every access, so each use may see a different or null coordinator.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    public fun handleEditionDidFailLoading(edition: Edition, error: DownloadInfoException): Boolean {
        // The error is reduced to an ErrorId so it can key the mapping; both branches below use
        // the same error.
        val errorId: EditionsErrorAssetMapping.ErrorId = EditionsErrorAssetMapping.ErrorId.Companion.fromException(error)

        val editionsErrorAssetMapping: EditionsErrorAssetMapping? = this.editionsErrorAssetMapping

        var asset: AssetPackHtmlFile?
        if (editionsErrorAssetMapping != null) {
            asset = editionsErrorAssetMapping.mapping[errorId]
        } else {
            asset = null
        }

        var presentedPaywall: Boolean

        if (editionsErrorAssetMapping != null && asset != null) {
            // A null coordinator gives null here, which counts as "not presented" and lets the
            // generic handling below run.
            val navigationPresentedPaywall = navigationCoordinator?.showPaywallWithInitialAsset(edition, asset)
            if (navigationPresentedPaywall != null) {
                presentedPaywall = navigationPresentedPaywall
            } else {
                presentedPaywall = false
            }
        } else {
            presentedPaywall = false
        }

        // True only when the asset-specific paywall reported it was shown; otherwise the error
        // falls through to the per-case handling.
        if (presentedPaywall) {
            return true
        }

        when (error) {
            DownloadInfoException.NoEntitlements,
            DownloadInfoException.EntitlementsExpired,
            DownloadInfoException.InvalidEntitlements -> {
                val canDisplayPaywall = navigationCoordinator?.canDisplayPaywall ?: false

                if (!canDisplayPaywall) {
                    return false
                }

                // Returns true once the capability check passes, whatever showPaywallViewIfNeeded
                // itself decides to display.
                navigationCoordinator?.showPaywallViewIfNeeded(edition)
                return true
            }
            DownloadInfoException.NoToken -> {
                val canDisplaySignIn = navigationCoordinator?.canDisplaySignIn ?: false

                if (!canDisplaySignIn) {
                    return false
                }

                // Sign-in opens for this edition with an empty parameter map and a null final
                // argument.
                navigationCoordinator?.showModalSignInView(edition, mapOf(), null)
                return true
            }
            // No UI for these kinds, so the caller gets false and handles the failure itself.
            DownloadInfoException.Network,
            DownloadInfoException.Unknown -> return false
        }
    }
}
