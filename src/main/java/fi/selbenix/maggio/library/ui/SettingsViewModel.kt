/*
 * Builds the settings screen model: an ordered list of item groups, plus the screen background
 * colour and the default styling. createSettingsViewModel first tries to update only the
 * news-download group in place. This applies when updates are allowed, a previous model exists and
 * a download is active, cancelling or deleting. Otherwise it rebuilds every item from the user
 * profile, the app configuration and the login state. Each item builder returns null when its
 * feature is off, and those nulls are dropped. Button styling comes from a display config looked
 * up per key, with the app's general button colours as the fallback. Only the data storage item
 * suspends, because it reads free disk space on the file system executor.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.common.utils.richieSdkGitCommitHash
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * items are in display order. uiDefaults is the config from defaultUiConfig, which the toggle
 * builders also copy as a base when a toggle has its own display config.
 */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)

/**
 * Indices into the zoom toggle's options, in the order zoomToggleItem lists the option strings.
 */
internal const val ZOOM_LEVEL_DEFAULT = 0
internal const val ZOOM_LEVEL_LARGE = 1
internal const val ZOOM_LEVEL_DOUBLE = 2

private fun appVersionItem(
    context: Context,
    localeContext: LocaleContext,
): SettingsViewModelItem.AppVersion? {
    // Only NameNotFoundException is caught. In that case the version item is left out.
    return try {
        val packageInfo: PackageInfo = AndroidVersionUtils.packageInfo(context)
        val versionName = packageInfo.versionName
        // Either "(hash)" or an empty string. When it is empty, a trailing space remains before
        // the line break.
        val gitCommitHash = richieSdkGitCommitHash().ifNotNullOrBlank()?.let { "($it)" } ?: ""
        val legalNoticesTitle = localeContext.getString(R.string.ui_legal_notices)
        val versionString = "Version $versionName $gitCommitHash" + '\n' + legalNoticesTitle
        // Example: if the full string has 30 characters and the legal notices title has 13, the
        // span runs from 16 to 30, so it starts at the newline.
        val spannedVersionString = SpannableString(versionString)
        // Underline the line break and the legal notices title
        spannedVersionString.setSpan(
            UnderlineSpan(),
            spannedVersionString.length - legalNoticesTitle.length - 1,
            spannedVersionString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        SettingsViewModelItem.AppVersion(
            text = spannedVersionString,
        )
    } catch (exception: PackageManager.NameNotFoundException) {
        Log.error(exception)
        null
    }
}

private fun signInOrOutItem(
    context: Context,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    // Returns null when user login is off. The signed-in branch also needs a non-null provider
    // that reports a logged-in user.
    if (userProfile.isUserLoginEnabled) {
        return if (loginStateProvider != null && loginStateProvider.isUserLoggedIn()) {
            val user = loginStateProvider.getUserName()
            // The group title is the user name, and the sign-out button uses the same "sign_in"
            // display key as the sign-in button.
            SettingsViewModelItem.ButtonGroup(
                title = user,
                items = listOf(
                    SettingsButton.SignOut(
                        title = localeContext.getString(R.string.ui_sign_out_button_title),
                        uiConfig = buttonUiConfig("sign_in", context, userProfile),
                    ),
                ),
                description = null,
            )
        } else {
            val buttons = mutableListOf<SettingsButtonItem>()
            buttons.add(
                SettingsButton.SignIn(
                    title = localeContext.getString(R.string.ui_sign_in_button_title),
                    uiConfig = buttonUiConfig("sign_in", context, userProfile),
                )
            )

            // The register button is added only when the app config has a registration URL.
            if (userProfile.appConfig?.registrationUrl != null) {
                buttons.add(
                    SettingsButton.Register(
                        title = localeContext.getString(R.string.ui_register_button_title),
                        uiConfig = buttonUiConfig("register", context, userProfile),
                    ),
                )
            }

            SettingsViewModelItem.ButtonGroup(
                title = UiStringHelper.getSignInTitle(localeContext, userProfile),
                items = buttons,
                description = null,
            )
        }
    } else {
        return null
    }
}

private fun showZoomAdjustToggle(userProfile: UserProfile): Boolean {
    // Both flags must be true. A null app config hides the toggle.
    return userProfile.appConfig?.isUserZoomAdjustEnabled == true &&
        userProfile.appConfig?.isEditionsSdkEnabled == true
}

private fun zoomToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    config: UiConfig,
): SettingsViewModelItem.Toggle? {
    return if (showZoomAdjustToggle(userProfile)) {
        val title = localeContext.getString(R.string.ui_zoom_level)
        val description = localeContext.getString(R.string.ui_zoom_level_description)

        val options = listOf(
            localeContext.getString(R.string.ui_zoom_level_default),
            localeContext.getString(R.string.ui_zoom_level_large),
            localeContext.getString(R.string.ui_zoom_level_double)
        )
        // Maps the stored factor to the nearest option. For example, 1.0 gives default, 1.5 gives
        // large and 2.0 gives double; the boundary values 1.25 and 1.75 fall into the lower
        // option.
        val selectedIndex = if (userProfile.zoomFactor <= 1.25f) {
            ZOOM_LEVEL_DEFAULT
        } else if (userProfile.zoomFactor <= 1.75f) {
            ZOOM_LEVEL_LARGE
        } else {
            ZOOM_LEVEL_DOUBLE
        }

        // Without a "zoom_level" toggle config, uiConfig stays null instead of taking the
        // defaults. With one, the defaults are copied with the font and selection colour
        // overridden.
        val uiConfig = userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("zoom_level")?.let {
            config.copy(
                toggleFont = UiConfig.Font(
                    typeface = typeface(it.font.name),
                    size = it.font.size,
                ),
                toggleSelectionColor = it.selectionColor.colorForCurrentTheme(context),
            )
        }

        SettingsViewModelItem.Toggle(
            title = title,
            description = description,
            toggleStrings = options,
            selectedIndex = selectedIndex,
            toggleType = ToggleType.ZOOM_ADJUST,
            uiConfig = uiConfig,
        )
    } else {
        null
    }
}

