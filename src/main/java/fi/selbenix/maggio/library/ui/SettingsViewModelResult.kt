/*
 * Wraps a SettingsViewModel as either New or Updated, where Updated also lists the changed
 * indexes.
 */
package fi.selbenix.maggio.library.ui

interface SettingsViewModelResult {
    val viewModel: SettingsViewModel

    class Updated(override val viewModel: SettingsViewModel, val updatedIndexes: List<Int>) :
        SettingsViewModelResult

    class New(override val viewModel: SettingsViewModel) : SettingsViewModelResult
}
