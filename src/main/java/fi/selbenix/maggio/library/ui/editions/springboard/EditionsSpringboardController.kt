/*
 * Sets up a springboard screen's grid, margins and refresh container, then rebuilds the list's
 * adapters on every content update from its content provider. Each update pairs a products adapter
 * with an optional editorial adapter in one ConcatAdapter. Product taps open the product through
 * the library view controller if a springboard tab shows it; editorial taps open the edition
 * directly. All collection runs in the given coroutine scope.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.editions.product.SpringboardGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.SpringboardMarginDecoration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Shows the newest edition of each springboard product, and the editorial products below them.
 * A tapped product opens its tab; a tapped editorial edition opens the edition.
 */
internal class EditionsSpringboardController(
    private val context: Context,
    private val springboardConfig: SpringboardConfig,
    private val springboardTabs: List<SpringboardTab>,
    private val editionsStandalone: EditionsStandalone,
    private val binding: FragmentEditionsSpringboardBinding,
    private val coroutineScope: CoroutineScope,
) {
    init {
        val layoutManager = SpringboardGridLayoutManager(context, springboardConfig).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Looked up on the current adapter at layout time: editorial headers fill a whole
                // row, every other item takes one column.
                override fun getSpanSize(position: Int): Int =
                    if (binding.recyclerView.adapter?.getItemViewType(position) == EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal) spanCount else 1
            }
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(SpringboardMarginDecoration(layoutManager))
        // Created only for its effect on the refresh container; the instance is not kept here.
        RefreshableEditionsContainerController(binding.editionsRefreshContainer, coroutineScope)

        EditionsSpringboardContentProvider(springboardConfig.productTags, springboardConfig.editorialProductsConfig, editionsStandalone, coroutineScope)
            .contentFlow
            .onEach(::showContent)
            .launchIn(coroutineScope)
    }

    private fun showContent(content: SpringboardContent) {
        val coverProvider = editionsStandalone.editions.editionCoverProvider
        val productsAdapter = EditionsSpringboardAdapter(context, coverProvider, content.editions, springboardConfig)
        // Each tapped edition is turned into its product tag and id for showProduct.
        productsAdapter.productTappedFlow
            .onEach { edition -> showProduct(edition.productTag, edition.id) }
            .launchIn(coroutineScope)
        val editorialAdapter = content.editorialProductsContent?.let {
            EditionsEditorialProductsAdapter(context, coverProvider, it, editionsStandalone.downloadCoordinator, coroutineScope).apply {
                editionTappedFlow.onEach(editionsStandalone::openEdition).launchIn(coroutineScope)
            }
        }
        // View types are not isolated, so the ConcatAdapter reports each adapter's own view type,
        // which the span lookup compares with the header ordinal.
        binding.recyclerView.adapter = ConcatAdapter(
            ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(),
            listOfNotNull(productsAdapter, editorialAdapter),
        )
    }

    /**
     * Rebinds the grid so the column count and cell sizes follow the new configuration.
     */
    fun onConfigurationChanged() {
        with(binding.recyclerView) {
            // Setting the same adapter again makes RecyclerView discard and rebind its views; the
            // first visible position is restored afterwards.
            val scrollPosition = (layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
            val current = adapter
            adapter = current
            layoutManager?.scrollToPosition(scrollPosition)
        }
    }

    /**
     * Suspends while the library view controller is obtained.
     */
    private suspend fun showProduct(productTag: String, editionId: java.util.UUID) {
        // Only products that one of the springboard's tabs shows can be opened.
        if (springboardTabs.none { productTag in it.productTags }) return
        // A failed lookup gives null, so nothing opens; the completion is empty.
        Provider.libraryViewController.single.valueResult().getOrNull()?.showProduct(productTag, editionId) {}
    }
}