private fun privacyPolicyConsentItem(
    context: Context,
    userProfile: UserProfile
): SettingsViewModelItem.ButtonGroup? {
    // Without a consent UI config in the app config, the item is omitted.
    val consentUiConfig = userProfile.appConfig?.consentUIConfig
        ?: return null

    return SettingsViewModelItem.ButtonGroup(
        title = consentUiConfig.title,
        items = listOf(
            SettingsButton.ManagePrivacyPolicyConsent(
                title = consentUiConfig.changeButtonTitle,
                uiConfig = buttonUiConfig("privacy_policy_consent", context, userProfile),
            )
        ),
        description = null,
    )
}

private fun hasUserVisibleTopics(configuration: PushNotificationsConfiguration?): Boolean {
    // True only when the topic list is non-empty and at least one topic has a name. A null or
    // empty list gives false, and so does a list in which every topic is unnamed. A list with one
    // unnamed topic and one named topic gives true.
    return configuration != null &&
        configuration.topics?.isNotEmpty() == true &&
        configuration.topics?.all { it.name == null } == false
}

private fun pushNotificationsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    return if (hasUserVisibleTopics(userProfile.pushNotificationsConfiguration)) {
        SettingsViewModelItem.ButtonGroup(
            title = localeContext.getString(R.string.ui_push_notifications_title),
            items = listOf(
                SettingsButton.ManagePushNotifications(
                    title = localeContext.getString(R.string.ui_manage_push_notifications),
                    uiConfig = buttonUiConfig("push_notification_settings", context, userProfile),
                ),
            ),
            description = null,
        )
    } else {
        null
    }
}

private fun purchasesItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    // Shown only when in-app purchases are enabled for the profile. The restore button uses the
    // "store" display key.
    return if (userProfile.isIapEnabled) {
        SettingsViewModelItem.ButtonGroup(
            title = localeContext.getString(R.string.ui_purchases_card_title),
            items = listOf(
                SettingsButton.RestorePurchases(
                    title = localeContext.getString(R.string.ui_restore_button_title),
                    uiConfig = buttonUiConfig("store", context, userProfile),
                ),
            ),
            description = null,
        )
    } else {
        null
    }
}

