/*
 * Hands a section asset name carried in an intent's extras to the callback given at construction.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentSectionAssetOpener(private val callback: (String) -> Unit) {
    fun intentContainsSectionAsset(intent: Intent): Boolean =
        intent.extras?.containsKey(KEY_SECTION_ASSET_NAME) ?: false

    fun openSectionAsset(intent: Intent) {
        // No extras, or no string under the key, skips the callback.
        val assetName = intent.extras?.getString(KEY_SECTION_ASSET_NAME) ?: return
        callback(assetName)
    }

    private companion object {
        const val KEY_SECTION_ASSET_NAME = "section-asset-name"
    }
}
