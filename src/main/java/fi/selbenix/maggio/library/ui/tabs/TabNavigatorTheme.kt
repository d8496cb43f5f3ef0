/*
 * Holds the colors, indicator thickness, title text styles and paddings that style the tab
 * navigator. As a data class, it compares by value.
 */
package fi.selbenix.maggio.library.ui.tabs

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class TabNavigatorTheme(
    val backgroundColor: Int,
    val selectedIndicatorColor: Int,
    val selectedIndicatorThickness: Float,
    val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle,
    val unselectedItemTitleStyle: TextViewStyle,
    val tabBarViewTopPadding: Int,
    val tabBarViewBottomPadding: Int,
)
