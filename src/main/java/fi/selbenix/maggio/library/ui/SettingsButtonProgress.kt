/*
 * A settings button item that carries a progress value together with a cancel button.
 */
package fi.selbenix.maggio.library.ui

internal data class SettingsButtonProgress(
    val progress: Int,
    val cancelButton: SettingsButton
) : SettingsButtonItem
