/*
 * Describes the buttons of a settings screen as a closed set of immutable data classes. Each
 * variant carries a title, an optional UI configuration and an enabled flag, and some add their
 * own payload: a URL, an asset name or a URL template. Being sealed, a `when` over SettingsButton
 * can be exhaustive without an else branch.
 */
package fi.selbenix.maggio.library.ui

/**
 * Direct subtypes of a sealed interface must sit in the same module and package, so new kinds of
 * button are added here.
 */
sealed interface SettingsButton : SettingsButtonItem {

    data class SignIn(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class Register(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignOut(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ExternalUrl(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val url: String,
    ) : SettingsButton

    data class Asset(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val asset: String,
    ) : SettingsButton

    /**
     * The only variant that can be built with no arguments. Because its uiConfig override is
     * nullable, the interface's uiConfig must also be nullable for this to compile.
     */
    data class AppVersion(
        override val title: String = "",
        override val uiConfig: ButtonUiConfig? = null,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * urlTemplate comes before isEnabled here, unlike the other variants, so positional
     * constructor calls must follow this order.
     */
    data class DeleteAccount(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val urlTemplate: String,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ManagePrivacyPolicyConsent(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ManagePushNotifications(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class RestorePurchases(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SendDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * This variant and the two after it give isEnabled no default, so every caller must pass it
     * explicitly.
     */
    data class StartOfflineNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class CancelNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class DeleteNewsCache(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    val title: String
    /**
     * Nullable for every variant, so consumers must handle null even where a variant's constructor
     * requires a value.
     */
    val uiConfig: ButtonUiConfig?
    val isEnabled: Boolean
}
