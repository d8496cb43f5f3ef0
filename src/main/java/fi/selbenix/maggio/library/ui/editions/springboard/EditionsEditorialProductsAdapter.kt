/*
 * Supplies one editorial section of the springboard: a header at position 0, then one grid cell
 * per edition, so each edition's index is its adapter position minus one. Taps on edition cells
 * are emitted into a shared flow that is handed to each EditionViewHolder and exposed read-only as
 * editionTappedFlow. Download updates come from the coordinator's flow, which is collected for the
 * lifetime of the given scope and pushed to the RecyclerView this adapter is attached to. A fresh
 * bind reads the coordinator's current active downloads directly.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.standalone.databinding.SpringboardEditorialProductsHeaderBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsEditorialProductsAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editorialProductsContent: EditorialProductsContent,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    EditionTapSource {
    private var recyclerView: RecyclerView? = null
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Has no replay or buffer, so emit suspends until every current collector takes the tap, and
     * taps made while nothing collects are dropped.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    inner class HeaderViewHolder(
        private val binding: SpringboardEditorialProductsHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, titleColor: ColorGroup) {
            binding.title.text = title
            binding.title.setTextColor(titleColor.colorForCurrentTheme(binding.root.context))
        }
    }

    init {
        // Updates that arrive while the adapter is not attached to a RecyclerView are skipped;
        // cells bound later pick up the current state in onBindViewHolder.
        downloadCoordinator.activeDownloadsFlow
            .onEach { activeDownloads ->
                val currentRecyclerView = recyclerView ?: return@onEach
                activeDownloads.values.forEach { downloadInformation ->
                    currentRecyclerView.updateDownloadInformation(downloadInformation)
                }
            }
            .launchIn(scope)
    }

    override fun getItemCount(): Int {
        // An empty editions list still gives one item, the header.
        return editorialProductsContent.editions.size + 1 // + 1 for the section header
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal
        else EditionsSpringboardFragmentViewType.EDITION.ordinal
    }

    /**
     * Holds the RecyclerView that the download collector in init pushes updates into; it is
     * cleared again in onDetachedFromRecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(editorialProductsContent.title, editorialProductsContent.titleColor)
            is EditionViewHolder -> {
                val edition = editorialProductsContent.editions[position - 1] // -1 for section header
                // Reads the coordinator's current download entry for this edition, so a cell bound
                // after an update was emitted, or after one was skipped while detached, still
                // starts from the latest state.
                val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
                holder.bind(edition, downloadInformation)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (EditionsSpringboardFragmentViewType.values()[viewType]) {
            // getItemViewType here only returns EDITORIAL_HEADER and EDITION, so a PRODUCT cell
            // can only come from another adapter.
            EditionsSpringboardFragmentViewType.PRODUCT -> throw IllegalStateException("Latest edition should not be in a section")
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> {
                return HeaderViewHolder(SpringboardEditorialProductsHeaderBinding.inflate(layoutInflater, parent, false))
            }
            EditionsSpringboardFragmentViewType.EDITION -> {
                return EditionViewHolder(MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false), coverProvider, mutableEditionTappedFlow)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) holder.recycle()
        super.onViewRecycled(holder)
    }
}
