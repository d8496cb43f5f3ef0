package fi.selbenix.maggio.library.ui

/**
 * The swipers on screen by tab group name, so navigation from outside can reach their pages.
 */
object AutomaticNavigationController {
    /**
     * Nothing here removes entries; each one stays until it is removed or replaced.
     */
    val swiperScrollers: MutableMap<String, SwiperScroller> = mutableMapOf()
}
