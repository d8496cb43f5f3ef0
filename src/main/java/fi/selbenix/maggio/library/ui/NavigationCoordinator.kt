/*
 * Routes the library's navigation requests to optional presenters; a missing presenter makes its
 * method do nothing or run the caller's completion at once. Sign-in uses OAuth2 only while both a
 * login manager and an activity are held. At most one asset paywall presenter is held at a time,
 * and invalidate disposes it and drops the fragment presenter and activity.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import androidx.fragment.app.Fragment
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.library.util.TemporaryObjectHolderKt
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the library activity's modal views: privacy consent, welcome screens, sign-in, register,
 * paywalls, asset pages, push notification settings and settings. Sign-in goes through OAuth2 when
 * a login manager is configured, otherwise through the asset pack's sign-in page.
 */
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerUserViewPresenter: PurchaseFlowViewPresenter?,
    private val editionPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    private var fragmentPresenter: FragmentPresenter?,
    private val userProfile: UserProfile,
    private val oauth2LoginManager: OAuth2LoginManager?,
    private var activity: Activity?,
) {
    /**
     * Set by showPushNotificationSettingsUI so the close method can remove that same fragment;
     * null when none is open.
     */
    private var pushNotificationSettingsFragment: Fragment? = null
    /**
     * The latest paywall built from an asset file, held so that a newer one or invalidate can
     * dispose it first.
     */
    private var assetPaywallPresenter: PurchaseFlowViewPresenter? = null

    /**
     * True when either sign-in route exists, though the OAuth2 route also needs an activity at
     * call time.
     */
    val canDisplaySignIn: Boolean
        get() = oauth2LoginManager != null || signInViewPresenter != null

    val canDisplayPaywall: Boolean
        get() = editionPaywallViewPresenter != null

    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        // Without a consent presenter the completion runs at once, so callers can chain the next
        // step either way.
        privacyPolicyPresenter?.opportuneTimeToDisplayConsentDialog(completion) ?: completion()
    }

    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        // Same pattern as the consent step: no welcome presenter means the completion runs
        // immediately.
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(completion) ?: completion()
    }

    fun showPrivacyPolicyFragment() {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    /**
     * The article context is kept so that the login return can reopen the article it came from.
     */
    @JvmOverloads
    fun showModalSignInView(headers: Map<String, Any?>, articleContext: ArticleContext? = null) {
        // Saved before the route is chosen, so it is in place for both the OAuth2 and the
        // presenter sign-in.
        TemporaryObjectHolder.save(TemporaryObjectHolderKt.KEY_CURRENTLY_OPEN_ARTICLE, articleContext)
        // Local copies let the nullable fields smart-cast and stay fixed between the null check
        // and the login call.
        val loginManager = oauth2LoginManager
        val activity = activity
        if (loginManager != null && activity != null) {
            // The session is recorded as a login before the OAuth2 flow starts.
            TemporaryObjectHolder.save(TemporaryObjectHolderKt.KEY_OAUTH_SESSION_TYPE, OauthSessionType.LOGIN)
            loginManager.login(activity)
        } else {
            // Reached when there is no login manager or invalidate cleared the activity; does
            // nothing if no sign-in presenter exists either.
            signInViewPresenter?.presentView()
        }
    }

    fun showModalSignInView(edition: Edition, headers: Map<String, Any?>, articleContext: ArticleContext?) {
        showModalSignInView(headers, articleContext)
    }

    @JvmOverloads
    fun showModalRegisterUserView(headers: Map<String, Any?>, articleContext: ArticleContext? = null) {
        TemporaryObjectHolder.save(TemporaryObjectHolderKt.KEY_CURRENTLY_OPEN_ARTICLE, articleContext)
        registerUserViewPresenter?.presentView()
    }

    fun showIapPaywallView(headers: Map<String, Any?>) {
        iapPaywallViewPresenter?.presentView()
    }

    fun showPaywallViewIfNeeded(edition: Edition) {
        editionPaywallViewPresenter?.presentView()
    }

    /**
     * Only a named asset pack file can be shown this way; returns whether a paywall was presented.
     */
    fun showPaywallWithInitialAsset(edition: Edition, asset: AssetPackHtmlFile): Boolean {
        // Any asset other than a File gives false without touching the current presenter.
        val file = asset as? AssetPackHtmlFile.File ?: return false
        val factory = purchaseFlowViewPresenterFactory ?: return false
        // The previous asset paywall is disposed before being replaced, so only the newest one
        // stays referenced.
        assetPaywallPresenter?.dispose(false)
        // The new presenter is shown at once and kept for the next replacement or invalidate.
        assetPaywallPresenter = factory.presenterFromAsset(file.filename).also { it.presentView() }
        return true
    }

    fun showLogin(activityScope: CoroutineScope) {
        showModalSignInView(emptyMap())
    }

    fun showPurchase(activityScope: CoroutineScope) {
        showIapPaywallView(emptyMap())
    }

    fun showViewFromAsset(asset: String) {
        fragmentPresenter?.presentFragment(AssetWebViewFragment.create(asset), "section asset")
    }

    fun showPushNotificationSettingsUI() {
        val fragment = PushNotificationSettingsFragment.newInstance()
        pushNotificationSettingsFragment = fragment
        fragmentPresenter?.presentModalFragment(fragment, "push notification settings")
    }

    fun closePushNotificationSettingsUI() {
        // Clearing the reference after closing makes a second close a no-op.
        pushNotificationSettingsFragment?.let { closeFragment(it) }
        pushNotificationSettingsFragment = null
    }

    fun closeFragment(fragment: Fragment) {
        fragmentPresenter?.closeFragment(fragment)
    }

    fun openSettings(activity: Activity) {
        // Missing top bar colours fall back to the ColorGroup defaults.
        val topBarConfig = userProfile.appConfig?.topBarConfig
        fragmentPresenter?.presentFragment(
            SettingsPageFragment.newInstance(
                true,
                topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground,
                topBarConfig?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground,
            ),
            "Settings",
        )
    }

    fun invalidate() {
        welcomeViewPresenter?.invalidate()
        // Disposed here, then dropped so that a later asset paywall does not dispose it again.
        assetPaywallPresenter?.dispose(false)
        assetPaywallPresenter = null
        // With these cleared, fragment screens no longer open and sign-in falls back to the
        // presenter route.
        fragmentPresenter = null
        activity = null
    }
}