private suspend fun dataStorageToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    config: UiConfig,
): SettingsViewModelItem.Toggle? {
    fun formattedFreeSpaceInGigabytes(file: File): String {
        // Converts bytes to gigabytes with 1024 divisors and formats two decimals in the US
        // locale, so the separator is always a dot. For example, 5368709120 bytes gives "5.00".
        val freeSpace = file.freeSpace.toDouble() / 1024 / 1024 / 1024
        return "%.2f".format(Locale.US, freeSpace)
    }

    // Free space of internal and external storage, or null when there is no external storage
    val freeSpaces = withExecutorContext(ExecutorPool.fsExecutor) {
        // The free-space reads run on fsExecutor. Without an SD card directory, the whole toggle
        // is omitted, not just the external option.
        val sdCardFilesDir = StorageOption.sdCardFilesDir(context)
        if (sdCardFilesDir == null) {
            null
        } else {
            val freeSpace = formattedFreeSpaceInGigabytes(context.filesDir)
            val freeExternalSpace = formattedFreeSpaceInGigabytes(sdCardFilesDir)
            Pair(freeSpace, freeExternalSpace)
        }
    } ?: return null

    // The description gets internal free space first, then external. selectedIndex is the
    // StorageOption ordinal, so the enum's declaration order must match the internal-then-external
    // order of toggleStrings.
    return SettingsViewModelItem.Toggle(
        title = localeContext.getString(R.string.ui_data_storage_title),
        description = localeContext.getString(R.string.ui_data_storage_description, freeSpaces.first, freeSpaces.second),
        toggleStrings = listOf(
            localeContext.getString(R.string.ui_data_storage_internal),
            localeContext.getString(R.string.ui_data_storage_external),
        ),
        selectedIndex = userProfile.storageLocation.ordinal,
        toggleType = ToggleType.STORAGE_SELECTION,
        uiConfig = userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")?.let {
            // As with zoom, this stays null unless a "data_storage" toggle config exists.
            config.copy(
                toggleFont = UiConfig.Font(
                    typeface = typeface(it.font.name),
                    size = it.font.size,
                ),
                toggleSelectionColor = it.selectionColor.colorForCurrentTheme(context),
            )
        },
    )
}

private fun alphaBuildItem(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // Shown only in alpha builds. It reuses the "store" button display key.
    return if (AlphaBuildSettings.isAlphaBuild) {
        SettingsViewModelItem.ButtonGroup(
            title = localeContext.getString(R.string.ui_alpha_build_settings),
            items = listOf(
                SettingsButton.SendDebugInfo(
                    title = localeContext.getString(R.string.ui_send_debug_info_button),
                    uiConfig = buttonUiConfig("store", context, userProfile),
                ),
            ),
            description = null,
        )
    } else {
        null
    }
}

