/*
 * Builds and wires a top bar inside a given view. It shows or hides the back button, the logo or
 * title, and the tool buttons, and applies colours, images, sizes and spacing from an optional
 * TopBarConfig. setupTopBarInView first runs configureTopBar for appearance and then
 * configureTopBarButtonsActions for click handlers; both find buttons through toolButtonsFromView
 * and topBarButtonForId by plain string ids. The miniplayer binding in the bar is cached per
 * container, so miniplayerView, configureTopBar (which hides it) and manageMiniplayer (which feeds
 * it playback state) all act on the same inflated view.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Entry point for a screen: the back button is shown only when actionOnBackPress is non-null, and
 * buttons are always allowed, so the buttons list alone decides which tool buttons appear. The
 * view must contain R.id.m_tabbar_content; if it is missing, the cast throws. The returned group
 * is the bar that was configured.
 */
fun setupTopBarInView(
    view: View,
    config: TopBarConfig?,
    buttons: List<@TopBarButtonIdVal String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<@TopBarButtonIdVal String, Boolean?> = emptyMap(),
    callbacks: Map<@TopBarButtonIdVal String, () -> Unit> = emptyMap(),
    actionOnBackPress: (() -> Unit)? = null,
): ViewGroup {

    val topbarView = view.findViewById<ViewGroup>(R.id.m_tabbar_content) as ViewGroup
    configureTopBar(
        topbarView,
        config,
        actionOnBackPress != null,
        true,
        buttons,
        toggleState,
        titleMode
    )

    // Listeners are attached to every button that is found, including hidden ones; configureTopBar
    // has already disabled the hidden buttons, so those listeners do not fire.
    configureTopBarButtonsActions(topbarView, config, callbacks, actionOnBackPress)

    return topbarView
}

/**
 * Only ids that resolve to a view are put in the map, so a layout without some buttons gives fewer
 * than six entries. The map keeps the order of the list.
 */
fun toolButtonsFromView(view: View): Map<@TopBarButtonIdVal String, ImageButton> {
    val buttonIds = listOf(
        "Search",
        "Notifications",
        "Settings",
        "Share",
        "Bookmark",
        "Downloads"
    )

    val output = mutableMapOf<@TopBarButtonIdVal String, ImageButton>()

    buttonIds.forEach { buttonId ->
        topBarButtonForId(view, buttonId)?.let { topBarButton ->
            output[buttonId] = topBarButton
        }
    }

    return output
}

/**
 * An unknown id returns null without any lookup. A known id can still return null when the layout
 * lacks that view.
 */
fun topBarButtonForId(topBarView: View, @TopBarButtonIdVal buttonId: String): ImageButton? {
    val idResId = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Downloads" -> R.id.m_appbar_downloads_button
        "Share" -> R.id.m_appbar_share_button
        "Settings" -> R.id.m_appbar_settings_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Notifications" -> R.id.m_appbar_notifications_button
        else -> null
    }

    return idResId?.run { topBarView.findViewById(this) }
}

/**
 * The back button, logo and title all run actionOnBackPress, so with no back action they ignore
 * clicks. Settings, Notifications and Search have built-in actions. Share, Bookmark and Downloads
 * do nothing unless the caller supplies a callback.
 */
fun configureTopBarButtonsActions(
    bar: View,
    topBarConfig: TopBarConfig?,
    callbacks: Map<@TopBarButtonIdVal String, () -> Unit>,
    actionOnBackPress: (() -> Unit)? = null
) {
    val topbarButtons = toolButtonsFromView(bar)

    val backButton = bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    backButton.setOnClickListener { actionOnBackPress?.invoke() }

    val logoButton = bar.findViewById<ImageView>(R.id.m_app_logo)
    logoButton.setOnClickListener { actionOnBackPress?.invoke() }

    val topBarTitle = bar.findViewById<TextView>(R.id.m_appbar_title)
    topBarTitle.setOnClickListener { actionOnBackPress?.invoke() }

    val defaultActions = mapOf<@TopBarButtonIdVal String, () -> Unit>(
        "Settings" to {
            // Colours are read when the button is clicked, and default colour groups are used when
            // the config or its settings section is absent.
            val backgroundColor = topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground
            val settingsColorGroup = topBarConfig?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground
            val settingsFragment = SettingsPageFragment.newInstance(true, backgroundColor, settingsColorGroup)
            // The presenter may be null, and then nothing is shown. The fragment is tagged
            // "Settings".
            Provider.fragmentPresenter.last { it?.presentFragment(settingsFragment, "Settings") }
        },
        "Notifications" to {
            Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
        },
        "Search" to {
            val searchBaseUrlTemplate = topBarConfig?.searchConfig?.searchBaseUrlTemplate ?: ""
            val searchButtonColorGroup = topBarConfig?.searchConfig?.searchColorGroup ?: ColorGroup.defaultForeground
            // A new search fragment is built on every tap, using the search settings from the
            // config captured when the listeners were set.
            val searchFragment = SearchNewsFragment.create(searchBaseUrlTemplate, "Search", true, searchButtonColorGroup)
            Provider.fragmentPresenter.last { it?.presentFragment(searchFragment, "Search") }
        }
    )

    // With plus, the right-hand map wins on duplicate keys, so a caller's "Search" callback
    // replaces the built-in search screen entirely.
    val mergedOnClickActions = defaultActions.plus(callbacks)

    topbarButtons.forEach { (buttonId, button) ->
        button.setOnClickListener {
            // The action is looked up at click time, and an id with no action is a no-op.
            mergedOnClickActions[buttonId]?.invoke()
        }
    }
}

