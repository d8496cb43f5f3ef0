/*
 * Sealed set of recycler view holders for the settings list, one per row layout. Code that
 * switches on the holder type must cover the app version, button group and toggle cases.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding

internal sealed class SettingsItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    class AppVersion(val binding: SettingsItemAppVersionBinding) : SettingsItemHolder(binding.root)
    /**
     * The card binding is the row's root, and items keeps a separate binding for each button
     * inside it.
     */
    class ButtonGroup(val binding: MViewExtraSettingsCardBinding, val items: List<SettingsItemButtonBinding>) :
        SettingsItemHolder(binding.root)

    class Toggle(val binding: SettingsItemToggleBinding) : SettingsItemHolder(binding.root)
}