internal fun downloadNewsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSize: Long,
): SettingsViewModelItem.ButtonGroup? {
    // The whole group exists only when the app config has a news cache config with manual caching
    // enabled.
    val cacheConfig = userProfile.appConfig?.newsCacheConfig
        ?.takeIf { it.isManualCachingEnabled }
        ?: return null

    // Bytes are divided down to whole megabytes with integer division, so 3,500,000 bytes shows as
    // 3.
    val cacheSizeDescription = localeContext.getString(R.string.ui_news_download_cache_size, newsCacheSize / 1024 / 1024)
    var description = cacheSizeDescription
    // When an explanation is configured, it comes first, followed by a blank line and then the
    // size line. trimIndent removes the literal's shared indentation.
    cacheConfig.manualCachingExplanation?.let {
        description = """
                $it

                $cacheSizeDescription
            """.trimIndent()
    }

    // Buttons by status. Inactive shows start and delete, both enabled. IsCaching shows a progress
    // row with an enabled cancel button. IsCancelling shows the same row with cancel disabled.
    // IsDeleting shows start and delete, both disabled.
    val items = when (newsCacheStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> {
            listOf(
                SettingsButton.StartOfflineNewsDownload(
                    title = localeContext.getString(R.string.ui_news_download_start_download),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = true,
                ),
                SettingsButton.DeleteNewsCache(
                    title = localeContext.getString(R.string.ui_news_download_delete_cache),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = true,
                ),
            )
        }
        is SettingsNewsCache.CachingStatus.IsCaching -> {
            // Progress is scaled to a rounded percentage, so 0.456 becomes 46.
            val progressInPercent = (newsCacheStatus.progress * 100.0).roundToInt()
            val cancelOffline = SettingsButton.CancelNewsDownload(
                title = localeContext.getString(R.string.ui_news_download_stop),
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                isEnabled = true,
            )
            listOf(
                SettingsButtonProgress(
                    progress = progressInPercent,
                    cancelButton = cancelOffline,
                ),
            )
        }
        is SettingsNewsCache.CachingStatus.IsCancelling -> {
            // Same row as while caching, but cancel is disabled because a cancel is already under
            // way.
            val progressInPercent = (newsCacheStatus.progress * 100.0).roundToInt()
            val cancelOffline = SettingsButton.CancelNewsDownload(
                title = localeContext.getString(R.string.ui_news_download_stop),
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                isEnabled = false,
            )
            listOf(
                SettingsButtonProgress(
                    progress = progressInPercent,
                    cancelButton = cancelOffline,
                ),
            )
        }
        is SettingsNewsCache.CachingStatus.IsDeleting -> {
            listOf(
                SettingsButton.StartOfflineNewsDownload(
                    title = localeContext.getString(R.string.ui_news_download_start_download),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = false,
                ),
                SettingsButton.DeleteNewsCache(
                    title = localeContext.getString(R.string.ui_news_download_delete_cache),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = false,
                ),
            )
        }
    }

    // The configured explanation appears only while Inactive. Caching shows just the size, and
    // cancelling or deleting show a status message instead.
    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_news_download_title),
        items = items,
        description = when (newsCacheStatus) {
            is SettingsNewsCache.CachingStatus.Inactive -> description
            is SettingsNewsCache.CachingStatus.IsCaching -> cacheSizeDescription
            is SettingsNewsCache.CachingStatus.IsCancelling -> localeContext.getString(R.string.ui_news_download_stopping)
            is SettingsNewsCache.CachingStatus.IsDeleting -> localeContext.getString(R.string.ui_news_download_deleting)
        }
    )
}

private fun extraGroups(
    context: Context,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
): List<SettingsViewModelItem.ButtonGroup>? {
    // Without extra groups in the settings view configuration, nothing is added.
    val extraGroups = userProfile.settingsViewConfiguration?.extraGroups
        ?: return null

    // A loggedInOnly button is kept when the user is logged in or when there is no login provider
    // at all. A button is dropped if it lacks its asset, URL or URL template, or if its type is
    // UNKNOWN. Groups left with no buttons are filtered out at the end.
    return extraGroups.map { group ->
        SettingsViewModelItem.ButtonGroup(
            title = group.title,
            items = group.buttons.mapNotNull { button ->
                if (!button.loggedInOnly || (loginStateProvider == null || loginStateProvider.isUserLoggedIn())) {
                    when (button.type) {
                        SettingsViewButton.Type.HTML_ASSET -> {
                            val title = button.title
                            val asset = button.asset
                                ?: return@mapNotNull null
                            // The group's own buttonDisplayConfig takes priority, otherwise the
                            // general button colours are used. The per-key lookup in
                            // buttonUiConfig is not consulted for extra groups.
                            val uiConfig = group.buttonDisplayConfig?.let {
                                buttonUiConfigFromDisplayConfig(context, it)
                            } ?: buttonUiConfigFromUiConfiguration(context, userProfile)
                            SettingsButton.Asset(title, uiConfig, asset = asset)
                        }
                        SettingsViewButton.Type.EXTERNAL_URL -> {
                            val title = button.title
                            val url = button.url
                                ?: return@mapNotNull null
                            val uiConfig = group.buttonDisplayConfig?.let {
                                buttonUiConfigFromDisplayConfig(context, it)
                            } ?: buttonUiConfigFromUiConfiguration(context, userProfile)
                            SettingsButton.ExternalUrl(title, uiConfig, url = url)
                        }
                        SettingsViewButton.Type.DELETE_ACCOUNT -> {
                            val title = button.title
                            val deleteAccountUrl = button.urlTemplate
                                ?: return@mapNotNull null
                            val uiConfig = group.buttonDisplayConfig?.let {
                                buttonUiConfigFromDisplayConfig(context, it)
                            } ?: buttonUiConfigFromUiConfiguration(context, userProfile)
                            SettingsButton.DeleteAccount(title, uiConfig, deleteAccountUrl)
                        }
                        SettingsViewButton.Type.UNKNOWN -> null
                    }
                } else {
                    null
                }
            },
            description = null,
        )
    }.filter {
        // Removes groups whose buttons were all dropped, so no empty card is shown.
        it.items.isNotEmpty()
    }
}