/**
 * Picks one of three layouts for the logo view. It does nothing when appLogoView is null, and the
 * view must use LinearLayout params or the cast throws.
 */
fun adjustAppLogo(
    context: Context,
    appLogoView: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    scroller: LibraryPageScroller? = null,
    ) {
    // Rule: if we have top bar buttons, we align the logo to the left. Otherwise, we respect TopBarConfig.logoPosition
    if (navigationMode == NavigationMode.WITH_BUTTONS && appLogoView != null) {
        // In button mode, only the scale type and margin are adjusted in place. The drawable,
        // visibility and click listener are not touched here.
        val params = appLogoView.layoutParams as LinearLayout.LayoutParams
        appLogoView.scaleType = ImageView.ScaleType.FIT_START
        params.leftMargin = context.resources.getDimension(
            R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons
        ).toInt()
    } else if (appLogoProvider.getAppLogoDrawable() != null && appLogoView != null) {
        // A click on the logo scrolls the current page to the top; without a scroller it does
        // nothing.
        appLogoView.setImageDrawable(appLogoProvider.getAppLogoDrawable())
        appLogoView.visibility = View.VISIBLE
        appLogoView.setOnClickListener {
            scroller?.scrollCurrentPageToTop()
        }
        val params = appLogoView.layoutParams as LinearLayout.LayoutParams
        // Only LEFT gives start alignment; any other position is treated as centred, with its own
        // margin dimension.
        if (AppLogoPosition.LEFT == appLogoPosition) {
            appLogoView.scaleType = ImageView.ScaleType.FIT_START
            params.leftMargin = context.resources.getDimension(
                R.dimen.m_applogo_left_margin_when_aligned_to_the_left
            ).toInt()
        } else {
            appLogoView.scaleType = ImageView.ScaleType.FIT_CENTER
            params.leftMargin = context.resources.getDimension(
                R.dimen.m_applogo_left_margin_when_aligned_to_the_center
            ).toInt()
        }
        // Assigning the params back makes the view lay itself out again with the new margin.
        appLogoView.layoutParams = params
    } else {
        if (appLogoView != null) {
            // No logo drawable and no button mode means the logo takes no space.
            appLogoView.visibility = View.GONE
        }
    }
}
/**
 * Leaves at most one of the left logo, centred logo or title visible, and shows none in Hidden
 * mode. The logo drawable always comes from the top-bar-with-buttons variant of AppLogoProvider,
 * whatever the position.
 */
