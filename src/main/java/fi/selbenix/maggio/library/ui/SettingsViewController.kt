/*
 * Drives the settings page list as a RecyclerView adapter whose rows come from a settings view
 * model. The model is rebuilt whenever login state, app config, zoom or storage choice, or the
 * news cache caching status changes. refresh launches a coroutine that passes the previous model
 * to createSettingsViewModel, then either resets the whole list for a new model or notifies only
 * the changed indexes for an updated one. Button-group view types carry their button count on top
 * of the BUTTON_GROUP ordinal, so onCreateViewHolder can inflate exactly that many buttons. Clicks
 * and toggle selections go to the interactor, and onDestroy must be called to unregister the login
 * listener.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache.CachingStatus.Inactive
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.config.configureTextButtonStyle
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take

internal class SettingsViewController(
    private val binding: MFragmentSettingsPageBinding,
    private val context: Activity,
    private val localeContext: LocaleContext,
    private val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val coroutineScope: CoroutineScope,
    private val settingsNewsCache: SettingsNewsCache?,
    private val disposeBag: CompositeDisposable,
    private val loginStateProvider: LoginStateProvider,
) : RecyclerView.Adapter<SettingsItemHolder>() {

    /**
     * Performs every action chosen on the page; it gets the activity and the optional news cache
     * so it can start screens and control downloads.
     */
    private val interactor = SettingsPageInteractor(context, settingsNewsCache)

    /**
     * Stays null until the first refresh finishes. It is passed back into createSettingsViewModel
     * so an update can report only the changed rows, and while it is null getItemCount is 0 and
     * refresh shows the busy view.
     */
    private var viewModel: SettingsViewModel? = null
    /**
     * The first emitted status is skipped because the initial refresh in init reads one value
     * itself; each later status triggers a refresh with that status. The job lives as long as
     * coroutineScope and is null when there is no cache.
     */
    private val newsCacheListener: Job? = settingsNewsCache?.cachingStatus
        ?.drop(1)
        ?.onEach { status -> refresh(status) }
        ?.launchIn(coroutineScope)
    
    /**
     * Any login status change rebuilds the page, whatever the new status is.
     */
    private val loginStateListener = object : LoginStateProvider.Listener {
        override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
            refresh()
        }
    }

    /**
     * Property initializers run before this block in declaration order, so loginStateListener
     * already exists when it is registered here.
     */
    init {
        refresh()
        // Each app config update rebuilds the page; the subscription is added to the caller's
        // disposeBag, which owns its disposal.
        userProfile.appConfigUpdated
            .subscribeBy { onAppConfigUpdated() }
            .disposeIn(disposeBag)
        loginStateProvider.addLoginStateListener(loginStateListener)
    }

    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    /**
     * Toggle and app-version rows use their type's ordinal. A button group adds its button count,
     * so a group with 3 buttons gets the BUTTON_GROUP ordinal plus 3 and shares recycled holders
     * only with groups of the same size.
     */
    override fun getItemViewType(position: Int): Int {
        val viewModel = viewModel
        if (viewModel != null) {
            val item = viewModel.items[position]
            if (item is SettingsViewModelItem.ButtonGroup) {
                return item.itemType.ordinal + item.items.size
            } else {
                return item.itemType.ordinal
            }
        } else {
            // Not reached in normal use, because getItemCount is 0 while there is no model.
            return -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {
        // getOrNull yields null for counts above the enum range, so encoded button groups fall
        // into the else branch.
        when (SettingsItemType.values().getOrNull(viewType)) {
            SettingsItemType.APP_VERSION -> {
                val binding = SettingsItemAppVersionBinding.inflate(inflater, parent, false)
                return SettingsItemHolder.AppVersion(binding)
            }
            SettingsItemType.TOGGLE -> {
                val binding = SettingsItemToggleBinding.inflate(inflater, parent, false)
                return SettingsItemHolder.Toggle(binding)
            }
            else -> {
                // A value at or below the BUTTON_GROUP ordinal here is either a group with zero
                // buttons or an unhandled type, and error throws IllegalStateException.
                if (viewType <= SettingsItemType.BUTTON_GROUP.ordinal) {
                    error("unknown item type or no buttons in group: $viewType")
                }
                val binding = MViewExtraSettingsCardBinding.inflate(inflater, parent, false)
                // Decodes the count that getItemViewType added; for example, an ordinal plus 2
                // gives two buttons.
                val numberOfButtons = viewType - SettingsItemType.BUTTON_GROUP.ordinal
                val itemBindings = mutableListOf<SettingsItemButtonBinding>()
                for (i in 0 until numberOfButtons) {
                    // Each button is inflated without attaching and then added in loop order, so
                    // index i in itemBindings matches index i of the group's items when binding.
                    val buttonBinding = 
                        SettingsItemButtonBinding.inflate(inflater, binding.extraSettingsButtonContainer, false)
                    itemBindings += buttonBinding

                    binding.extraSettingsButtonContainer.addView(buttonBinding.root)
                }
                return SettingsItemHolder.ButtonGroup(binding, itemBindings)
            }
        }
    }

    /**
     * Fills a holder from the model item at the position; nothing is changed when the model or
     * item is missing.
     */
    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {
        val viewModel = viewModel
        if (viewModel == null) {
            Log.warn { "No view model available" }
            return
        }
        // getOrNull guards against a position outside the current model's list, which is logged
        // and then skipped.
        val item = viewModel.items.getOrNull(position)
        if (item == null) {
            Log.warn { "No view model item found for position: $position, view model: $viewModel" }
            return
        }
        val uiDefaults = viewModel.uiDefaults
        when (item) {
            is SettingsViewModelItem.AppVersion -> {
                holder.itemView.background = null
                // The cast relies on getItemViewType having chosen this holder type from the same
                // item; a mismatch throws ClassCastException.
                holder as SettingsItemHolder.AppVersion
                holder.binding.appVersionTextView.text = item.text
                holder.binding.appVersionTextView.setOnClickListener { 
                    onButtonClick(item.button)
                }
            }
            is SettingsViewModelItem.ButtonGroup -> {
                // The card background is set only when configured; otherwise the holder keeps the
                // background it already has.
                uiDefaults.cardBackground?.let { 
                    holder.itemView.background = backgroundDrawable(it)
                }
                holder as SettingsItemHolder.ButtonGroup

                val itemTitle = item.title
                if (itemTitle != null) {
                    holder.binding.extraSettingsTitle.text = itemTitle
                    holder.binding.extraSettingsTitle.visibility = View.VISIBLE
                    (item.uiConfig ?: uiDefaults).titleFont?.let {
                        holder.binding.extraSettingsTitle.typeface = it.typeface
                        holder.binding.extraSettingsTitle.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            it.size
                        )
                    }
                    (item.uiConfig ?: uiDefaults).titleColor?.let {
                        holder.binding.extraSettingsTitle.setTextColor(it)
                    }
                } else {
                    // The title is cleared and hidden so a recycled holder does not show an
                    // earlier group's title.
                    holder.binding.extraSettingsTitle.text = null
                    holder.binding.extraSettingsTitle.visibility = View.GONE
                }
                // holder.items was sized from the same button count that encoded the view type, so
                // every index is present.
                item.items.forEachIndexed { i, button ->
                    val itemHolder = holder.items[i]
                    when (button) {
                        is SettingsButton -> {
                            itemHolder.button.text = button.title
                            itemHolder.button.setOnClickListener { 
                                onButtonClick(button)
                            }
                            itemHolder.button.isEnabled = button.isEnabled
                            button.uiConfig?.let {
                                configureSettingsButtonStyle(itemHolder.button, it)
                            }
                            itemHolder.button.visibility = View.VISIBLE
                            itemHolder.progressContainer.visibility = View.GONE
                            // The cancel listener is cleared because this holder may earlier have
                            // shown a progress row.
                            itemHolder.cancelButton.setOnClickListener(null)
                        }
                        is SettingsButtonProgress -> {
                            // A progress entry hides the normal button and shows the progress bar
                            // with its own cancel button in its place.
                            itemHolder.button.visibility = View.GONE
                            itemHolder.progressContainer.visibility = View.VISIBLE
                            itemHolder.progressBar.progress = button.progress
                            itemHolder.cancelButton.text = button.cancelButton.title
                            itemHolder.cancelButton.setOnClickListener { 
                                onButtonClick(button.cancelButton)
                            }
                            button.cancelButton.uiConfig?.let {
                                itemHolder.cancelButton.configureTextButtonStyle(it)
                            }
                            itemHolder.cancelButton.isEnabled = button.cancelButton.isEnabled
                        }
                    }
                }

                // A missing description hides the view; its text is left as it was.
                val itemDescription = item.description
                if (itemDescription != null) {
                    holder.binding.settingsItemGroupDescription.text = itemDescription
                    holder.binding.settingsItemGroupDescription.visibility = View.VISIBLE
                } else {
                    holder.binding.settingsItemGroupDescription.visibility = View.GONE
                }
            }
            is SettingsViewModelItem.Toggle -> {
                uiDefaults.cardBackground?.let {
                    holder.itemView.background = backgroundDrawable(it)
                }
                holder as SettingsItemHolder.Toggle
                // The selection listener captures this item's toggleType, so each index is routed
                // to the zoom or storage handler.
                holder.binding.settingsItemToggleDescription.text = item.description
                holder.binding.settingsItemToggleToggle.setToggleButtons(item.toggleStrings)
                holder.binding.settingsItemToggleToggle.setSelectionListener { index ->
                    when (item.toggleType) {
                        ToggleType.ZOOM_ADJUST -> onZoomLevelSelection(index)
                        ToggleType.STORAGE_SELECTION -> onStorageSelection(index)
                    }
                }
                holder.binding.settingsItemToggleToggle.setSelected(item.selectedIndex)
                holder.binding.settingsItemToggleTitle.text = item.title

                // The toggle title uses only the page defaults for font and color, while the
                // toggle's own font and indicator color come only from the item config.
                uiDefaults.titleFont?.let {
                    holder.binding.settingsItemToggleTitle.typeface = it.typeface
                    holder.binding.settingsItemToggleTitle.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        it.size
                    )
                }

                uiDefaults.titleColor?.let {
                    holder.binding.settingsItemToggleTitle.setTextColor(it)
                }

                item.uiConfig?.let {
                    it.toggleFont?.let {
                        holder.binding.settingsItemToggleToggle.setTypeFace(it.typeface, it.size)
                    }
                    it.toggleSelectionColor?.let { color ->
                        holder.binding.settingsItemToggleToggle
                            .setSelectedIndicatorColor(color)
                    }
                }
            }
        }
    }

    /**
     * Creates a rounded border background drawable based on the given [config]
     */
    private fun backgroundDrawable(config: SettingsBackgroundConfig): Drawable {
        // Every card and button background uses the same fixed radius of 10f with the color and
        // stroke from the config.
        return createRoundBorderBackground(
            10f,
            config.color,
            config.strokeWidth,
            config.strokeColor
        )
    }

    /**
     * Maps each button type to one interactor action; any later screen update arrives through
     * refresh calls from the listeners or callbacks.
     */
    private fun onButtonClick(button: SettingsButton) {
        when (button) {
            is SettingsButton.AppVersion ->
                interactor.openLegalInformationActivity()
            is SettingsButton.Asset ->
                interactor.openAsset(button.asset)
            is SettingsButton.CancelNewsDownload ->
                interactor.cancelNewsDownload()
            is SettingsButton.DeleteAccount ->
                interactor.doDeleteAccount(userProfile, button.urlTemplate)
            is SettingsButton.DeleteNewsCache -> 
                interactor.deleteNewsCache()
            is SettingsButton.ExternalUrl ->
                interactor.openExternalUrl(button.url, context)
            is SettingsButton.ManagePrivacyPolicyConsent ->
                interactor.doShowPrivacyPolicy()
            is SettingsButton.ManagePushNotifications ->
                interactor.doShowPushNotificationSettings()
            is SettingsButton.Register -> 
                interactor.register()
            is SettingsButton.RestorePurchases ->
                interactor.doRestorePurchases()
            is SettingsButton.SendDebugInfo ->
                interactor.doSendDebugInfo()
            is SettingsButton.SignIn ->
                interactor.doSignIn()
            is SettingsButton.SignOut ->
                interactor.doSignOut()
            is SettingsButton.StartOfflineNewsDownload ->
                interactor.startOfflineNewsDownload()
        }
    }

    /**
     * Styles a button with the config's font, text color and caps, and gives it the same rounded
     * background as the cards.
     */
    fun configureSettingsButtonStyle(button: Button, buttonUiConfig: ButtonUiConfig) {
        button.configureButtonStyle(
            buttonUiConfig.font.typeface,
            buttonUiConfig.font.size,
            buttonUiConfig.textColor,
            backgroundDrawable(buttonUiConfig.background),
            buttonUiConfig.isAllCaps
        )
    }

    /**
     * Index 0 selects internal storage and 1 external; other indexes do nothing and do not
     * refresh. The refresh runs in the interactor's callback.
     */
    private fun onStorageSelection(which: Int) {
        if (which == 0) {
            interactor.setStorageLocation(userProfile, StorageOption.INTERNAL) {
                refresh()
            }
        } else if (which == 1) {
            interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL) {
                refresh()
            }
        }
    }

    /**
     * Indexes 0, 1 and 2 set zoom factors of 1.0, 1.5 and 2.0; any other index leaves the zoom
     * unchanged but still refreshes.
     */
    private fun onZoomLevelSelection(which: Int) {
        when (which) {
            0 -> userProfile.zoomFactor = 1.0f
            1 -> userProfile.zoomFactor = 1.5f
            2 -> userProfile.zoomFactor = 2.0f
        }
        refresh()
    }

    /**
     * caching is passed only by the cache flow listener; every other caller leaves it null.
     */
    private fun refresh(
        caching: SettingsNewsCache.CachingStatus? = null
    ) {
        // The busy view is shown only before the first model exists; later refreshes keep the
        // current list visible while rebuilding.
        if (viewModel == null) {
            binding.settingsBusyView.visibility = View.VISIBLE
            binding.settingsRecyclerView.visibility = View.GONE
        }
        coroutineScope.launchWithOuterScope {
            // This is false only when the flow delivered Inactive. A null status from init, login
            // or config refreshes counts as a change, as does any non-Inactive status.
            val cacheDidChange = caching !is Inactive
            // With no status passed in, take(1).single() suspends until the cache flow yields one
            // value. Without a cache the status is Inactive.
            val cachingStatus = caching ?: settingsNewsCache?.cachingStatus?.take(1)?.single() ?: Inactive
            // The size is 0 when there is no cache.
            val cacheSizeValue = settingsNewsCache?.cacheSize ?: 0L

            val result = createSettingsViewModel(
                context,
                localeContext,
                userProfile,
                loginStateProvider,
                cacheDidChange,
                cachingStatus,
                cacheSizeValue,
                viewModel
            )
            // The model is stored before any notify call, so getItemCount and onBindViewHolder
            // read the new items.
            viewModel = result.viewModel

            binding.settingsBusyView.visibility = View.GONE
            binding.settingsRecyclerView.visibility = View.VISIBLE
            // A new model gets the page background and a full reset; an updated one notifies only
            // the reported indexes. Any other result just stores the model.
            if (result is SettingsViewModelResult.New) {
                result.viewModel.backgroundColor?.let {
                    binding.root.setBackgroundColor(it.colorForCurrentTheme(context))
                }
                notifyDataSetChanged()
            } else if (result is SettingsViewModelResult.Updated) {
                result.updatedIndexes.forEach { notifyItemChanged(it) }
            }
        }
    }

    fun onAppConfigUpdated() {
        refresh()
    }

    /**
     * Only the login listener is removed here. The cache flow job ends with coroutineScope, and
     * the app config subscription ends with disposeBag.
     */
    fun onDestroy() {
        loginStateProvider.removeLoginStateListener(loginStateListener)
    }
}
