/*
 * Builds the spread list once for a fixed orientation, so a new orientation needs a new adapter.
 * instantiateItem creates a SpreadView per spread, queues a render for each page that has an image
 * file, adds puzzle managers laid out from the view's size, and installs a tap detector that maps
 * a tap into page coordinates to find a link. pageRect is the one placement rule shared by puzzle
 * layout and link hit testing, so both follow the same page geometry. destroyItem cancels the
 * renders and invalidates the puzzles of the spread that leaves.
 */
package fi.selbenix.maggio.reader.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.view.Display
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager
import fi.selbenix.maggio.reader.model.ContentData
import fi.selbenix.maggio.reader.model.ContentDataLink
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.model.Spread
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import fi.selbenix.maggio.reader.rendering.Operation
import fi.selbenix.maggio.reader.util.zoomFactor
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File

/**
 * The spreads of an issue for one orientation, each shown as a SpreadView whose page images are
 * rendered through the ImageRenderQueue, with the page's puzzles over it when crosswords are on
 * and its links (from the page's content data) open on a tap.
 */
class PagesPagerAdapter(
    private val context: Context,
    private val issue: IssueViewModel,
    private val orientation: Orientation,
    private val enableCrosswords: Boolean,
    private val onUserDidStartFillingCrossword: (Int) -> Unit,
    private val onLinkTapped: (Int, String) -> Unit,
) : PagerAdapter() {

    val spreads: List<Spread> = issue.spreadsFor(orientation)

    /**
     * The key object handed to the pager: the view, plus the renders and puzzle managers that
     * destroyItem must end.
     */
    private class Item(val view: SpreadView, val operations: List<Operation>, val puzzles: List<PageViewPuzzlesManager>)

    private class PagePuzzles(val indexInSpread: Int, val pageSize: Size, val manager: PageViewPuzzlesManager)

    override fun getCount(): Int = spreads.size

    override fun isViewFromObject(view: View, item: Any): Boolean = (item as Item).view === view

    /**
     * A page in no spread falls back to the first spread. Example: with spreads [0], [1,2], [3,4],
     * page 4 gives 2, and page 99 gives -1, which becomes 0.
     */
    fun spreadIndexOfPage(pageIndex: Int): Int = spreads.indexOfFirst { spread -> spread.pages.any { it.indexInIssue == pageIndex } }.coerceAtLeast(0)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val spread = spreads[position]
        val view = SpreadView(context, spread.pages.size)
        if (issue.issue.supportsZooming()) {
            view.maximumZoom = maxOf(issue.issue.maximumZoomFactor, zoomFactor(context, issue))
        }
        val maggio = Maggio.getInstance()
        // Before the container is laid out its size is 0, so the screen's pixel size is used
        // instead.
        val width = container.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val height = container.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        // Each page is asked for an equal share of the width; for example, 1080 px across two
        // pages asks for 540 px each. Pages with no image file for this orientation get no render,
        // and each callback places its bitmap by the page's index in the spread.
        val operations = spread.pages.mapIndexedNotNull { i, page ->
            val pageViewModel = issue.getPage(page)
            val file = pageViewModel.imageFile(orientation) ?: return@mapIndexedNotNull null
            maggio.imageRenderQueue.renderImage(issue.getID(), issue.issue, page, orientation, file,
                width / spread.pages.size, height, false, maggio.getImageCache(PAGE_CACHE_ID)) { bitmap ->
                view.setPageBitmap(i, bitmap)
            }
        }
        // Puzzles are laid out again on every layout change of the view, because their rectangles
        // depend on its size.
        val puzzles = if (enableCrosswords) spread.pages.mapIndexedNotNull { i, page -> puzzlesFor(view, i, page.indexInIssue) } else emptyList()
        if (puzzles.isNotEmpty()) {
            view.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ -> layoutPuzzles(puzzles, spread.pages.size, right - left, bottom - top) }
        }
        val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true for the down event makes the touch listener claim the gesture, so the
            // up event that completes a tap reaches the detector.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val (pageIndex, link) = linkAt(view, spread, e.x, e.y) ?: return false
                onLinkTapped(pageIndex, link.url)
                return true
            }
        })
        view.setOnTouchListener { _, event -> tapDetector.onTouchEvent(event) }
        container.addView(view)
        return Item(view, operations, puzzles.map { it.manager })
    }

    /**
     * Where a page's image lies in its spread: fitted into its share of the spread and drawn
     * towards the spread's middle.
     */
    private fun pageRect(indexInSpread: Int, pageCount: Int, pageSize: Size, width: Int, height: Int): Rect {
        // Worked example for a 1000 by 800 spread of two 400 by 800 pages: slotWidth is 500 and
        // the scale is min(1.25, 1.0) = 1.0. Page 0 then sits at left 100, against the middle, and
        // page 1 at left 500. A single page gets slotWidth 1000 and is centred at left 300.
        val slotWidth = width / pageCount
        val scale = minOf(slotWidth.toFloat() / pageSize.width, height.toFloat() / pageSize.height)
        val pageWidth = (pageSize.width * scale).toInt()
        val pageHeight = (pageSize.height * scale).toInt()
        val left = indexInSpread * slotWidth + when {
            pageCount == 1 -> (slotWidth - pageWidth) / 2
            indexInSpread == 0 -> slotWidth - pageWidth
            else -> 0
        }
        val top = (height - pageHeight) / 2
        return Rect(left, top, left + pageWidth, top + pageHeight)
    }

    /**
     * Each puzzle manager gets its page's rectangle in view pixels, then is told its puzzles have
     * appeared.
     */
    private fun layoutPuzzles(puzzles: List<PagePuzzles>, pageCount: Int, width: Int, height: Int) {
        for (puzzle in puzzles) {
            val rect = pageRect(puzzle.indexInSpread, pageCount, puzzle.pageSize, width, height)
            puzzle.manager.updateLayout(puzzle.pageSize, rect.top, rect.left, rect.width(), rect.height())
            puzzle.manager.puzzlesDidAppear()
        }
    }

    /**
     * A tap on a link area of a page (in page coordinates) hands the link on.
     */
    private fun linkAt(view: SpreadView, spread: Spread, x: Float, y: Float): Pair<Int, ContentDataLink>? {
        // Only the first page whose rectangle holds the tap is searched. If that page has no
        // matching link, the return below ends the search with null.
        spread.pages.forEachIndexed { i, page ->
            val pageViewModel = issue.getPage(page)
            val pageSize = pageViewModel.pageSize(orientation) ?: return@forEachIndexed
            val rect = pageRect(i, spread.pages.size, pageSize, view.width, view.height)
            if (!rect.contains(x.toInt(), y.toInt())) return@forEachIndexed
            // Scales view offsets into page units. Example: x 300 in a rectangle that starts at
            // 100 and is 400 wide, on a 1200-wide page, gives 200 * 1200 / 400 = 600.
            val pageX = (x - rect.left) * pageSize.width / rect.width()
            val pageY = (y - rect.top) * pageSize.height / rect.height()
            // Bounds are read as left, top, right and bottom in page units, so a link with fewer
            // than four values never matches. The content data is parsed again on every tap.
            val link = contentData(page.indexInIssue)?.links?.firstOrNull { link ->
                link.bounds.size >= 4 && pageX >= link.bounds[0] && pageY >= link.bounds[1] && pageX <= link.bounds[2] && pageY <= link.bounds[3]
            }
            return link?.let { page.indexInIssue to it }
        }
        return null
    }

    private fun contentData(pageIndex: Int): ContentData? {
        // A missing file or unreadable JSON gives null, and such a page then has no links or
        // puzzles.
        val file = issue.getPage(pageIndex)?.contentDataFile(orientation)?.takeIf { it.exists() } ?: return null
        return try {
            Gson().fromJson(file.readText(), ContentData::class.java)
        } catch (e: Exception) {
            Log.warn("Cannot read content data '$file'", e)
            null
        }
    }

    private fun puzzlesFor(view: SpreadView, indexInSpread: Int, pageIndex: Int): PagePuzzles? {
        val pageViewModel = issue.getPage(pageIndex) ?: return null
        val pageSize = pageViewModel.pageSize(orientation) ?: return null
        val crosswords = contentData(pageIndex)?.crosswords ?: return null
        // Puzzle state goes in a "puzzles" directory beside the issue's content directory, created
        // if absent. The page's guid, or its index when the guid is null, is passed as the page's
        // key.
        val storage = File(issue.contentDirectory.parentFile, "puzzles").apply { mkdirs() }
        return PagePuzzles(indexInSpread, pageSize, PageViewPuzzlesManager(view, pageViewModel.guid ?: pageIndex.toString(), crosswords,
            context.resources.displayMetrics.density, storage.path) { onUserDidStartFillingCrossword(pageIndex) })
    }

    /**
     * Cancelling the queued renders keeps their callbacks from setting bitmaps on a view that has
     * left the pager.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        item as Item
        item.operations.forEach { it.cancel() }
        item.puzzles.forEach { it.invalidate() }
        container.removeView(item.view)
    }

    companion object {
        /**
         * Ids for Maggio.getImageCache: 2 for page images here, and 1 for the grid thumbnails that
         * ThumbnailGridFragment renders.
         */
        const val PAGE_CACHE_ID = 2
        const val THUMBNAIL_CACHE_ID = 1

        /**
         * The orientation the issue is shown in on this screen, or INVALID when the issue has
         * no pages for it. Portrait pages with a spread layout are shown side by side in
         * landscape.
         */
        @JvmStatic
        fun orientationForIssue(display: Display?, configuration: Configuration, issue: IssueViewModel): Orientation =
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Example: a portrait-only issue with a spread layout on a landscape screen gives
                // LANDSCAPE, and without the spread layout it gives INVALID. The display parameter
                // is not read.
                if (issue.supportsLandscape() || (issue.supportsPortrait() && issue.usesSpreadLayout())) Orientation.LANDSCAPE else Orientation.INVALID
            } else {
                if (issue.supportsPortrait()) Orientation.PORTRAIT else Orientation.INVALID
            }
    }
}
