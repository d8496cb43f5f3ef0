/*
 * Exposes a feed section's name and background color variants; with a null section the name is
 * null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsFeedSection

class FeedSectionInfo(
    private val feedSection: NewsFeedSection?,
) : EvaluationNamespace {
    /**
     * This is computed once at construction, even when the section or its color is null.
     */
    private val colorVariants = DisplayColorVariants.fromColorGroup(feedSection?.backgroundColor)
    override fun get(name: String): Any? = when (name) {
        "backgroundColor" -> colorVariants
        "name" -> feedSection?.name
        else -> null
    }
}
