// Stand-in for the maker's book library module (not part of this project): a plain row of book tabs under the
// app's top bar, with only the members the app calls; no audio book catalogue or player.
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.disposables.CompositeDisposable

/**
 * The book library: one per app, shown inside a host view with the app's top bar above its tabs.
 * My books asks the token provider for the user's token, which sends a signed-out user to login.
 */
class BookLibraryController(
    context: Context,
    adManager: AdManager,
    private var tokenProvider: TokenProvider,
    private val colorProvider: ColorProvider?,
    private val fontProvider: FontProvider?,
    appdataNetworking: AppdataNetworking,
    bookLibraryControllerCallback: Callback,
) {
    /** Hears of the library's events that the app acts on. */
    interface Callback

    val audioPlayerGateway = AudioPlayerGateway()

    private var libraryView: LinearLayout? = null
    private var contentView: TextView? = null
    private var topBar: ActionBarProvider? = null
    private var tabs: List<Tab> = emptyList()
    private var currentTab: Tab? = null
    private var isLibraryVisible = false
    private val disposeBag = CompositeDisposable()

    fun start() {
        updateColorsAndFonts()
    }

    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    fun updateColorsAndFonts() {
        // This returns early until showLibraryInView has built the views, so start() alone changes
        // nothing.
        val libraryView = libraryView ?: return
        colorProvider?.let { colors ->
            libraryView.setBackgroundColor(colors.backgroundColor)
            contentView?.setTextColor(colors.textColor)
        }
        fontProvider?.let { contentView?.typeface = it.typeface }
    }

    fun resetUserState() {
        audioPlayerGateway.stop()
    }

    fun setLibraryVisible(isVisible: Boolean) {
        isLibraryVisible = isVisible
    }

    fun showLibraryInView(
        activity: Activity,
        container: ViewGroup,
        fragmentManager: FragmentManager,
        tabs: List<Tab>,
        initialTab: Tab,
        configuration: BookLibraryUiConfiguration,
        topBarController: ActionBarProvider,
    ) {
        this.tabs = tabs
        topBar = topBarController
        val actionBar = FrameLayout(activity)
        val tabRow = LinearLayout(activity)
        tabs.forEach { tab ->
            tabRow.addView(Button(activity).apply {
                text = tab.identifier
                setOnClickListener { showTab(tab, actionBar) }
            })
        }
        val content = TextView(activity)
        val libraryView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(actionBar)
            addView(tabRow)
            addView(content)
        }
        // Whatever the container held is removed first, so it shows only this library view.
        container.removeAllViews()
        container.addView(libraryView)
        this.libraryView = libraryView
        contentView = content
        // Back from the top bar goes to the first of these tabs; the subscription lasts until
        // onDestroyView clears disposeBag.
        topBarController.onButtonClicked
            .filter { it == ActionBarProvider.ButtonClick.Back }
            .subscribe { tabs.firstOrNull()?.let { showTab(it, actionBar) } }
            .let { disposeBag.add(it) }
        updateColorsAndFonts()
        showTab(initialTab, actionBar)
    }

    private fun showTab(tab: Tab, actionBar: ViewGroup) {
        currentTab = tab
        // Only the featured tab gets a menu id; every other tab passes View.NO_ID.
        val menuId = if (tab == Tab.FEATURED) R.id.booklibraryui_navigation_featured else View.NO_ID
        // Errors from the Single are ignored, leaving the tab without a mini player.
        topBar?.actionBar(menuId, tab.identifier, actionBar, actionBar)?.subscribe({ extra ->
            MiniplayerController(extra.playerBinding).apply {
                applyConfiguration(extra.miniplayerConfig)
                disposeBag.add(audioPlayerGateway.state.subscribe(::onPlaybackStateChanged))
            }
        }, {})?.let { disposeBag.add(it) }
        contentView?.text = tab.identifier
        // Asked only when there is no token yet; a null token blanks the tab's text.
        if (tab == Tab.MY_BOOKS && !tokenProvider.hasToken) {
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(),
                TokenProvider.TokenRequestTrigger.READING_LIST_SYNC,
            ) { token -> if (token == null) contentView?.text = "" }
        }
    }

    /**
     * Off the first tab, back returns to it; on it, back is left to the app.
     */
    fun handleBackPressed(): Boolean {
        // Child 0 is the top bar frame added first in showLibraryInView; before that view exists,
        // or after onDestroyView, back is not handled.
        val actionBar = libraryView?.getChildAt(0) as? ViewGroup ?: return false
        val firstTab = tabs.firstOrNull()
        // Handled only while visible and off the first tab; with no tabs, back is left to the app.
        if (!isLibraryVisible || firstTab == null || currentTab == firstTab) return false
        showTab(firstTab, actionBar)
        return true
    }

    fun onDestroyView(activity: Activity) {
        // clear rather than dispose, so the bag takes new subscriptions when the library is shown
        // again.
        disposeBag.clear()
        topBar?.onDestroyView()
        topBar = null
        libraryView = null
        contentView = null
    }
}
