/*
 * Feeds a grid RecyclerView with one full-width header row followed by one cell per edition, and
 * reports cover taps through a shared flow. Replacing the edition list rebinds everything, while
 * changing the selection only repaints the overlays of cells currently on screen. A collector
 * started at construction pushes the coordinator's active-download progress into whichever
 * RecyclerView is attached, so progress reaches the screen only while the adapter is attached.
 * Each edition holder posts its cover and title work to run later and guards it against rebinding,
 * and recycling cancels any pending cover load.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragmentViewType.EDITION
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragmentViewType.HEADER
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class DownloadedEditionsAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {

    /**
     * Created with no replay and no buffer, so a tap emitted while nothing collects the flow is
     * dropped.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()

    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Set only between attach and detach; while null, download progress and selection changes are
     * skipped.
     */
    private var recyclerView: RecyclerView? = null

    @SuppressLint("NotifyDataSetChanged")
    var editions: List<Edition> = listOf()
        set(value) {
            field = value
            // Whole-list refresh with no diffing, so every visible cell rebinds and posts new
            // cover work.
            notifyDataSetChanged()
        }

    var selectedEditions: Set<Edition> = setOf()
        set(value) {
            field = value
            // Only on-screen holders are touched here; off-screen ones read the selection in
            // onBindViewHolder when they next bind.
            updateVisibleCells()
        }

    init {
        // Launched in the given scope for the adapter's whole lifetime, not tied to attach; each
        // emission's values are handed to the RecyclerView's updateDownloadInformation extension.
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            val recyclerView = this.recyclerView ?: return@onEach
            activeDownloads.values.forEach { information ->
                recyclerView.updateDownloadInformation(information)
            }
        }.launchIn(scope)
    }

    private fun updateVisibleCells() {
        val recyclerView = this.recyclerView ?: return
        // With any other layout manager the method returns without touching any cell.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        for (i in firstVisible..lastVisible) {
            // Position 0 is the header, whose holder fails this cast and is skipped.
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(i) as? EditionViewHolder ?: continue
            viewHolder.updateSelectedOverlay(selectedEditions.contains(viewHolder.edition))
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty list still yields a count of 1.
        return editions.size + 1
    }

    /** The header takes the whole row. */
    fun getSpanSize(position: Int, spanCount: Int): Int =
        if (getItemViewType(position) == HEADER.ordinal) spanCount else 1

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the header; any other position maps to editions[position - 1].
        return if (position == 0) {
            HEADER.ordinal
        } else {
            EDITION.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EditionViewHolder) {
            // For example, adapter position 3 shows editions[2].
            val edition = editions[position - 1] // Offset one position to account for header
            // Progress comes from the coordinator's current map keyed by edition id; when there is
            // no entry, the progress view is left as it is.
            holder.bind(edition, downloadCoordinator.activeDownloads[edition.id], selectedEditions.contains(edition))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Relies on the view type being the enum ordinal returned by getItemViewType.
        return when (DownloadedEditionsFragmentViewType.values()[viewType]) {
            HEADER -> HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
            EDITION -> EditionViewHolder(MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false))
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the reference keeps the downloads collector and updateVisibleCells from
        // touching a detached view.
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    inner class EditionViewHolder(
        private val binding: MRecyclerGridItemIssueBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Compared by reference in the posted block and reset to null on recycle, so stale posted
         * work can detect that it no longer applies.
         */
        var edition: Edition? = null
        private var loadCoverCancelable: Cancelable? = null

        private fun updateDownloadInformation(information: EditionDownloadInformation) {
            updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, information)
        }

        fun bind(edition: Edition, information: EditionDownloadInformation?, selected: Boolean) {
            this.edition = edition
            // Cover, title and progress are applied after the next layout pass rather than during
            // binding; the posted work is skipped if the holder was recycled or rebound before it
            // executes.
            binding.root.post {
                // If the holder was bound to A and then to B before this runs, A's block sees B
                // here and returns; after a recycle, it sees null and returns.
                if (this.edition !== edition) return@post
                // Cancelling first means a holder keeps at most one cover load outstanding.
                loadCoverCancelable?.cancel()
                loadCoverCancelable = configureCover(edition, binding, coverProvider)
                binding.mName.text = edition.title
                binding.root.requestLayout()
                information?.let { updateDownloadInformation(it) }
            }
            binding.mImage.setOnClickListener {
                // Emits on Scopes.main rather than the adapter's scope; the captured edition is
                // the one from this bind call.
                Scopes.main.launch {
                    mutableEditionTappedFlow.emit(edition)
                }
            }
            // The overlay is applied at once, unlike the posted cover and title work.
            updateSelectedOverlay(selected)
        }

        fun recycle() {
            edition = null
            // Cancels a cover load that may still be running for the previous edition.
            loadCoverCancelable?.cancel()
            // Clears the previous cover so a reused cell does not briefly show it.
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.isVisible = selected
        }
    }

    inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            // Set once at creation; the header is never rebound, because onBindViewHolder ignores
            // non-edition holders.
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_downloads)
            binding.mSectionIndicator.isGone = true
        }
    }
}