private fun buttonUiConfig(
    key: String,
    context: Context,
    userProfile: UserProfile,
): ButtonUiConfig {
    // Looks up the key in displayConfig.buttons. If the key or any step of the chain is missing,
    // the profile's general button styling is used.
    return userProfile.settingsViewConfiguration?.displayConfig?.buttons?.get(key)?.let {
        buttonUiConfigFromDisplayConfig(context, it)
    } ?: buttonUiConfigFromUiConfiguration(context, userProfile)
}

private fun buttonUiConfigFromDisplayConfig(
    context: Context,
    config: ButtonDisplayConfig,
): ButtonUiConfig {
    return ButtonUiConfig(
        font = UiConfig.Font(
            typeface = typeface(config.font.name),
            size = config.font.size,
        ),
        textColor = ColorStateListBuilder.build {
            // Only one colour is added here. The fallback builder below adds a separate disabled
            // colour first.
            addState(null, config.textColor.colorForCurrentTheme(context))
        },
        background = SettingsBackgroundConfig(
            radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            color = config.backgroundColor.colorForCurrentTheme(context),
            strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = config.borderColor.colorForCurrentTheme(context),
        ),
        isAllCaps = config.allCaps,
    )
}

private fun buttonUiConfigFromUiConfiguration(
    context: Context,
    userProfile: UserProfile,
): ButtonUiConfig {
    val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
    val uiConfiguration = userProfile.uiConfiguration
    val textColor = colorsConfiguration.primaryButtonTextColor.colorForCurrentTheme(context)
    val disabledTextColor = colorsConfiguration.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    val tintColor = colorsConfiguration.primaryButtonTintColor.colorForCurrentTheme(context)
    val fillColor = colorsConfiguration.primaryButtonBackgroundColor.colorForCurrentTheme(context)

    return ButtonUiConfig(
        font = UiConfig.Font(
            typeface = Typeface.DEFAULT,
            size = TypedValue().let {
                // complexToFloat returns the resource's number in its own unit, not a size
                // converted to pixels.
                context.resources.getValue(R.dimen.button_default_text_size, it, true)
                TypedValue.complexToFloat(it.data)
            },
        ),
        textColor = ColorStateListBuilder.build {
            // The disabled entry comes before the catch-all entry because a ColorStateList uses
            // the first entry whose states match.
            addState(intArrayOf(-android.R.attr.state_enabled), disabledTextColor)
            addState(null, textColor)
        },
        background = if (uiConfiguration.getButtonStyle(false) == 0) {
            SettingsBackgroundConfig(
                radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
                color = Color.TRANSPARENT,
                strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
                strokeColor = tintColor,
            )
        } else {
            SettingsBackgroundConfig(
                radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
                color = fillColor,
                strokeWidth = 0f,
                strokeColor = Color.TRANSPARENT,
            )
        },
        isAllCaps = false,
    )
}

private fun defaultUiConfig(
    context: Context,
    displayConfig: SettingsViewConfiguration.DisplayConfig?,
    uiConfiguration: UiConfiguration?,
): UiConfig {
    val groupsTitleFontConfig = displayConfig?.groupsTitleFont
    return UiConfig(
        titleFont = if (displayConfig != null && groupsTitleFontConfig != null) {
            UiConfig.Font(
                typeface = typeface(groupsTitleFontConfig.name),
                size = groupsTitleFontConfig.size,
            )
        } else {
            null
        },
        titleColor = if (displayConfig != null && displayConfig.colors != null && displayConfig.colors.groupsTitle != null) {
            displayConfig.colors.groupsTitle.colorForCurrentTheme(context)
        } else {
            null
        },
        cardBackground = if (displayConfig != null && displayConfig.colors != null) {
            SettingsBackgroundConfig(
                radius = 10f,
                color = displayConfig.colors.groupsBackground.colorForCurrentTheme(context),
                strokeWidth = Helpers.convertDpToPixels(context, 2f),
                strokeColor = displayConfig.colors.groupsBorder.colorForCurrentTheme(context),
            )
        } else {
            null
        },
        toggleFont = null,
        toggleSelectionColor = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context),
    )
}

