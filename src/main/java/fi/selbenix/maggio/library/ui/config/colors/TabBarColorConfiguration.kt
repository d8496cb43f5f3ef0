/*
 * Groups the tab bar's color settings, one ColorGroup per role, covering background, tint,
 * selection view and selected and unselected item colors.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class TabBarColorConfiguration(
    val tabBarBackgroundColor: ColorGroup,
    val tabBarTintColor: ColorGroup,
    val tabBarSelectionViewColor: ColorGroup,
    val tabBarSelectedItemTitleColor: ColorGroup,
    val tabBarSelectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTitleColor: ColorGroup,
    val tabBarSelectionViewBackgroundColor: ColorGroup
) {}
