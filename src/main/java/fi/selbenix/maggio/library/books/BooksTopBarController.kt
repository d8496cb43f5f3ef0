/*
 * Builds the top bar for library screens and reports its button taps. actionBar chooses whether
 * the bar gets a back button and a mini player, and setTopBar does the work: it reuses or inflates
 * the bar content, collects the button labels and their callbacks, hands them to
 * setupTopBarInView, and places the app logo when there is no back button. Every tap is pushed
 * into one PublishSubject, which is exposed as onButtonClicked. onDestroyView drops the held
 * references, and after that setTopBar returns null without touching any views.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.defaultMiniplayerConfig
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile
) : ActionBarProvider {

    /**
     * These are nullable vars so that onDestroyView can release them, which means every use must
     * null-check them first.
     */
    private var context: Context? = context
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()

    /**
     * Only Back and BookActions are emitted here, and a PublishSubject delivers them only to
     * observers that are subscribed at the moment of the tap.
     */
    private val buttonClickSubject: PublishSubject<ActionBarProvider.ButtonClick> = PublishSubject.create()
    override val onButtonClicked: Observable<ActionBarProvider.ButtonClick> =
        buttonClickSubject

    override fun actionBar(
        menuId: Int?,
        tabIdentifier: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup
    ): Single<ActionBarProvider.ExtraContents>? {
        // Any screen other than the featured tab gets a back button; the mini player is requested
        // only when both the menu id and the tab identifier are null.
        return if (menuId == null || menuId != fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_featured) {
            // For example, a null menu id with a null tab gives a back button and the mini player,
            // while a non-featured menu id gives a back button without the player.
            setTopBar(actionBarView, true, menuId == null && tabIdentifier == null)
        } else setTopBar(actionBarView, false, false)
    }

    private fun setTopBar(
        topBar: ViewGroup,
        hasBackButton: Boolean,
        shouldIncludePlayer: Boolean
    ): Single<ActionBarProvider.ExtraContents>? {
        // If any reference is missing, which happens after onDestroyView, the caller gets null
        // instead of a Single.
        val layoutInflater = this.layoutInflater ?: return null
        val userProfile = this.userProfile ?: return null
        val context = this.context ?: return null
        val appLogoProvider = this.appLogoProvider ?: return null

        // Inflate and bind views.
        val topBarBinding = topBar.findViewById<View>(R.id.m_tabbar_content)?.let {
            // When the bar already holds the content view from an earlier call, it is bound again
            // so that a second copy is not stacked inside the bar.
            MButtonsTabbarContentBinding.bind(it)
        } ?: run {
            MButtonsTabbarContentBinding.inflate(layoutInflater, topBar, true)
        }

        // Set AppConfig and NavigationMode values for adjusting application logo.
        val appConfig = userProfile.appConfig
        val topBarConfig = appConfig?.topBarConfig
        val appLogo = topBarBinding.mAppLogo
        val navigationMode = userProfile.appConfig?.getNavigationMode() ?: NavigationMode.AUTO
        // The WITH_BUTTONS mode forces the logo to the left whatever the config says, and the
        // other modes use the configured position or fall back to LEFT.
        val appLogoPosition = if (navigationMode == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        // Collect front section buttons.
        val buttons: MutableList<String> = mutableListOf()
        val buttonActions: MutableMap<String, () -> Unit> = mutableMapOf()

        // The Downloads entry is added first, ahead of the front section buttons, and only when
        // the mini player is wanted and a downloads config exists; its label also serves as its
        // callback key.
        if (shouldIncludePlayer && topBarConfig?.downloadsConfig != null) {
            val key = "Downloads"
            buttons.add(key)
            buttonActions[key] = { buttonClickSubject.onNext(ActionBarProvider.ButtonClick.BookActions) }
        }
        // This is called even when topBarConfig is null.
        buttons.addAll(topBarConfig.frontSectionButtons())

        // Init actions
        val onBack = { buttonClickSubject.onNext(ActionBarProvider.ButtonClick.Back) }.takeIf { hasBackButton }
        val topBarTitleMode: TopBarTitleMode =
            if (onBack == null) {
                // This reads the configured position directly, not the navigation-mode-adjusted
                // value computed above.
                val appLogoPosition = this.userProfile?.appConfig?.appLogoPosition
                    ?: AppLogoPosition.LEFT
                TopBarTitleMode.Logo(appLogoPosition)
            } else TopBarTitleMode.Back

        // Init top bar views.
        setupTopBarInView(
            topBar,
            topBarConfig,
            buttons,
            topBarTitleMode,
            callbacks = buttonActions,
            actionOnBackPress = onBack
        )

        // Only the bar without a back button shows the logo.
        if (!hasBackButton) {
            adjustAppLogo(
                context,
                appLogo,
                appLogoProvider,
                navigationMode,
                appLogoPosition
            )
        }

        // The Single wraps the mini player binding found under the bar root, together with the
        // default mini player config.
        return topBarBinding.root.miniplayerView()
            .map { playerBinding ->
                ActionBarProvider.ExtraContents(playerBinding, defaultMiniplayerConfig())
            }
    }

    /**
     * Clears all references
     */
    override fun onDestroyView() {
        // The subject is not completed here, so existing subscribers stay subscribed.
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }
}
