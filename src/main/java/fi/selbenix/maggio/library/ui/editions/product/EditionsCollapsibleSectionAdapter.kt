/*
 * Shows one collapsible section of editions in a RecyclerView: position 0 is always the header,
 * and the editions follow it only while the section is expanded. Tapping the header calls toggle,
 * which flips isCollapsed and reports the inserted or removed rows. A section with no editions
 * instead reports the expansion through sectionExpandedFlow. Edition holders share
 * mutableEditionTappedFlow, so their taps come out through editionTappedFlow. Active downloads
 * from the coordinator are pushed into the visible rows only while the adapter is attached and
 * expanded.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * isCollapsed defaults to true, so only the header row exists until the section is expanded.
 */
class EditionsCollapsibleSectionAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    var sectionModel: EditionsSection,
    private var isCollapsed: Boolean = true,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    /**
     * Set only between onAttachedToRecyclerView and onDetachedFromRecyclerView; download updates
     * are skipped while it is null.
     */
    private var recyclerView: RecyclerView? = null

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * This is also handed to every EditionViewHolder; with no replay, a tap emitted while nothing
     * collects is lost.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()
    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsSection>()
    val sectionExpandedFlow: SharedFlow<EditionsSection> = mutableSectionExpandedFlow.asSharedFlow()

    init {
        // The collector runs in scope for as long as that scope lives, whether or not the adapter
        // is attached, and applies every entry of each emitted map.
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            val recyclerView = recyclerView ?: return@onEach
            // A collapsed section has no edition rows whose download state could change.
            if (isCollapsed) return@onEach
            activeDownloads.values.forEach { downloadInformation ->
                recyclerView.updateDownloadInformation(downloadInformation)
            }
        }.launchIn(scope)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionsProductFragmentViewType.HEADER.ordinal
        } else {
            EditionsProductFragmentViewType.EDITION.ordinal
        }
    }

    /**
     * For example, 4 editions give 5 rows when expanded and 1 row when collapsed.
     */
    override fun getItemCount(): Int {
        return if (isCollapsed) {
            1
        } else {
            1 + sectionModel.editions.size
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Only edition holders get recycle(); header holders go straight to the base class.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is EditionViewHolder -> {
                holder.recycle()
            }
        }
        super.onViewRecycled(holder)
    }

    /**
     * Expands the section, animating the inserted editions if [animated] is true and otherwise
     * reloading all items.
     */
    fun updateVisibleItems(animated: Boolean) {
        // This only ever expands. With 3 editions, the animated path reports inserts at positions
        // 1 to 3, after the header.
        isCollapsed = false
        if (animated) {
            notifyItemRangeInserted(1, sectionModel.editions.size)
        } else {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the enum ordinal from getItemViewType, so indexing values() turns it back
        // into the enum; getItemViewType never yields LATEST_EDITION.
        return when (EditionsProductFragmentViewType.values()[viewType]) {
            EditionsProductFragmentViewType.LATEST_EDITION -> error("Latest edition should not be in a section")
            EditionsProductFragmentViewType.HEADER -> HeaderViewHolder(
                MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
            )
            EditionsProductFragmentViewType.EDITION -> EditionViewHolder(
                binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false),
                coverProvider = coverProvider,
                mutableEditionTappedFlow = mutableEditionTappedFlow,
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(sectionModel.title, isCollapsed)
                // The listener is reset on every bind; toggle's notifyItemChanged(0) rebinds this
                // holder so the indicator follows the new state.
                holder.itemView.setOnClickListener {
                    toggle()
                }
            }
            is EditionViewHolder -> {
                // Subtracting 1 skips the header, so position 1 maps to the first edition. The
                // download lookup is null for editions with no active download.
                val edition = sectionModel.editions[position - 1]
                val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
                holder.bind(edition, downloadInformation)
            }
        }
    }

    // Expanding a section without editions only reports it through sectionExpandedFlow.
    private fun toggle() {
        isCollapsed = !isCollapsed
        // An empty section changes no rows, so it only emits on expansion; collapsing it emits
        // nothing and just redraws the header.
        if (sectionModel.editions.isEmpty()) {
            if (!isCollapsed) {
                Scopes.main.launchWithOuterScope {
                    mutableSectionExpandedFlow.emit(sectionModel)
                }
            }
        } else {
            if (isCollapsed) {
                // Ranges start at 1 so the header row is never removed or inserted.
                notifyItemRangeRemoved(1, sectionModel.editions.size)
            } else {
                notifyItemRangeInserted(1, sectionModel.editions.size)
            }
        }
        // Rebinding the header updates its indicator rotation and keeps its click listener
        // current.
        notifyItemChanged(0)
    }

    inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, collapsed: Boolean) {
            binding.mSectionTitle.text = title
            // 0 degrees while collapsed, 90 while expanded.
            binding.mSectionIndicator.rotation = if (collapsed) 0f else 90f
        }
    }
}
