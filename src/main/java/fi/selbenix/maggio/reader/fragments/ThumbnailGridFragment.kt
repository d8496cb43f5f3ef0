/*
 * Builds a GridView of every page of the issue named in the arguments, and each cell gets a
 * thumbnail rendered through the shared render queue into the thumbnail cache. The current page,
 * the selection colour and the presentation identifier come from the arguments, while the tap
 * listener and the bookmarks gateway come through setters and are read when cells are drawn or
 * tapped. Building the view tells the rule engine the grid mode and the current page.
 */
package fi.selbenix.maggio.reader.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.Helpers
import fi.selbenix.common.Orientation
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import fi.selbenix.maggio.reader.model.view.PageViewModel
import fi.selbenix.maggio.reader.rendering.RuleEngine

/**
 * All pages of the issue as thumbnails; the current page is framed in the spread selection
 * colour and bookmarked pages say so. A tap hands the page to the listener.
 */
class ThumbnailGridFragment : Fragment() {

    interface Listener {
        fun thumbnailGridFragmentOnTap(fragment: ThumbnailGridFragment, pageViewModel: PageViewModel)
    }

    /**
     * These are plain fields rather than arguments, so after the system recreates the fragment
     * they are null until they are set again.
     */
    private var listener: Listener? = null
    private var bookmarksGateway: BookmarksGateway? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setBookmarksGateway(gateway: BookmarksGateway?) {
        bookmarksGateway = gateway
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false)
        val arguments = requireArguments()
        val issue = arguments.getString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)
            ?.let { Maggio.getInstance().getPresentationInfo(it) }?.issue ?: return view
        val currentPageIndex = arguments.getInt(CURRENT_PAGE_INDEX, 0)
        val selectionColor = arguments.getInt(Maggio.KEY_SPREAD_SELECTION_COLOR,
            ContextCompat.getColor(requireContext(), R.color.maggio_default_spread_selection_color))
        // INVALID falls back to portrait, so thumbnail files are still looked up for some
        // orientation.
        val orientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireContext()), resources.configuration, issue)
            .takeIf { it != Orientation.INVALID } ?: Orientation.PORTRAIT

        view.findViewById<TextView>(R.id.thumbnail_grid_toolbar_title).text = issue.getTitle()
        // Does nothing unless the activity implements PagesFragment.GridButtonListener.
        view.findViewById<View>(R.id.thumbnail_grid_toc_button).setOnClickListener {
            (activity as? PagesFragment.GridButtonListener)?.onToggleToc(it)
        }
        val grid = view.findViewById<GridView>(R.id.thumbnail_grid_view)
        grid.adapter = ThumbnailAdapter(issue, orientation, currentPageIndex, selectionColor)
        // Grid positions equal page indices, because getCount is the issue's page count.
        grid.setOnItemClickListener { _, _, position, _ ->
            issue.getPage(position)?.let { listener?.thumbnailGridFragmentOnTap(this, it) }
        }
        // Scrolls the grid so the current page is in view.
        grid.setSelection(currentPageIndex)

        val ruleEngine = Maggio.getInstance().ruleEngine
        ruleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID)
        ruleEngine.setVisiblePages(intArrayOf(currentPageIndex))
        return view
    }

    private inner class ThumbnailAdapter(
        private val issue: IssueViewModel,
        private val orientation: Orientation,
        private val currentPageIndex: Int,
        private val selectionColor: Int,
    ) : BaseAdapter() {

        override fun getCount(): Int = issue.pageCount()

        override fun getItem(position: Int): PageViewModel? = issue.getPage(position)

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * convertView is never reused, so each call builds a new cell and queues a new render
         * request.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val context = parent.context
            val frameWidth = Helpers.convertDpToPixels(context, 3f).toInt()
            val cell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val frame = FrameLayout(context).apply {
                setPadding(frameWidth, frameWidth, frameWidth, frameWidth)
                // Only the current page's frame padding shows the selection colour; the others
                // stay transparent.
                setBackgroundColor(if (position == currentPageIndex) selectionColor else Color.TRANSPARENT)
            }
            val size = Helpers.convertDpToPixels(context, 120f).toInt()
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            // The slot is 120 dp wide and 4:3 tall; for example, if 120 dp converts to 360 px, the
            // slot is 480 px high.
            frame.addView(image, FrameLayout.LayoutParams(size, (size * 4) / 3))
            cell.addView(frame)
            // The lookup uses the page number that starts at 1, the same key PagesFragment uses
            // for bookmarks.
            val bookmarked = bookmarksGateway?.isPageBookmarked(position + 1, issue.getID()) == true
            cell.addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                text = if (bookmarked) "${position + 1} \u2605" else "${position + 1}"
            })

            val page = issue.getPage(position)
            val file = page?.thumbnailFile(orientation)
            if (page != null && file != null) {
                val maggio = Maggio.getInstance()
                // The thumbnail is requested at the slot's size, and the callback sets the bitmap
                // on this cell's own ImageView.
                maggio.imageRenderQueue.renderImage(issue.getID(), issue.issue, page.page, orientation, file, size, (size * 4) / 3,
                    true, maggio.getImageCache(PagesPagerAdapter.THUMBNAIL_CACHE_ID)) { bitmap -> image.setImageBitmap(bitmap) }
            }
            return cell
        }
    }

    companion object {
        /**
         * Argument key for the page index that is framed and scrolled to; it defaults to 0 when
         * absent.
         */
        const val CURRENT_PAGE_INDEX = "currentPageIndex"
    }
}
