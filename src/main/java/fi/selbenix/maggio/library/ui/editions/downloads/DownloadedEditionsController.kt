/*
 * Runs the downloaded-editions screen: setup, called from init, builds a deletion coordinator, a
 * list adapter and a content provider, then links them through flows collected in the given
 * lifecycle scope. Each edition list from the content provider goes to the coordinator and the
 * adapter and refreshes the delete toolbar and the empty state. Selection changes flow from the
 * coordinator to the adapter and the toolbar. Taps on items and toolbar buttons are routed to the
 * coordinator or to opening an edition. Loading is started only after all collectors are attached.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.DownloadedEditionsFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Presents the downloaded editions
 */
internal class DownloadedEditionsController(
    private val context: Context,
    private val binding: FragmentDownloadedEditionsBinding,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val localeContext: LocaleContext,
) {
    /**
     * Stays null until setup builds it near its end, so a deletion UI update that arrives before
     * then is skipped by the safe call in updateDeletionUI.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null

    /**
     * Constructing the controller is enough to wire the screen and start loading, so callers make
     * no further calls.
     */
    init {
        setup()
    }

    private fun setup() {
        binding.empty.text = localeContext.getString(R.string.ui_no_downloads_message)

        val coordinator = DeletionCoordinator(editionsStandalone.editionsDeleter, lifecycleScope)
        val adapter = DownloadedEditionsAdapter(
            context = context,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            scope = lifecycleScope,
            localeContext = localeContext,
        )

        val contentProvider = DownloadedEditionsFragmentContentProvider(
            editionsStandalone = editionsStandalone,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            editionsDeleter = editionsStandalone.editionsDeleter,
            scope = lifecycleScope
        )

        // The coordinator gets each list before the adapter, so select-all and the toolbar's
        // viewContainsItems check work on the same list that is shown.
        contentProvider.contentFlow.onEach { editions ->
            coordinator.allEditions = editions
            adapter.editions = editions
            // The toolbar state is recomputed here too, because a changed list can change whether
            // any selection still exists.
            updateDeletionUI(coordinator.selectedEditions.isNotEmpty())
            updateView(editions)
        }.launchIn(lifecycleScope)

        // Collected separately so the adapter shows selection changes that happen without a new
        // edition list.
        coordinator.selectedEditionsFlow.onEach { selectedSet ->
            adapter.selectedEditions = selectedSet
            updateDeletionUI(coordinator.selectedEditions.isNotEmpty())
        }.launchIn(lifecycleScope)

        val layoutManager = EditionsGridLayoutManager(context).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The adapter decides each item's span from the layout manager's current
                // spanCount, which is read on every call rather than captured once.
                override fun getSpanSize(position: Int): Int =
                    adapter.getSpanSize(position, this@apply.spanCount)
            }
            orientation = RecyclerView.VERTICAL
        }
        with(binding.recyclerView) {
            this.adapter = adapter
            this.layoutManager = layoutManager
            addItemDecoration(DownloadedEditionsFragmentMarginDecoration(layoutManager))
        }
        adapter.editionTappedFlow.onEach { edition ->
            // While editions are selected for deletion, a tap changes the selection instead of opening
            if (coordinator.selectedEditions.isEmpty()) {
                editionsStandalone.openEdition(edition)
            } else {
                coordinator.toggleEditionSelection(edition)
            }
        }.launchIn(lifecycleScope)

        // The listener maps each toolbar action one to one onto the coordinator, which owns all
        // selection and deletion state.
        with(binding.mDeleteItemsToolbar) {
            deleteToolbar = DeleteItemsToolbar(
                mDeleteItemsToolbar,
                mToolbarDeleteItemsEditInactive,
                mToolbarDeleteItemsEditActive,
                localeContext.getString(R.string.ui_delete_issues),
                object : DeleteItemsToolbar.Listener {
                    override fun onItemDeletionModeActivated() = coordinator.enableEditMode()
                    override fun onSelectButton() = coordinator.toggleSelectAllEditions()
                    override fun onDeleteButton() = coordinator.deleteSelectedEditions()
                    override fun onDone() = coordinator.disableEditMode()
                    override fun viewContainsItems() = coordinator.allEditions.isNotEmpty()
                }
            )
        }

        // Launched after every collector above is attached, so the first list the load produces is
        // not missed by them.
        lifecycleScope.launch {
            contentProvider.load()
        }
    }

    /**
     * True shows the deletion UI; false hides it, as when the selection becomes empty.
     */
    internal fun updateDeletionUI(showDeletionUI: Boolean) {
        deleteToolbar?.update(showDeletionUI)
    }

    /**
     * The empty message and the list are never visible at the same time; an empty list shows only
     * the message.
     */
    internal fun updateView(editions: List<Edition>) {
        if (editions.isEmpty()) {
            binding.empty.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.empty.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }
}
