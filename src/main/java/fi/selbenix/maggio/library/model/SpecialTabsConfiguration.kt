package fi.selbenix.maggio.library.model

/** Titles and pinning of the tabs that the app itself provides. */
data class SpecialTabsConfiguration(
    val downloaded: SpecialTabConfig,
    val recentlyViewed: SpecialTabConfig,
    val recentlyUpdated: SpecialTabConfig,
)
