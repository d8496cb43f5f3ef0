/*
 * Drives an editions product screen by turning a content provider's model updates into
 * RecyclerView content. Each update either builds a new ConcatAdapter, with a latest-edition
 * adapter first and then one collapsible adapter per section, or pushes the new model into the
 * existing adapters. The init block sets up the view before the data source, so the grid layout
 * manager and an empty ConcatAdapter are attached before any content is collected. Taps from all
 * adapters open editions, and expanded sections are reported back to the content provider. The
 * cached model and adapter let scrollToId turn an edition id into a flat list position, loading
 * the edition's section first when the model lacks it.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View

import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext

import java.util.UUID

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * All flows this controller collects are launched in lifecycleScope, so their collection ends with
 * that scope.
 */
class EditionsProductController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val localeContext: LocaleContext,
    internal val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?
) {
    /**
     * The latest-edition adapter gets a lambda that calls this provider on every invocation, so
     * the button title follows the current download state rather than a value fixed when the
     * adapter was built.
     */
    private val downloadReadButtonTitleProvider = DownloadReadButtonTitleProvider(
        localeContext,
        editionsStandalone.editions.downloadedEditionsProvider
    )
    private lateinit var refreshController: RefreshableEditionsContainerController

    /**
     * Assigned in setupDataSource during init; section expansion handling and scrollToId both
     * tolerate null here.
     */
    internal var contentProvider: EditionsProductFragmentContentProvider? = null
    /**
     * Last model received from contentFlow, or null when an update carried none; scrollToId
     * searches it for edition ids.
     */
    internal var model: EditionsProductModel? = null
    /**
     * Starts as the empty ConcatAdapter from setupRecyclerView and is replaced on each
     * createAdapters call; the span lookup and the orientation listener read this field rather
     * than the RecyclerView's adapter.
     */
    internal var adapter: ConcatAdapter? = null

    private val recyclerView
        get() = binding.mRecyclerView

    init {
        // createAdapters shows this text whenever a model yields no adapters.
        binding.mEmpty.text = localeContext.getString(R.string.ui_issues_empty_text)

        setupView()
        setupDataSource()
    }

    /**
     * The order built here is what updateAdapters and scrollToId rely on: index 0 is the latest
     * edition, and index i holds model.sections[i - 1].
     */
    private fun createAdapters(
        model: EditionsProductModel?,
        editionsStandalone: EditionsStandalone,
        uiConfiguration: UiConfiguration,
        libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    ) {
        // A null model gives no adapters, so the empty text is shown instead of the list.
        val listOfAdapters = if (model == null) {
            emptyList()
        } else {
            // A section starts collapsed only when it has no editions; for example, sections with
            // 0 and 5 editions start collapsed and expanded respectively.
            listOf(
                LatestEditionAdapter(
                    context = context,
                    edition = model.latestEdition,
                    coverProvider = editionsStandalone.editions.editionCoverProvider,
                    downloadCoordinator = editionsStandalone.downloadCoordinator,
                    editionsDeleter = editionsStandalone.editionsDeleter,
                    scope = lifecycleScope,
                    uiConfiguration = uiConfiguration,
                    libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
                    buttonTitleProvider = { downloadReadButtonTitleProvider.buttonTitleForProduct(model.latestEdition) }
                )
            ) + model.sections.mapIndexed { index, editionsSection ->
                EditionsCollapsibleSectionAdapter(
                    context = context,
                    coverProvider = editionsStandalone.editions.editionCoverProvider,
                    downloadCoordinator = editionsStandalone.downloadCoordinator,
                    scope = lifecycleScope,
                    sectionModel = editionsSection,
                    isCollapsed = model.sections[index].editions.isEmpty()
                )
            }
        }

        // Loading ends on the first result, even an empty one.
        binding.mLoading.isVisible = false
        if (listOfAdapters.isEmpty()) {
            recyclerView.isVisible = false
            binding.mEmpty.isVisible = true
        } else {
            recyclerView.isVisible = true
            binding.mEmpty.isVisible = false
        }

        // Each adapter is cast to EditionTapSource, and their tap flows are merged so that a tap
        // in any of them opens that edition.
        listOfAdapters
            .map { (it as EditionTapSource).editionTappedFlow }
            .merge()
            .onEach { edition ->
                editionsStandalone.openEdition(edition)
            }
            .launchIn(lifecycleScope)

        // Only section adapters report expansion; the expanded section goes back to the content
        // provider.
        listOfAdapters
            .filterIsInstance<EditionsCollapsibleSectionAdapter>()
            .map { it.sectionExpandedFlow }
            .merge()
            .onEach {
                contentProvider?.updateWithExpandedSection(it)
            }
            .launchIn(lifecycleScope)

        // With view type isolation off, child view types pass through unchanged, so the span
        // lookup can compare them with EditionsProductFragmentViewType ordinals.
        val newAdapter = ConcatAdapter(ConcatAdapter.Config.Builder().apply {
            setIsolateViewTypes(false)
        }.build(), listOfAdapters)
        // The field is updated together with the RecyclerView so that span sizes and the rotation
        // reattach use the new adapter.
        adapter = newAdapter
        recyclerView.adapter = newAdapter
    }

    private fun setupDataSource() {
        // The provider is stored in the field before its flow is collected, so expansion events
        // and scrollToId can reach it.
        val contentProvider = EditionsProductFragmentContentProvider(
            productTags = productTags,
            editionsStandalone = editionsStandalone,
            lifecycleScope = lifecycleScope,
            localeContext = localeContext
        ).also {
            this.contentProvider = it
        }

        contentProvider.contentFlow
            .onEach { update ->
                updateContent(update, editionsStandalone)
            }
            .launchIn(lifecycleScope)
    }

    private fun setupRecyclerView() {
        // An empty adapter is attached up front so the span lookup has something to query before
        // content arrives.
        val newAdapter = ConcatAdapter(ConcatAdapter.Config.Builder().apply {
            setIsolateViewTypes(false)
        }.build())
        recyclerView.adapter = newAdapter
        this.adapter = newAdapter

        val layoutManager = EditionsGridLayoutManager(context).apply {
            // The latest edition and section headers fill a whole row, while editions take one
            // cell each; with spanCount 3, a header takes 3 columns and three editions share a
            // row. Any other view type throws.
            this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val currentAdapter = adapter ?: return 1
                    if (currentAdapter.adapters.isEmpty()) {
                        return 1
                    }
                    return when (currentAdapter.getItemViewType(position)) {
                        EditionsProductFragmentViewType.LATEST_EDITION.ordinal, EditionsProductFragmentViewType.HEADER.ordinal -> {
                            this@apply.spanCount
                        }
                        EditionsProductFragmentViewType.EDITION.ordinal -> 1
                        else -> error("Unknown view type")
                    }
                }
            }
        }

        layoutManager.orientation = GridLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        // The decoration receives the layout manager so margins can be computed from its grid.
        recyclerView.addItemDecoration(EditionsProductFragmentMarginDecoration(layoutManager))

        // Watches the RecyclerView's own shape rather than the device configuration, and rebinds
        // the list when that shape flips between landscape and portrait.
        recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            private var orientation = Orientation.UNKNOWN

            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                val width = right - left
                val height = bottom - top

                // A square view counts as landscape; 1080 by 1920 counts as portrait.
                val newOrientation = if (width >= height) Orientation.LANDSCAPE else Orientation.PORTRAIT
                val currentOrientation = orientation

                // The first layout only records the shape, because there is no earlier shape to
                // compare it with.
                if (currentOrientation == Orientation.UNKNOWN) {
                    orientation = newOrientation
                    return
                }

                if (currentOrientation != newOrientation) {
                    orientation = newOrientation
                    // Layout has already happened, so we need to post a message to the queue if we want to resubmit list
                    recyclerView.post {
                        // The first visible position is read before the adapter is reassigned;
                        // reassigning makes the RecyclerView drop and rebind its views, and the
                        // scroll then restores roughly the same spot.
                        val currentFirstVisibleItemIndex = (recyclerView.layoutManager as? GridLayoutManager)
                            ?.findFirstVisibleItemPosition()
                            ?: 0

                        recyclerView.adapter = adapter

                        recyclerView.layoutManager?.scrollToPosition(currentFirstVisibleItemIndex)
                    }
                }
            }
        })
    }

    private fun setupView() {
        setupRecyclerView()
        refreshController = RefreshableEditionsContainerController(binding.mIssuesRefreshContainer, lifecycleScope)
    }

    /**
     * Assumes the adapters still match the model's section count and order; index 0 gets the
     * latest edition and index i gets sections[i - 1]. A section adapter is touched only when its
     * model differs by equality.
     */
    private fun updateAdapters(model: EditionsProductModel, adapter: ConcatAdapter) {
        adapter.adapters.forEachIndexed { index, currentAdapter ->
            if (index == 0) {
                (currentAdapter as LatestEditionAdapter).edition = model.latestEdition
            } else {
                (currentAdapter as EditionsCollapsibleSectionAdapter).run {
                    val correspondingSection = model.sections[index - 1] // -1 to get rid of latest edition adapter

                    if (sectionModel != correspondingSection) {
                        val wasEmpty = sectionModel.editions.isEmpty()
                        sectionModel = correspondingSection
                        // The change is animated only when the section was empty before; going
                        // from 0 to 4 editions animates, while going from 4 to 5 does not.
                        updateVisibleItems(animated = wasEmpty)
                    }
                }
            }
        }
    }

    private fun updateContent(
        update: EditionsProductModelUpdate,
        editionsStandalone: EditionsStandalone,
    ) {
        // The model is cached before the adapters change, so scrollToId sees the same model that
        // the list shows.
        val model = update.model
            .also {
            this@EditionsProductController.model = it
        }

        val currentAdapter = adapter

        // New content, or nothing to update in place: build the adapters from scratch
        if (update is EditionsProductModelUpdate.New || currentAdapter == null || model == null) {
            createAdapters(
                model = model,
                editionsStandalone = editionsStandalone,
                uiConfiguration = uiConfiguration,
                libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
            )
        } else {
            // Updates in place, so the existing views and the collapse state of the section
            // adapters are kept.
            updateAdapters(model, currentAdapter)
        }
    }

    /**
     * UUID.fromString throws on a malformed id. completion is called only after a scroll; it is
     * not called when there are no adapters or the model is still null after loading.
     */
    fun scrollToId(uuid: String, completion: () -> Unit) {
        lifecycleScope.launchWithOuterScope {
            val editionId = UUID.fromString(uuid)

            fun performScroll(model: EditionsProductModel) {
                // Position 0 is the latest edition, which is used when the id matches it.
                var position = 0

                if (model.latestEdition.id != editionId) {
                    val adapters = adapter?.adapters ?: return

                    // The latest edition sits at position 0; every section adapter holds a header
                    // followed by its editions
                    var sectionAdapterIndex = 0
                    // Flat position of the current section's header, which comes right after the
                    // latest edition at position 0.
                    var sectionStart = 1

                    for (section in model.sections) {
                        val editionIndex = section.editions.indexOfFirst { it.id == editionId }

                        if (editionIndex != -1) {
                            // +1 skips the section header; a collapsed section shows only its
                            // header, so the scroll targets the header instead
                            val sectionItemCount = adapters[sectionAdapterIndex + 1].itemCount
                            // Example: the first section has a header and 3 editions (4 items), so
                            // the second section starts at 5. Edition index 2 there with 6 items
                            // gives 5 + 1 + 2 = 8; if the section is collapsed to 1 item, 3 < 1
                            // fails and the target is the header at 5.
                            position = if (1 + editionIndex < sectionItemCount) {
                                sectionStart + 1 + editionIndex
                            } else {
                                sectionStart
                            }
                            break
                        }

                        // After the increment, adapters[sectionAdapterIndex] is the adapter of the
                        // section just checked, so its item count moves sectionStart to the next
                        // header.
                        sectionAdapterIndex++
                        sectionStart += adapters[sectionAdapterIndex].itemCount
                    }
                }

                binding.mRecyclerView.smoothSnapToPosition(position)

                completion.invoke()
            }

            val currentModel = model
            val latestEditionId = currentModel?.latestEdition?.id

            // When the cached model already contains the id, the scroll happens at once without
            // loading.
            if (currentModel != null && (latestEditionId == editionId || currentModel.sections.any { it.editions.any { it.id == editionId } })) {
                performScroll(currentModel)
            } else {
                contentProvider.let { contentProvider ->
                    if (contentProvider != null) {
                        // join suspends until the provider's load for the edition's section
                        // finishes, when it returns a job.
                        contentProvider.updateWithSectionContainingEdition(editionId)?.join()
                    }
                }

                // The field is read again because updates during the wait may have replaced the
                // model.
                val updatedModel = model
                if (updatedModel != null) {
                    performScroll(updatedModel)
                }
            }
        }
    }
}
