package fi.selbenix.maggio.library.model

/**
 * The tabs each tab group shows now, by group id, for the article swipers that page across them.
 */
object CurrentTabListHolder {
    /**
     * Keyed by groupIdOrDefault, so tabs without a group are stored under "default".
     */
    val tabsConfiguration: MutableMap<String, Array<TabConfiguration>> = mutableMapOf()
}

/**
 * Without tab groups, the library has one swiper of all tabs, kept under this id.
 */
fun groupIdOrDefault(groupId: String?): String = groupId ?: "default"