private fun configureTitle(context: Context, topbarView: ViewGroup, topBarTitleMode: TopBarTitleMode, appBarConfig: TopBarConfig?) {
    val logoImageLeft = topbarView.findViewById<ImageView>(R.id.m_app_logo)
    val logoImageCenter = topbarView.findViewById<ImageView>(R.id.m_centered_app_logo)
    val topBarTitle = topbarView.findViewById<TextView>(R.id.m_appbar_title)

    when (topBarTitleMode) {
        is TopBarTitleMode.Logo -> {
            val logoView = when (topBarTitleMode.logoPosition) {
                AppLogoPosition.LEFT -> {
                    logoImageLeft.visibility = View.VISIBLE
                    logoImageCenter.visibility = View.GONE
                    logoImageLeft
                }
                AppLogoPosition.CENTER -> {
                    logoImageLeft.visibility = View.GONE
                    logoImageCenter.visibility = View.VISIBLE
                    // The centred logo must sit in a FrameLayout, or this cast throws.
                    val centerLogoParams = logoImageCenter.layoutParams as FrameLayout.LayoutParams
                    // Apply custom dimensions if provided
                    appBarConfig?.logoWidth?.let { width ->
                        centerLogoParams.width = UIUtils.convertDpToPixels(logoImageCenter.context, width.toInt())
                    } ?: run {
                        centerLogoParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
                    }
                    // The logoBarHeight value is not used here. Its presence alone makes the logo
                    // fill the bar, whose height configureTopBar sets from that same value.
                    appBarConfig?.logoBarHeight?.let {
                        centerLogoParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                    } ?: run {
                        centerLogoParams.height = context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                    }
                    // Update the layout parameters
                    logoImageCenter.layoutParams = centerLogoParams
                    logoImageCenter
                }
            }

            val appLogoProvider = AppLogoProvider(appBarConfig)
            logoView.setImageDrawable(appLogoProvider.getAppLogoDrawableForTopBarWithButtons())
            topBarTitle.visibility = View.GONE
        }

        is TopBarTitleMode.Title -> {
            logoImageLeft.visibility = View.GONE
            logoImageCenter.visibility = View.GONE
            topBarTitle.visibility = View.VISIBLE
            topBarTitle.text = topBarTitleMode.title
            configureTitleView(appBarConfig, topBarTitle, topbarView)
        }

        TopBarTitleMode.Back -> {
            logoImageLeft.visibility = View.GONE
            logoImageCenter.visibility = View.GONE
            topBarTitle.visibility = View.VISIBLE
            // The label comes from the locale context held by LocaleContextHolder, not from the
            // context passed in, so it follows that holder's language.
            topBarTitle.text = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_back_button)
            configureTitleView(appBarConfig, topBarTitle, topbarView)
        }

        TopBarTitleMode.Hidden -> {
            logoImageLeft.visibility = View.GONE
            logoImageCenter.visibility = View.GONE
            topBarTitle.visibility = View.GONE
        }
    }
}

/**
 * With a titleConfig, it sets the font, the size in sp and the colour. Without one, only the
 * colour changes: first the back button colour, then the default foreground. Font and size then
 * stay as the layout defines them.
 */
private fun configureTitleView(
    appBarConfig: TopBarConfig?,
    topBarTitle: TextView,
    topbarView: ViewGroup
) {
    appBarConfig?.titleConfig?.let {
        topBarTitle.typeface = typeface(it.font)
        topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.size.toFloat())
        topBarTitle.setTextColor(it.colorGroup.colorForCurrentTheme(topbarView.context))
    } ?: run {
        topBarTitle.setTextColor(
            appBarConfig?.backButtonColor?.colorForCurrentTheme(topbarView.context)
                ?: ColorGroup.defaultForeground.colorForCurrentTheme(topbarView.context)
        )
    }
}

/**
 * Applies the look in this order: back button, title, each tool button, background, miniplayer
 * hiding, and then container height and button gravity chosen by title mode.
 */
