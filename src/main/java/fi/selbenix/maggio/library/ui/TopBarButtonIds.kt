package fi.selbenix.maggio.library.ui

/**
 * Ids are compared with exact string equality, case included.
 */
class TopBarButtonIds {
    companion object {
        const val SEARCH = "Search"
        const val SETTINGS = "Settings"
        const val DOWNLOADS = "Downloads"
        const val NOTIFICATIONS = "Notifications"
        const val SHARE = "Share"
        const val BOOKMARK = "Bookmark"

        /**
         * Returns true if [buttonId] represents a stateful toggle button (e.g. bookmark).
         */
        fun isToggleButton(buttonId: String): Boolean = buttonId == BOOKMARK
    }
}
