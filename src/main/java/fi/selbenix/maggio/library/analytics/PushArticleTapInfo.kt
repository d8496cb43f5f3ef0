package fi.selbenix.maggio.library.analytics

/**
 * Push article tap information.
 *
 * @param publisherItemId The publisher item ID for the push article
 * @param wasFound Whether the tapped article was found
 */
data class PushArticleTapInfo(
    val publisherItemId : String,
    val wasFound : Boolean,
)
