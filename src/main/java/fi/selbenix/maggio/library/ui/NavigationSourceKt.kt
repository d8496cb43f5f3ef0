/*
 * Picks the top-bar title mode from how the user arrived. An article title or a section name
 * becomes the title, uppercased when the optional TitleConfig asks for UPPER case. Every other
 * case falls back to a back button.
 */
@file:JvmName("NavigationSourceKt")

package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.TitleConfig

fun titleModeFromNavigationSource(navigationSource: NavigationSource, config: TitleConfig?): TopBarTitleMode {
    when (navigationSource) {
        is NavigationSource.Article -> {
            // A null title gives Back. Uppercasing happens only when a config is present and its
            // article case is UPPER, for example "Sport" becomes "SPORT". A null config leaves the
            // text unchanged.
            return if (navigationSource.title != null) {
                val articleTitle = if (config?.article?.case ==  CaseMode.UPPER) {
                    navigationSource.title.uppercase()
                } else {
                    navigationSource.title
                }
                TopBarTitleMode.Title(articleTitle)
            } else {
                TopBarTitleMode.Back
            }
        }
        is NavigationSource.SectionFront -> {
            val name = navigationSource.name
            // A null name, a name exactly equal to "search", or one starting with "http" gives
            // Back. The comparison is case-sensitive, so "Search" still becomes a title.
            return if (name != null && name != "search" && !name.startsWith("http")) {
                val sectionName = if (config?.section?.case ==  CaseMode.UPPER) {
                    name.uppercase()
                } else {
                    name
                }
                TopBarTitleMode.Title(sectionName)
            } else {
                TopBarTitleMode.Back
            }
        }
        // Section menu, push notification and universal link sources never show a title.
        NavigationSource.SectionMenu -> {
            return TopBarTitleMode.Back
        }

        NavigationSource.PushNotification -> {
            return TopBarTitleMode.Back
        }

        NavigationSource.UniversalLink -> {
            return TopBarTitleMode.Back
        }
    }
}
