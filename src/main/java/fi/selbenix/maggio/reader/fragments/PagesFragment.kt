/*
 * Shows an issue's spreads in a ViewPager whose adapter is built for the screen's orientation, and
 * keeps currentPageIndex as the record of the shown page. onCreate finds the presentation and
 * restores the stored last page, and onCreateView binds the adapter at that page. Each time a
 * spread is shown, after a page select, a resume or an orientation change, spreadDidAppear reports
 * the visible pages to the rule engine, stores the page, refreshes the bookmark button and sends a
 * page analytics event tagged with the gesture that led there. Bookmarks go through the app's
 * BookmarksGateway and use page numbers that start at 1.
 */
package fi.selbenix.maggio.reader.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import fi.selbenix.maggio.reader.model.view.PageViewModel
import fi.selbenix.maggio.reader.rendering.RuleEngine

/**
 * Pages through an issue's spreads, with buttons for the thumbnail grid and the page bookmark.
 * The current page outlives the view, so it can be set while the grid covers this fragment.
 */
class PagesFragment : Fragment() {

    /**
     * onShowGridToc is called by this fragment's grid button, and onToggleToc by
     * ThumbnailGridFragment's toc button when its activity implements this interface.
     */
    interface GridButtonListener {
        fun onShowGridToc(sender: View)
        fun onToggleToc(sender: View)
    }

    private var gridButtonListener: GridButtonListener? = null
    private var issue: IssueViewModel? = null
    private var presentationInfo: Maggio.IssuePresentationInfo? = null
    private var pager: ViewPager? = null
    private var adapter: PagesPagerAdapter? = null
    /**
     * The shown page as a 0-based index in the whole issue. Within a two-page spread it is the
     * page that was navigated to, otherwise the spread's first page.
     */
    private var currentPageIndex = 0
    private var orientation = Orientation.PORTRAIT
    /**
     * The gesture name sent with the next page analytics event. setCurrentPage sets it, and it
     * goes back to "swipe" after each event, so plain pager swipes report "swipe".
     */
    private var pendingGesture = "swipe"

    fun setGridButtonListener(listener: GridButtonListener?) {
        gridButtonListener = listener
    }

    fun getCurrentPage(): PageViewModel? = issue?.getPage(currentPageIndex)

    /**
     * The page is recorded even when there is no view, and bindAdapter later opens at
     * currentPageIndex, so a page picked while the grid covers this fragment is applied when the
     * view is built again. With a pager present it jumps, without animation, to the spread that
     * holds the page.
     */
    fun setCurrentPage(page: PageViewModel, gesture: String) {
        currentPageIndex = page.getIndexInIssue()
        pendingGesture = gesture
        val pagesAdapter = adapter ?: return
        pager?.setCurrentItem(pagesAdapter.spreadIndexOfPage(currentPageIndex), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val identifier = requireArguments().getString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)
        presentationInfo = identifier?.let { Maggio.getInstance().getPresentationInfo(it) }
        issue = presentationInfo?.issue
        // The stored last page is read only here, clamped to the issue's page range.
        issue?.let { currentPageIndex = lastPageIndex(it) }
    }

