/*
 * Holds tab bar layout sizes in DP, plus the text styles for selected and unselected item titles.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class AppUiConfiguration(

    val tabBarSelectedIndicatorHeightDP: Int,

    val tabBarViewTopPaddingDP: Int,
    val tabBarViewBottomPaddingDP: Int,

    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle,
)
