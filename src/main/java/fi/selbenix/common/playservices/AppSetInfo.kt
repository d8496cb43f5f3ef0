package fi.selbenix.common.playservices

/** The app set id of Play services and its scope; both absent when Play services gave none. */
data class AppSetInfo(val identifier: String?, val scope: Int?) {
    companion object {
        /**
         * Returns a new value on each call; any two empty() values are equal by data-class
         * equality.
         */
        fun empty() = AppSetInfo(null, null)
    }
}
