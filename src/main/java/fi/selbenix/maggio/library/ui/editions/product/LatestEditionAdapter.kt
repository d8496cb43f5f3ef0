/*
 * Shows one edition as the only row of a RecyclerView, with cover, title, description, a
 * download/read button and download progress. At construction, two flows are launched in the given
 * scope. Download updates for the current edition rebind the visible holder directly through the
 * attached RecyclerView. Deleting that edition triggers a full rebind. Taps on the button or cover
 * are emitted on editionTappedFlow. The holder picks a layout from the root view's tag and sets
 * the container and cover sizes after the root has been laid out, using the RecyclerView's
 * measured size.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class LatestEditionAdapter(
    private val context: Context,
    edition: Edition,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(), EditionTapSource {
    /**
     * Both flows and onBindViewHolder read this property at the time they run, so reassigning it
     * changes which id later download and delete events are matched against. Reassigning it does
     * not rebind by itself.
     */
    var edition: Edition =
        edition
    /**
     * Non-null only while attached. updateDownloadInformation and containerHeight give up when it
     * is null, and the description touch listener skips its call.
     */
    private var recyclerView: RecyclerView? = null

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * This flow has no replay and no buffer. A tap emitted while nothing collects is dropped, and
     * emit suspends until current collectors have received it.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // The map is looked up by the current edition's id. Updates for other editions, or an
        // update without this id, leave the row untouched.
        downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            downloads[this.edition.id]?.let { updateDownloadInformation(it) }
        }.launchIn(scope)

        editionsDeleter.deletedEditionFlow.onEach { deletedEdition ->
            if (deletedEdition.id == this.edition.id) {
                // With a single row, this rebinds it from scratch, reading activeDownloads again,
                // so a deleted edition's progress is refreshed.
                notifyDataSetChanged()
            }
        }.launchIn(scope)
    }

    override fun onBindViewHolder(holder: LatestEditionViewHolder, position: Int) {
        // A null entry means no active download, so bind hides the progress view.
        holder.bind(edition, downloadCoordinator.activeDownloads[edition.id])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestEditionViewHolder {
        val binding = EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false)
        // The base style is applied first so the optional display config on the next lines can
        // override it.
        uiConfiguration.colorsConfiguration.setButtonStyleNormal(
            binding.latestEditionDownloadReadButton,
            uiConfiguration.getButtonStyle(false)
        )
        libraryEditionsDisplayConfig?.let { displayConfig ->
            binding.latestEditionDownloadReadButton.configureButtonStyle(displayConfig.latestIssue.defaultButton)
        }
        // The title and description share one colour, resolved for the current theme from this
        // group.
        val displayColor =
            ColorGroup(Color.WHITE, -0x8f8f90).colorForCurrentTheme(context)
        binding.latestEditionTitle.setTextColor(displayColor)
        binding.latestEditionDescription.setTextColor(displayColor)

        binding.latestEditionDownloadReadButton.setOnClickListener {
            // emit suspends, so it is launched in a coroutine. The lambda reads the adapter's
            // edition property at tap time, so it follows reassignment.
            Scopes.main.launch { mutableEditionTappedFlow.emit(edition) }
        }
        binding.latestEditionCover.setOnClickListener {
            Scopes.main.launch { mutableEditionTappedFlow.emit(edition) }
        }
        return LatestEditionViewHolder(binding)
    }

    /**
     * Pushes progress straight into the visible holder, without notifying the adapter.
     */
    private fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        val recyclerView = recyclerView ?: return
        // Returns without effect when detached or when the layout manager is not a
        // GridLayoutManager.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        // If nothing is visible, the position is NO_POSITION, no holder is found, and the update
        // is skipped.
        val viewHolder = layoutManager.findFirstVisibleItemPosition()
            .let { recyclerView.findViewHolderForAdapterPosition(it) } as? LatestEditionViewHolder
            ?: return
        viewHolder.bind(edition, downloadInformation)
    }

    /**
     * There is always exactly one row.
     */
    override fun getItemCount(): Int = 1

    override fun getItemViewType(position: Int): Int {
        return EditionsProductFragmentViewType.LATEST_EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    internal enum class LayoutType {
        COMPACT, NARROW, WIDE
    }

    inner class LatestEditionViewHolder(
        private val binding: EditionsLatestEditionViewBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Holds the handle of the latest cover request; each cover configuration replaces it.
         */
        private var loadCoverCancelable: Cancelable? = null

        @SuppressLint("ClickableViewAccessibility")
        fun bind(edition: Edition, downloadInformation: EditionDownloadInformation?) {
            // Sizing is deferred until the root has been laid out, so its width and the
            // RecyclerView's measured size are real. The text below is set immediately.
            binding.root.post {
                val layoutType = layoutType
                val containerHeight = containerHeight(layoutType)

                configureContainer(containerHeight)
                configureCover(edition, layoutType, containerHeight)
                // The size changes were made to layout params, so a new layout pass is needed for
                // them to show.
                binding.root.requestLayout()
            }

            binding.latestEditionTitle.text = edition.title
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // justificationMode exists only from API 29 (Q).
                binding.latestEditionTitle.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
            }
            binding.latestEditionDownloadReadButton.text = buttonTitleProvider.invoke()
            binding.latestEditionDescription.let { description ->
                if (edition.description.isNullOrEmpty()) {
                    description.visibility = View.GONE
                } else {
                    description.visibility = View.VISIBLE
                    // The touch listener is attached only in narrow and wide layouts. The compact
                    // layout gets no scroll-conflict handling.
                    if (layoutType != LayoutType.COMPACT) {
                        description.setOnTouchListener { _, _ ->
                            // A scrollable TextView inside a vertically scrolling RecyclerView
                            // conflicts with its scrolling mechanism.
                            // This prevents RecyclerView from handling scroll if TextView content is larger
                            // than view's height
                            if (
                                description.layout.getLineBottom(description.lineCount - 1) -
                                description.layout.getLineTop(0) > description.height
                            ) {
                                // Example: text spanning 400px in a 300px-tall view. The parent
                                // stops intercepting, so the description scrolls instead of the
                                // list. Returning false still lets the TextView handle the event.
                                recyclerView?.requestDisallowInterceptTouchEvent(true)
                            }
                            return@setOnTouchListener false
                        }
                    }
                    // This makes overflowing description text scrollable inside its fixed height.
                    description.movementMethod = ScrollingMovementMethod.getInstance()
                    description.text = edition.description
                }
            }
            // With no active download the progress view is hidden, so it keeps nothing that a
            // previous bind or download update set.
            if (downloadInformation == null) {
                binding.issueLoadingProgress.visibility = View.GONE
            } else {
                updateDownloadProgressView(binding.latestEditionCover, binding.issueLoadingProgress, downloadInformation)
            }
        }

        private fun configureCover(edition: Edition, layoutType: LayoutType, containerHeight: Int) {
            when (layoutType) {
                LayoutType.COMPACT ->
                    configureCoverCompact(edition)
                LayoutType.NARROW, LayoutType.WIDE ->
                    configureCover(edition, containerHeight)
            }
        }

        private fun configureCover(edition: Edition, containerHeight: Int) {
            // Given -1, the cover keeps its current size and no bitmap is requested.
            if (containerHeight == -1) return // no target height known

            val cover = binding.latestEditionCover
            // The width keeps the cover's aspect ratio. Example: height 900 with a 600x800 cover
            // gives 900*600/800 = 675. Multiplying first limits truncation from the integer
            // division.
            val coverWidth = (containerHeight * edition.coverSize.width) / edition.coverSize.height
            cover.layoutParams = FrameLayout.LayoutParams(coverWidth, containerHeight)
            // The callback sets the bitmap on the cover view captured here.
            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition,
                IntSize(coverWidth, containerHeight)
            ) { bitmap, _ -> cover.setImageBitmap(bitmap) }
        }

        private fun configureContainer(containerHeight: Int) {
            if (containerHeight == -1) return

            val containerLayoutParams = binding.root.layoutParams
            // The existing params are changed in place. This takes effect through the
            // requestLayout in bind.
            containerLayoutParams.height = containerHeight
        }

        private fun configureCoverCompact(edition: Edition) {
            val cover = binding.latestEditionCover
            val coverWidth = binding.root.width
            // The cover fills the root's width, and its height follows the aspect ratio. Example:
            // width 1080 with a 600x800 cover gives 1440.
            val coverHeight = coverWidth * edition.coverSize.height / edition.coverSize.width
            cover.layoutParams = FrameLayout.LayoutParams(coverWidth, coverHeight)

            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition,
                IntSize(coverWidth, coverHeight)
            ) { bitmap, _ -> cover.setImageBitmap(bitmap) }
        }

        private val layoutType: LayoutType
            get() {
                // An unexpected tag, or none at all, throws during bind.
                return when (binding.root.tag) {
                    "compact" -> LayoutType.COMPACT
                    "narrow" -> LayoutType.NARROW
                    "wide" -> LayoutType.WIDE
                    else -> throw IllegalStateException("Unknown layout type")
                }
            }

        private fun containerHeight(layoutType: LayoutType): Int {
            // -1 leaves the container height unchanged
            val recyclerView = recyclerView ?: return -1
            // In the compact layout the height comes from the cover itself, in
            // configureCoverCompact.
            if (layoutType == LayoutType.COMPACT) {
                return -1
            }

            val containerWidth = recyclerView.measuredWidth
            val containerHeight = recyclerView.measuredHeight
            // Before the RecyclerView is measured, the size is unknown, so no size is applied.
            if (containerWidth == 0 || containerHeight == 0) return -1

            // In landscape, the height is 90% of the RecyclerView's height; for example, 2000x1000
            // gives 900. Otherwise it is 75% of the width; for example, 1080x1920 gives 810.
            return if (containerWidth > containerHeight) {
                (containerHeight * 0.9).toInt()
            } else {
                (containerWidth * 0.75).toInt()
            }
        }
    }
}
