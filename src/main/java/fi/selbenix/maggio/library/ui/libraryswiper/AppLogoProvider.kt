package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * The app logo of the asset pack; null when no pack or no logo is installed.
 */
class AppLogoProvider(private val topBarConfig: TopBarConfig? = null) {
    /**
     * Looked up on every call, so a pack installed later is picked up; null while no pack is held.
     */
    fun getAppLogoDrawable(): Drawable? = AssetPackHolder.assetPack?.getDrawable(APP_LOGO_ASSET)

    fun getAppLogoDrawableForTopBarWithButtons(): Drawable? = getAppLogoDrawable()

    val appLogoDrawableForMenuTabNavigator: Drawable?
        get() = getAppLogoDrawable()

    private companion object {
        // Name of the logo inside the asset pack.
        const val APP_LOGO_ASSET = "applogo.png"
    }
}