private fun updatedViewModelFromDynamicData(
    model: SettingsViewModel?,
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    allowDynamicUpdate: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSize: Long,
): SettingsViewModelResult? {
    // Only update if available and the previous status is still the same in a broad sense
    if (!allowDynamicUpdate ||
        model == null ||
        newsCacheStatus is SettingsNewsCache.CachingStatus.Inactive) {
        // Returns null, which means a full rebuild, when updates are disallowed, there is no
        // previous model or the status is Inactive.
        return null
    }

    // Dig through model to find the cancel button
    val index = model.items.indexOfFirst {
        // Matches only a group whose first item is a progress row holding a cancel button, which
        // is what downloadNewsItem builds while caching or cancelling. So moving from Inactive to
        // caching always goes through a full rebuild.
        when (it) {
            is SettingsViewModelItem.ButtonGroup -> it.items.firstOrNull() is SettingsButtonProgress && (it.items.first() as SettingsButtonProgress).cancelButton is SettingsButton.CancelNewsDownload
            else -> false
        }
    }

    // If found, then update to new content
    if (index >= 0) {
        (model.items as MutableList<SettingsViewModelItem>).let {
            // This changes the previous model's item list in place, and the same model object is
            // returned.
            val group = downloadNewsItem(
                context,
                userProfile,
                localeContext,
                newsCacheStatus,
                newsCacheSize,
            )
            // If manual caching has been turned off, downloadNewsItem returns null. The old group
            // is then left as it was, but its index is still reported as updated.
            if (group != null) {
                it[index] = group
            }
        }
        // The index tells the caller which single item changed.
        return SettingsViewModelResult.Updated(model, listOf<Int>(index))
    } else {
        return null
    }
}

internal suspend fun createSettingsViewModel(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    allowDynamicUpdate: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSize: Long,
    previousViewModel: SettingsViewModel?,
): SettingsViewModelResult {
    // Attempt to only update the necessary fields if there's any changes in dynamic data
    val newModelResult = updatedViewModelFromDynamicData(
        previousViewModel,
        context,
        userProfile,
        localeContext,
        allowDynamicUpdate,
        newsCacheStatus,
        newsCacheSize,
    )
    if (newModelResult != null) {
        return newModelResult
    }

    // Doing a full model update as static content most likely have changed
    val displayConfig = userProfile.settingsViewConfiguration?.displayConfig
    // The defaults are built once and shared by the toggle builders and the model's uiDefaults.
    val defaultUiConfig = defaultUiConfig(context, displayConfig, userProfile.uiConfiguration)

    // The order of the adds is the order on screen. Items that come back null are removed when the
    // model is built.
    val items = mutableListOf<SettingsViewModelItem?>()
    items.add(purchasesItem(context, userProfile, localeContext))
    items.add(signInOrOutItem(context, userProfile, loginStateProvider, localeContext))
    items.add(zoomToggleItem(context, userProfile, localeContext, defaultUiConfig))
    items.add(downloadNewsItem(context, userProfile, localeContext, newsCacheStatus, newsCacheSize))
    items.add(dataStorageToggleItem(context, userProfile, localeContext, defaultUiConfig))
    items.add(pushNotificationsItem(context, userProfile, localeContext))
    items.add(privacyPolicyConsentItem(context, userProfile))
    // Extra configured groups go after the privacy item and before the alpha-build and version
    // items.
    extraGroups(context, userProfile, loginStateProvider)?.let { groups -> items.addAll(groups) }
    items.add(alphaBuildItem(context, localeContext, userProfile))
    items.add(appVersionItem(context, localeContext))

    val model = SettingsViewModel(
        items = items.filterNotNull(),
        backgroundColor = displayConfig?.colors?.background,
        uiDefaults = defaultUiConfig
    )
    return SettingsViewModelResult.New(model)
}