    /**
     * When a spread is selected, currentPageIndex is kept if the spread holds that page, and
     * otherwise moves to the spread's first page. Example: with a spread of pages 4 and 5, index 5
     * stays 5 and index 2 becomes 4.
     */
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            val spread = adapter?.spreads?.getOrNull(position) ?: return
            if (spread.pages.none { it.indexInIssue == currentPageIndex }) {
                currentPageIndex = spread.pages.first().indexInIssue
            }
            spreadDidAppear(position)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pages, container, false)
        // Without an issue the bare layout is returned; pager and adapter then stay null, so later
        // calls return early.
        val issue = this.issue ?: return view
        val pager = view.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager)
        this.pager = pager
        // The page comes from currentPageIndex, not from the pager's saved state.
        pager.isSaveEnabled = false
        bindAdapter(pager, issue)

        view.findViewById<View>(R.id.show_thumbnail_grid_button).setOnClickListener { gridButtonListener?.onShowGridToc(it) }
        val bookmarkButton = view.findViewById<ImageButton>(R.id.bookmarkButton)
        bookmarkButton.setOnClickListener { toggleBookmark(it) }
        return view
    }

    /**
     * Gives the pager the spreads of the screen's orientation, at the current page.
     */
    private fun bindAdapter(pager: ViewPager, issue: IssueViewModel) {
        // The orientation is also stored in the field, so onConfigurationChanged can tell whether
        // it really changed, and spreadDidAppear reports it.
        val orientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireContext()), resources.configuration, issue)
        this.orientation = orientation
        val pagesAdapter = PagesPagerAdapter(requireContext(), issue, orientation,
            requireArguments().getBoolean(ENABLE_CROSSWORDS), { pageIndex -> onUserDidStartFillingCrossword(pageIndex, orientation) }, ::openLink)
        adapter = pagesAdapter
        // The listener is off while the adapter and current item are replaced, so this swap does
        // not reach onPageSelected, which could otherwise overwrite currentPageIndex.
        pager.removeOnPageChangeListener(pageChangeListener)
        pager.adapter = pagesAdapter
        pager.currentItem = pagesAdapter.spreadIndexOfPage(currentPageIndex)
        pager.addOnPageChangeListener(pageChangeListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val pager = this.pager ?: return
        val issue = this.issue ?: return
        val newOrientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireContext()), newConfig, issue)
        // Rebinds only on a real change to a usable orientation. Because bindAdapter sets the item
        // with the listener off, spreadDidAppear is called here by hand.
        if (newOrientation != orientation && newOrientation != Orientation.INVALID) {
            bindAdapter(pager, issue)
            spreadDidAppear(pager.currentItem)
        }
    }

    /**
     * Reports the current spread again whenever the fragment resumes, for example on return from
     * the grid.
     */
    override fun onResume() {
        super.onResume()
        val pagesAdapter = adapter ?: return
        spreadDidAppear(pagesAdapter.spreadIndexOfPage(currentPageIndex))
    }

    /**
     * With the view gone, setCurrentPage only records the page and onResume does nothing until
     * onCreateView binds a new adapter.
     */
    override fun onDestroyView() {
        pager = null
        adapter = null
        super.onDestroyView()
    }

    /**
     * The rule engine gets view mode, orientation and visible pages before the page is stored and
     * the button refreshed. The analytics event needs an activity and an existing page, and
     * pendingGesture is reset only when that event is sent.
     */
    private fun spreadDidAppear(position: Int) {
        val issue = this.issue ?: return
        val spread = adapter?.spreads?.getOrNull(position) ?: return
        val pageIndices = spread.pages.map { it.indexInIssue }
        val ruleEngine = Maggio.getInstance().ruleEngine
        ruleEngine.setViewMode(RuleEngine.ViewMode.PAGES)
        ruleEngine.setCurrentOrientation(orientation)
        ruleEngine.setVisiblePages(pageIndices.toIntArray())
        storeLastPageIndex(issue, currentPageIndex)
        updateBookmarkButton()

        val page = issue.getPage(currentPageIndex) ?: return
        val activity = activity ?: return
        presentationInfo?.analyticsListener?.onNavigatedToPage(activity, analyticsInfo(issue), currentPageIndex,
            currentPageIndex, issue.pageCount(), page.guid, page.title, page.page.article?.kicker,
            page.page.analyticsID, pendingGesture, orientation.name.lowercase())
        pendingGesture = "swipe"
    }

    private fun onUserDidStartFillingCrossword(pageIndex: Int, orientation: Orientation) {
        val issue = this.issue ?: return
        val page = issue.getPage(pageIndex) ?: return
        presentationInfo?.analyticsListener?.onDidStartFillingCrossword(analyticsInfo(issue), pageIndex, pageIndex,
            page.title, page.page.article?.kicker, page.page.analyticsID, orientation.name.lowercase())
    }

    /**
     * The link is reported to analytics before it is opened. A URL that no installed app can view
     * is logged instead of thrown.
     */
    private fun openLink(pageIndex: Int, url: String) {
        val issue = this.issue ?: return
        presentationInfo?.analyticsListener?.onLinkClicked(analyticsInfo(issue), issue.getPage(pageIndex)?.guid ?: "", url)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.warn("No activity for link '$url'", e)
        }
    }

    /** Bookmarks name pages by their number, from 1, as an edition opened at a page takes it. */
    private val currentPageNumber: Int
        get() = currentPageIndex + 1

    /**
     * The gateway's current state decides between add and remove. The button is refreshed at once
     * and again in the completion callback. A failure shows a toast through the application
     * context, which outlives the view. Example: currentPageIndex 6 is bookmarked as page 7.
     */
    private fun toggleBookmark(button: View) {
        val gateway = Maggio.getInstance().bookmarksGateway ?: return
        val issue = this.issue ?: return
        val issueUuid = issue.getID()
        val context = button.context.applicationContext
        if (gateway.isPageBookmarked(currentPageNumber, issueUuid)) {
            gateway.removeBookmark(currentPageNumber, issueUuid) { success ->
                if (!success) Toast.makeText(context, R.string.ui_error_removing_bookmark, Toast.LENGTH_SHORT).show()
                updateBookmarkButton()
            }
        } else {
            // The title template is filled with the page number that starts at 1, the same number
            // used as the bookmark key.
            val title = getString(R.string.ui_bookmark_description_template, currentPageNumber.toString())
            gateway.addBookmark(currentPageNumber, title, issueUuid) { success ->
                if (!success) Toast.makeText(context, R.string.ui_error_adding_bookmark, Toast.LENGTH_SHORT).show()
                updateBookmarkButton()
            }
        }
        updateBookmarkButton()
    }

    /**
     * The button is hidden when no gateway is set. When the issue is null, the return inside the
     * expression leaves the selected state as it was.
     */
    private fun updateBookmarkButton() {
        val button = view?.findViewById<ImageButton>(R.id.bookmarkButton) ?: return
        val gateway = Maggio.getInstance().bookmarksGateway
        button.visibility = if (gateway == null) View.GONE else View.VISIBLE
        button.isSelected = gateway?.isPageBookmarked(currentPageNumber, issue?.getID() ?: return) == true
    }

    /**
     * The page to open at, as the Editions SDK stores it before opening an edition at a page.
     */
    private fun lastPageIndex(issue: IssueViewModel): Int =
        AndroidVersionUtils.legacyPreferences(requireContext()).getInt(Maggio.KEY_LAST_PAGE_INDEX + issue.getID(), 0)
            .coerceIn(0, maxOf(issue.pageCount() - 1, 0))

    /**
     * Written under the same per-issue key that lastPageIndex reads, each time a spread is shown.
     */
    private fun storeLastPageIndex(issue: IssueViewModel, pageIndex: Int) {
        AndroidVersionUtils.legacyPreferences(requireContext()).edit().putInt(Maggio.KEY_LAST_PAGE_INDEX + issue.getID(), pageIndex).apply()
    }

    /**
     * Built per call. Missing titles and names become empty strings, and the presentation's
     * product tag takes priority over the issue's.
     */
    private fun analyticsInfo(issue: IssueViewModel) = object : fi.selbenix.maggio.reader.AnalyticsListener.AnalyticsInfo {
        override fun getIssueID(): String = issue.getID()
        override fun getIssueTitle(): String = issue.getTitle() ?: ""
        override fun getProductName(): String = issue.getProductName() ?: ""
        override fun getProductTag(): String = presentationInfo?.productTag ?: issue.getProductTag() ?: ""
    }

    companion object {
        private const val ENABLE_CROSSWORDS = "enable_crosswords"

        /**
         * Arguments survive the system recreating the fragment, so the presentation identifier and
         * the crosswords switch still reach onCreate and bindAdapter.
         */
        @JvmStatic
        fun newInstance(presentationIdentifier: String?, enableCrosswords: Boolean): PagesFragment =
            PagesFragment().apply {
                arguments = Bundle().apply {
                    putString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, presentationIdentifier)
                    putBoolean(ENABLE_CROSSWORDS, enableCrosswords)
                }
            }
    }
}
