package fi.selbenix.maggio.library.news

/**
 * Offers no opener when the news config names no section base URL.
 */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    /**
     * Each call builds a new opener for the same base URL.
     */
    override fun newSectionOpener(): NewsSectionOpener? = sectionBaseUrl?.let { NewsSectionOpener(it) }
}
