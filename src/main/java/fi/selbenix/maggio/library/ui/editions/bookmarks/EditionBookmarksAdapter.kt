/*
 * Shows a grid of bookmarks below a single header row, and reports taps on a bookmark's cover
 * through bookmarkTappedFlow. Adapter position 0 is always the header, and bookmark i sits at
 * position i + 1; getItemCount, onBindViewHolder and the removal notifications in the bookmarks
 * setter all keep that offset. Selection lives in selectedBookmarks: bind applies it to newly
 * bound cells, while setting it repaints only the cells on screen. That repaint needs the
 * RecyclerView held between onAttachedToRecyclerView and onDetachedFromRecyclerView. Callers pass
 * spanSizeLookup to the grid so the header fills a whole row.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

public class EditionBookmarksAdapter(
    private val context: Context,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<ViewHolder>(), BookmarkTapSource {
    /**
     * Held only while attached; updateVisibleCells does nothing while it is null.
     */
    private var recyclerView: RecyclerView? = null
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * With no replay or extra buffer, emit suspends until the current collectors take the value,
     * and a tap with no collector is dropped.
     */
    private val mutableBookmarkTappedFlow = MutableSharedFlow<Bookmark>()
    override val bookmarkTappedFlow: SharedFlow<Bookmark> = mutableBookmarkTappedFlow.asSharedFlow()

    public var bookmarks: List<Bookmark> = emptyList()
        set(value) {
            val previousBookmarks = field
            field = value

            // Equal lists need no notification, and the field has already been updated above.
            if (previousBookmarks == value) {
                return
            }

            // A pure shrink animates only the removed rows. Example: previous [A, B, C, D], new
            // [B, D]; A and C are removed at indices 0 and 2, reversed to 2 and 0, and notified as
            // positions 3 then 1. Going from high to low keeps the lower positions valid while
            // each removal shifts the ones after it. If the new list is empty, the set becomes
            // null, nothing counts as kept, and every row is removed.
            if (previousBookmarks.size > value.size && previousBookmarks.containsAll(value)) {
                value.toSet()
                    .takeIf { it.isNotEmpty() }
                    .let { value ->
                        previousBookmarks.filterNot { bookmark ->
                            value?.contains(bookmark) ?: false
                        }
                    }
                    .map(previousBookmarks::indexOf)
                    .reversed()
                    .forEach { index -> notifyItemRemoved(index + 1) }
            } else {
                // Additions, reorders and any other change rebind the whole list, header included.
                notifyDataSetChanged()
            }
        }

    public var selectedBookmarks: Set<Bookmark> = emptySet()
        set(value) {
            field = value
            // Only on-screen cells are repainted here; off-screen cells pick up the new state in
            // onBindViewHolder.
            updateVisibleCells()
        }

    private fun updateVisibleCells() {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // The header, and any position without a bound BookmarkViewHolder, fails the cast and is
        // skipped.
        for (index in firstVisibleItemPosition..lastVisibleItemPosition) {
            val viewHolder =
                recyclerView.findViewHolderForAdapterPosition(index) as? BookmarkViewHolder
                    ?: continue
            val selected = selectedBookmarks.contains(viewHolder.bookmark)
            viewHolder.updateSelectedOverlay(selected)
        }
    }

    /** The header takes the whole row of the grid. */
    fun spanSizeLookup(layoutManager: GridLayoutManager): GridLayoutManager.SpanSizeLookup =
        object : GridLayoutManager.SpanSizeLookup() {
            // Example: with spanCount 3, position 0 spans all 3 columns and each bookmark spans 1.
            override fun getSpanSize(position: Int): Int = if (position == 0) layoutManager.spanCount else 1
        }

    override fun getItemCount(): Int = bookmarks.size + 1

    /**
     * View types are enum ordinals, which onCreateViewHolder maps back to entries.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) {
        EditionBookmarksFragmentViewType.HEADER.ordinal
    } else {
        EditionBookmarksFragmentViewType.BOOKMARK.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The header has nothing to bind, and bookmark indices are shifted down by one to skip it.
        val bookmarkHolder = holder as? BookmarkViewHolder ?: return
        val bookmark = bookmarks[position - 1]
        bookmarkHolder.bind(bookmark, selectedBookmarks.contains(bookmark))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (EditionBookmarksFragmentViewType.entries[viewType]) {
            EditionBookmarksFragmentViewType.HEADER -> {
                val binding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }

            EditionBookmarksFragmentViewType.BOOKMARK -> {
                val binding = BookmarkCellBinding.inflate(layoutInflater, parent, false)
                BookmarkViewHolder(binding)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: ViewHolder) {
        (holder as? BookmarkViewHolder)?.recycle()
        super.onViewRecycled(holder)
    }

    inner class BookmarkViewHolder(
        private val binding: BookmarkCellBinding,
    ) : ViewHolder(binding.root) {
        var bookmark: Bookmark? = null
        private var loadImageJob: Job? = null

        private fun configureCover(bookmark: Bookmark) {
            bookmark.thumbnailUrl
                ?.toString()
                ?.let { url ->
                    binding.mImage.let { imageView ->
                        val imageSize = IntSize(
                            width = binding.root.width,
                            height = Helpers.convertDpToPixels(context, 144f).toInt(),
                        )
                        // The cover is requested at the cell's width and a fixed 144 dp height,
                        // cropped to fit.
                        val thumbnailUrl = ScaledImageUrlProvider.scaledImageUrl(
                            thumbnailUrl = url,
                            thumbnailSizePixels = imageSize,
                            zoomLevel = 1,
                            mode = ScaledImageUrlProvider.ScaledImageMode.CROP,
                        )

                        loadImageWithPlaceholders(
                            resources = imageView.resources,
                            url = thumbnailUrl,
                            size = imageSize,
                            imageView = imageView,
                        )
                    }
                }
        }

        fun bind(bookmark: Bookmark, selected: Boolean) {
            this.bookmark = bookmark

            // Posting waits until the cell is laid out, so the binding.root.width used for the
            // image size is measured rather than zero.
            binding.root.post {
                configureCover(bookmark)
                binding.mName.text = bookmark.description
                binding.root.requestLayout()
            }

            binding.mImage.setOnClickListener {
                // emit is a suspending call, so it runs in a coroutine on the main scope rather
                // than directly in the click callback.
                Scopes.main.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }

            updateSelectedOverlay(selected = selected)
        }

        /**
         * Clears the bookmark and the image so a reused cell shows no stale cover.
         */
        fun recycle() {
            bookmark = null
            loadImageJob?.cancel()
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.visibility =
                if (selected) View.VISIBLE else View.GONE
        }
    }

    inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : ViewHolder(binding.root) {
        /**
         * The title and the hidden indicator are set once at creation, since onBindViewHolder
         * skips the header.
         */
        init {
            binding.mSectionTitle.text =
                localeContext.getString(R.string.ui_tab_title_bookmarks)
            binding.mSectionIndicator.visibility = View.GONE
        }
    }
}
