package fi.selbenix.maggio.reader.model.view

import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.model.Article
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.Page
import fi.selbenix.maggio.reader.model.SlotAdInfo
import fi.selbenix.maggio.reader.model.Spread
import java.io.File

/**
 * A prepared issue as the reader shows it: its pages, its spreads per orientation, its table of
 * contents and the slot ads placed between spreads. File paths of the XML are relative to
 * contentDirectory.
 */
class IssueViewModel(
    private val issueID: String,
    val issue: Issue,
    val contentDirectory: File,
    val disablePreplacedAds: Boolean,
) {
    /**
     * Built once from the issue's pages. Because setArticles numbers pages by list position,
     * pages[i] has indexInIssue i.
     */
    private val pages = issue.pages.map { PageViewModel(this, it) }
    /**
     * Here a spread's index equals its page's index.
     */
    private val singlePageSpreads = issue.pages.map { Spread(listOf(it), it.indexInIssue) }
    private val slotAdInfos = ArrayList<SlotAdInfo>()

    val adSlotName: String?
        get() = issue.adSlotName

    val spreads: List<Spread>
        get() = if (issue.usesSpreadLayout()) issue.spreads else singlePageSpreads

    fun getID(): String = issueID

    fun getGuid(): String? = issue.guid

    fun getTitle(): String? = issue.title

    fun getProductName(): String? = issue.productName

    fun getProductTag(): String? = issue.productTag

    fun supportsPortrait(): Boolean = issue.supportsPortrait()

    fun supportsLandscape(): Boolean = issue.supportsLandscape()

    fun usesSpreadLayout(): Boolean = issue.usesSpreadLayout()

    fun pageCount(): Int = pages.size

    fun getPage(index: Int): PageViewModel? = pages.getOrNull(index)

    /**
     * The page must belong to this issue; unlike getPage(index), a bad index throws instead of
     * giving null.
     */
    fun getPage(page: Page): PageViewModel = pages[page.indexInIssue]

    /**
     * Counts spreads of the issue's own layout, whatever the current orientation; spreadsFor gives
     * the list for one orientation.
     */
    fun spreadCount(): Int = spreads.size

    fun getSpread(index: Int): Spread = spreads[index]

    /**
     * Pages side by side only in landscape, and only when the issue uses spreads.
     */
    fun spreadsFor(orientation: Orientation): List<Spread> =
        if (orientation == Orientation.LANDSCAPE) spreads else singlePageSpreads

    fun getArticlesForToc(): List<Article> = issue.articles.filter { it.isShownInToc && it.pages.isNotEmpty() }

    fun addSlotInfos(infos: List<SlotAdInfo>) {
        slotAdInfos.addAll(infos)
    }

    /**
     * Returns the live list, which invalidateSlotAdFlights empties.
     */
    fun getSlotInfos(): List<SlotAdInfo> = slotAdInfos

    fun invalidateSlotAdFlights() {
        slotAdInfos.forEach { it.flight.invalidate() }
        slotAdInfos.clear()
    }

    override fun toString(): String = "IssueViewModel{id='$issueID', issue=$issue}"
}
