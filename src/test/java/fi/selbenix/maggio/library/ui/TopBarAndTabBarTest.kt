/*
 * Checks two config-driven rules. titleModeFromNavigationSource maps where a screen was opened
 * from to either a title or a back button, using an optional TitleConfig.
 * BottomTabBarConfiguration applies colours and label visibility to a BottomNavigationView. The
 * tab bar is built inside a MaterialComponents theme, because that view reads Material theme
 * attributes when it is created.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.view.ContextThemeWrapper
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.config.ArticleConfig
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.TitleConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The top bar's title rules and the bottom tab bar's style from the app config. */
@RunWith(RobolectricTestRunner::class)
class TopBarAndTabBarTest {
    @Test
    fun onlyArticlesAndNamedSectionsShowATitleInTheConfiguredCase() {
        // Article titles are set to UPPER case. section is null, and section names are expected to
        // appear as given.
        val config = TitleConfig("default", 17f, ColorGroup(Color.BLACK), article = ArticleConfig(CaseMode.UPPER), section = null)

        assertEquals(TopBarTitleMode.Title("HEADLINE"), titleModeFromNavigationSource(NavigationSource.Article("Headline"), config))
        assertEquals(TopBarTitleMode.Title("Sports"), titleModeFromNavigationSource(NavigationSource.SectionFront("Sports"), config))
        // A section named "search" gets Back instead of a title, and so does a URL-like section
        // when no config is given.
        assertEquals(TopBarTitleMode.Back, titleModeFromNavigationSource(NavigationSource.SectionFront("search"), config))
        assertEquals(TopBarTitleMode.Back, titleModeFromNavigationSource(NavigationSource.SectionFront("https://example.com/x"), null))
        // An article without a headline, and the push notification source, both fall back to Back.
        assertEquals(TopBarTitleMode.Back, titleModeFromNavigationSource(NavigationSource.Article(null), config))
        assertEquals(TopBarTitleMode.Back, titleModeFromNavigationSource(NavigationSource.PushNotification, config))
    }

    @Test
    fun bottomTabBarTakesTheConfiguredColoursAndHidesTitles() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val tabBar = BottomNavigationView(context)
        // Only the second argument, red, and the final true are set. The test shows they become
        // the checked icon tint and hidden labels.
        BottomTabBarConfiguration(null, ColorGroup(Color.RED), null, null, null, null, true).configureBottomTabBar(tabBar)

        val tint = tabBar.itemIconTintList!!
        assertEquals(Color.RED, tint.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        // An icon in no particular state is expected to be gray, since no other colour is
        // configured here.
        assertEquals(Color.GRAY, tint.getColorForState(intArrayOf(), 0))
        assertEquals(BottomNavigationView.LABEL_VISIBILITY_UNLABELED, tabBar.labelVisibilityMode)
    }
}
