/*
 * Looks up drawables for tab bar buttons from the current asset pack. Configured assets in the
 * TopBarConfig are tried first, then an asset named after the button id itself. Only the bookmark
 * toggle falls back to bundled resources.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.TopBarConfig

internal class TabBarButtonImagesProvider(private val topBarConfig: TopBarConfig?) {
    fun drawableForButtonId(id: String): Drawable? {
        val assetPack = AssetPackHolder.assetPack
        // Only these five ids have configured assets. Any other id, or a missing config entry,
        // gives null and goes to the id lookup below.
        val drawable: Drawable? = when (id) {
            "Search" -> topBarConfig?.searchConfig?.let { assetPack?.getDrawable(it.asset) }
            "Downloads" -> topBarConfig?.downloadsConfig?.let { assetPack?.getDrawable(it.asset) }
            "Share" -> topBarConfig?.shareArticleConfig?.let { assetPack?.getDrawable(it.asset) }
            "Settings" -> topBarConfig?.settingsConfig?.let { assetPack?.getDrawable(it.asset) }
            "Notifications" -> topBarConfig?.notificationsConfig?.let { assetPack?.getDrawable(it.asset) }
            else -> null
        }

        // For example, "Search" with no searchConfig falls back to the asset named "Search". The
        // result is null when no asset pack is loaded.
        return drawable ?: assetPack?.getDrawable(id)
    }

    fun drawableForToggleButtonId(id: String, selected: Boolean, resources: Resources): Drawable? {
        return if (id == "Bookmark") {
            val bookmarkConfig = topBarConfig?.bookmarkConfig
            return if (bookmarkConfig != null) {
                val loadedDrawable = if (selected) {
                    // Each state tries its configured asset first, then a bundled fallback icon,
                    // so a missing asset pack still yields an icon.
                    AssetPackHolder.assetPack?.getDrawable(bookmarkConfig.selected.asset) ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark_filled, null)
                } else {
                    AssetPackHolder.assetPack?.getDrawable(bookmarkConfig.unselected.asset) ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark, null)
                }

                // Reached with null only if both the state asset and the bundled resource are
                // missing.
                loadedDrawable ?: AssetPackHolder.assetPack?.getDrawable(id)
            } else {
                // Without a bookmark config, and for every other toggle id, only the id-named
                // asset is tried and no bundled fallback applies.
                AssetPackHolder.assetPack?.getDrawable(id)
            }
        } else {
            AssetPackHolder.assetPack?.getDrawable(id)
        }
    }
}