private fun configureTopBar(
    topbarView: ViewGroup,
    appBarConfig: TopBarConfig?,
    showBackButton: Boolean = false,
    showButtons: Boolean = true,
    activeButtonsList: List<@TopBarButtonIdVal String>,
    toggleStates: Map<@TopBarButtonIdVal String, Boolean?>,
    topBarTitleMode: TopBarTitleMode
) {
    val context = topbarView.context

    val backButton = topbarView.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    // Its tint changes only when a back button colour is configured; otherwise the current tint
    // stays.
    backButton.visibility = if (showBackButton) View.VISIBLE else View.GONE

    appBarConfig?.backButtonColor?.let {
        backButton.setTintColorFromInt(it.colorForCurrentTheme(context))
    }

    configureTitle(context, topbarView, topBarTitleMode, appBarConfig)

    val imageProvider = TabBarButtonImagesProvider(appBarConfig)

    val defaultButtonSpacing = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)

    // A button is shown and enabled only if it is in activeButtonsList. Every other found button
    // is set to GONE and disabled.
    toolButtonsFromView(topbarView).forEach { (buttonId, button) ->
        if (showButtons && activeButtonsList.contains(buttonId)) {
            button.visibility = View.VISIBLE
            button.isEnabled = true

            if (TopBarButtonIds.isToggleButton(buttonId)) {
                // Toggle buttons get their image from the selection state
                val isSelected = toggleStates[buttonId] ?: false
                val toggleImage = imageProvider.drawableForToggleButtonId(buttonId, isSelected, context.resources)
                // When the provider has no image, the button keeps its current drawable.
                if (toggleImage != null) button.setImageDrawable(toggleImage)
            } else {
                // Non-toggle button
                val buttonImage = imageProvider.drawableForButtonId(buttonId)
                if (buttonImage != null) button.setImageDrawable(buttonImage)
            }

            // Without a config, tint, width and left margin are left as they are.
            appBarConfig?.let {
                // Use the color from the TopBarConfig to tint the top bar button
                val tintColor = when (buttonId) {
                    "Bookmark" -> if (toggleStates[buttonId] == true) it.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(context) else it.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context)
                    "Share" -> it.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Notifications" -> it.notificationsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Downloads" -> it.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Search" -> it.searchConfig?.searchColorGroup?.colorForCurrentTheme(context)
                    "Settings" -> it.settingsConfig?.colorGroup?.colorForCurrentTheme(context)
                    else -> null
                }
                // A null colour leaves the existing tint in place.
                tintColor?.let { button.setTintColorFromInt(it) }

                // Only the width changes, converted from dp; the height stays as laid out.
                it.buttonWidth?.let { buttonWidth ->
                    button.layoutParams.width = UIUtils.convertDpToPixels(context, buttonWidth.toInt())
                }

                (button.layoutParams as LinearLayout.LayoutParams).let { layoutParams ->
                    layoutParams.leftMargin = it.buttonSpacing?.let { spacing ->
                        UIUtils.convertDpToPixels(context, spacing.toInt())
                    } ?: defaultButtonSpacing
                }
            }
        } else {
            // Hide the button
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }

    appBarConfig?.let {
        // Only the light variant of the colour group is applied here.
        it.backgroundColor?.let { it -> topbarView.setBackgroundColor(it.light) }
    }

    // Hide the miniplayer if it is available; errors are ignored
    topbarView.miniplayerView().subscribeBy(
        onError = {
        },
        onSuccess = {
            it.root.visibility = View.GONE
        }
    )

    // Setup button container gravity and alignment according to various configurations
    val contentContainer: View = topbarView.findViewById(R.id.top_bar_content_container)
    val buttonContainer: View = topbarView.findViewById(R.id.top_bar_button_container)
    // The button container must sit in a FrameLayout, or this cast throws.
    val buttonContainerParams = buttonContainer.layoutParams as FrameLayout.LayoutParams

    when (topBarTitleMode) {
        is TopBarTitleMode.Logo -> {
            // A logoBarHeight of 64 gives a content container 64 dp tall, in pixels.
            appBarConfig?.logoBarHeight?.let { logoBarHeight ->
                val contentContainerParams = contentContainer.layoutParams
                contentContainerParams.height = UIUtils.convertDpToPixels(context, logoBarHeight.toInt())
            }

            when (appBarConfig?.logoBarButtonAlignment) {
                TopBarButtonAlignment.TOP -> buttonContainerParams.gravity = Gravity.TOP
                TopBarButtonAlignment.CENTER -> buttonContainerParams.gravity = Gravity.CENTER_VERTICAL
                TopBarButtonAlignment.BOTTOM -> buttonContainerParams.gravity = Gravity.BOTTOM
                // With no alignment configured, the buttons are centred both ways.
                null -> buttonContainerParams.gravity = Gravity.CENTER
            }
        }
        else -> {
            // Title, Back and Hidden modes always reset the height to wrap content and centre the
            // buttons, undoing a Logo-mode height.
            contentContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            buttonContainerParams.gravity = Gravity.CENTER
        }

    }
}

/**
 * Shared by manageMiniplayer so every miniplayer gets its progress bar at the top.
 */
fun defaultMiniplayerConfig(): MiniplayerController.Config =
    MiniplayerController.Config(
        progressBarPosition = MiniplayerController.Config.ProgressBarPosition.TOP
    )

/**
 * Wraps the cached binding in a new controller and forwards each audio player state to it. Each
 * value from the library controller source is unpacked, and its player's state stream is followed;
 * if there is no controller or gateway, the stream is empty and nothing updates. Errors are
 * swallowed. The caller must keep the returned Disposable and dispose it to stop updates.
 */
fun ViewGroup.manageMiniplayer(): Disposable {
    return miniplayerView()
        .map { binding ->
            MiniplayerController(binding).also {
                it.applyConfiguration(defaultMiniplayerConfig())
            }
        }
        .toObservable()
        .flatMap { controller ->
            Provider.bookLibraryController.single.toObservable().flatMap { maybeLibraryController ->
                val (libraryController) = maybeLibraryController
                val playerGateway = libraryController?.audioPlayerGateway
                playerGateway?.state?.map { Pair(controller, it) } ?: Observable.empty()
            }
        }
        .subscribeBy(
            onError = {
            },
            onNext = { pair ->
                val (controller, state) = pair
                controller.onPlaybackStateChanged(state)
            }
        )
}

/**
 * Fails with an exception when books are not configured or the container is missing; the exception
 * surfaces as the Single's error.
 */
fun View.miniplayerView(): Single<BooklibraryuiMiniplayerBinding> =
    BooksGateway.hasBookLibraryControllerSingle().map { booksAreConfigured ->
        if (!booksAreConfigured) throw Exception("Books is not configured")

        val container = findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")

        // Keyed by container, so the layout is inflated and attached only on the first request;
        // later calls reuse the same binding instead of adding another copy.
        BindingCacheHolder.INSTANCE.miniplayerCache.getOrPut(container) {
            BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)
        }
    }
