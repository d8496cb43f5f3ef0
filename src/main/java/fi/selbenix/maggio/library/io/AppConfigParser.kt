/*
 * Fills in the parts of an app config that Gson has already filled but that need the raw JSON or
 * defaults. The OAuth2 config and the error asset mapping are parsed from the root object, the
 * external CMP config from its stored JSON string, and each tab's URL content from the matching
 * entry of the tabs array. Missing colors get an all-null configuration. A missing UI
 * configuration gets tab bar defaults whose title colors come from those colors, falling back to
 * the default foreground.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import org.json.JSONObject

/**
 * Completes an app config that Gson has filled: the parts that are read from the raw JSON with
 * their own parsers, and the look that the app takes when the config gives none.
 */
class AppConfigParser(private val context: Context) {

    fun parse(json: String, appConfig: AppConfig) {
        // Throws on invalid JSON; only the CMP config step catches its own errors.
        val root = JSONObject(json)

        appConfig.oauth2Config = root.optJSONObject("oauth2Config")?.let { OAuth2Config.parse(it) }
        appConfig.editionsErrorAssetMapping =
            root.optJSONObject("editionsErrorAssetMapping")?.let { EditionsErrorAssetMapping.parse(it) }
        appConfig.externalCmpConfig = appConfig.externalCmpConfigJson?.let {
            try {
                GsonProvider.defaultGson.fromJson(it, CmpConfig::class.java)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
        appConfig.hasBooksConfig = appConfig.booksConfig != null
        // Tabs are matched by position: tab i takes its URL content from entry i. An entry that is
        // missing or is not an object leaves that tab unchanged.
        root.optJSONArray("tabs_configuration")?.let { tabs ->
            appConfig.tabConfigurations?.forEachIndexed { i, tab -> tabs.optJSONObject(i)?.let { tab.urlContent = UrlContent.parse(it) } }
        }

        // The colors are stored back, so later readers see a non-null configuration.
        val colors = appConfig.colorsConfiguration
            ?: AppColorConfiguration(null, null, null, null, null, null, null, null)
        appConfig.colorsConfiguration = colors
        if (appConfig.appUiConfiguration == null) {
            appConfig.appUiConfiguration = AppUiConfiguration(
                tabBarSelectedIndicatorHeightDP = 2,
                tabBarViewTopPaddingDP = 14,
                tabBarViewBottomPaddingDP = 0,
                tabBarSelectedItemTitleStyle = TextViewStyle(
                    { Typeface.DEFAULT_BOLD },
                    14f,
                    colors.tabBar?.tabBarSelectedItemTitleColor ?: ColorGroup.defaultForeground
                ),
                tabBarUnselectedItemTitleStyle = TextViewStyle(
                    { Typeface.DEFAULT },
                    14f,
                    colors.tabBar?.tabBarUnselectedItemTitleColor ?: ColorGroup.defaultForeground
                ),
            )
        }
    }
}
