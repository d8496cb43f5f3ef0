/*
 * Lays out one card per edition, with a cover image above a title, as a grid in which the covers
 * of a row share a height and together fill the row's width. update() stores the inputs and
 * restarts the collection of active downloads, which are forwarded to per-edition holders. It then
 * rebuilds the cards and requests layout. onMeasure chooses the column count, row count and cover
 * sizes, and onLayout places the cards using those stored values, so layout depends on a measure
 * pass having run after the last update. Taps on cards are emitted on editionTappedFlow through
 * the scope given to update().
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.displayResolution
import fi.selbenix.maggio.library.ui.displaySize
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The view is its own click listener. Each card root carries its index into editions as its tag,
 * and onClick reads that tag.
 */
public class LatestEditionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs), EditionTapSource, View.OnClickListener {
    /**
     * editions and editionViews match by index. onClick, onLayout and coverSizes all rely on that
     * order.
     */
    private var editions: List<Edition> = listOf()
    private var editionViews: MutableList<MRecyclerGridItemIssueBinding> = mutableListOf()
    private var coverProvider: EditionCoverBitmapProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null
    /**
     * Keyed by edition id. If two editions share an id, the later card's holder replaces the
     * earlier one. Downloads whose edition has no card are ignored.
     */
    private val issueViewHolders: MutableMap<UUID, EditionViewHolder> = mutableMapOf()
    private var gravity: Int = Gravity.CENTER_HORIZONTAL
    private var layoutMode: LatestEditionsViewLayoutMode = LatestEditionsViewLayoutMode.FILL_WIDTH
    private var scope: CoroutineScope? = null
    private var downloadsJob: Job? = null
    /**
     * Set only in onMeasure. Both are zero until the first measure, and onLayout does nothing
     * while either is zero.
     */
    private var columnCount: Int = 0
    private var rowCount: Int = 0
    /**
     * With no replay or buffer, emit suspends until current subscribers take the value. If nobody
     * is collecting, the value is dropped.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()
    /**
     * One size per edition, in editions order. Recomputed on every measure.
     */
    private var coverSizes: List<IntSize> = emptyList()
    private var editionsTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title)
    private val inflater = LayoutInflater.from(context)
    /**
     * Only the shape of these sizes matters to the column rules: whether width exceeds height, and
     * their ratio.
     */
    private val portraitSize: IntSize
    private val landscapeSize: IntSize

    init {
        val imageSize = displayResolution(context)

        portraitSize = IntSize(
            width = imageSize.portraitScreenWidth,
            height = imageSize.portraitScreenHeight,
        )

        landscapeSize = IntSize(
            width = imageSize.landscapeScreenWidth,
            height = imageSize.landscapeScreenHeight,
        )
    }

    /**
     * Must be called before the view shows anything; until then editions is empty and the view
     * measures to zero height.
     */
    public fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope,
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        this.layoutMode = layoutMode
        this.scope = scope

        // Cancelling the previous collector keeps repeated updates from stacking collectors on an
        // old coordinator.
        downloadsJob?.cancel()
        downloadsJob = downloadCoordinator
            .activeDownloadsFlow
            .onEach { downloads ->
                for (download in downloads.values) {
                    // Each download reaches only the holder whose edition id matches.
                    issueViewHolders[download.edition.id]?.updateDownloadInformation(
                        downloadInformation = download,
                    )
                }
            }
            .launchIn(scope)

        // Holders and child views are dropped before createViews() rebuilds them, so old cards no
        // longer receive download updates.
        issueViewHolders.clear()

        removeAllViews()

        createViews()
        // Forces a new onMeasure, which recomputes the columns and cover sizes for the new
        // editions.
        requestLayout()
    }

    /**
     * screenWidth is in dp, because onMeasure divides pixels by density before calling this.
     * imageSize is the portrait or landscape display size.
     */
    private fun calculateNumColumnsForEffectiveWidth(
        screenWidth: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        imageSize: IntSize?,
    ): Int {
        return when (layoutMode) {
            LatestEditionsViewLayoutMode.FILL_WIDTH -> {
                calculateNumColumnsForFillWidthMode(screenWidth)
            }

            LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> {
                calculateNumColumnsForReducedHeightMode(screenWidth)
            }

            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> {
                calculateNumColumnsForFillWidthModeExtraHeight(screenWidth, imageSize)
            }

            LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> {
                calculateNumColumnsForLessReducedHeightMode(screenWidth, imageSize)
            }
        }
    }

    /**
     * Bands of dp width. For example, 600 dp falls in the 450–799 band and gets 3 columns.
     */
    private fun calculateNumColumnsForFillWidthMode(
        screenWidth: Int,
    ): Int {
        return when {
            screenWidth < 450 -> {
                2
            }

            screenWidth < 800 -> {
                3
            }

            screenWidth < 1100 -> {
                4
            }

            else -> {
                5
            }
        }
    }

    /**
     * Follows fill-width unless the width is at least 450 dp and the display size is not wider
     * than tall. In that case it returns 2. For example, 700 dp gives 2 columns instead of 3.
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(
        screenWidth: Int,
        imageSize: IntSize?,
    ): Int {
        if (imageSize == null) {
            return calculateNumColumnsForFillWidthMode(screenWidth)
        }

        if (screenWidth < 450)  {
            return calculateNumColumnsForFillWidthMode(screenWidth)
        }

        return if (imageSize.width > imageSize.height) {
            calculateNumColumnsForFillWidthMode(screenWidth)
        } else {
            2
        }
    }

    /**
     * Same bands as fill-width but with more, and so smaller, covers. For example, 600 dp gives 5
     * columns.
     */
    private fun calculateNumColumnsForReducedHeightMode(
        screenWidth: Int,
    ): Int {
        return when {
            screenWidth < 450 -> {
                3
            }

            screenWidth < 800 -> {
                5
            }

            screenWidth < 1100 -> {
                6
            }

            else -> {
                7
            }
        }
    }

    /**
     * Follows reduced-height unless the width is at least 450 dp and the display size is not wider
     * than tall. In that case a height/width ratio above 1.4 gives 3 columns, otherwise 5. For
     * example, 1080x1920 has a ratio of about 1.78 and gets 3.
     */
    private fun calculateNumColumnsForLessReducedHeightMode(
        screenWidth: Int,
        imageSize: IntSize?,
    ): Int {
        if (imageSize == null) {
            return calculateNumColumnsForReducedHeightMode(screenWidth)
        }

        if (screenWidth < 450)  {
            return calculateNumColumnsForReducedHeightMode(screenWidth)
        }

        return if (imageSize.width > imageSize.height) {
            calculateNumColumnsForReducedHeightMode(screenWidth)
        } else {
            val imageAspectRatio = imageSize.height.toFloat() / imageSize.width.toFloat()

            if (imageAspectRatio > 1.4f) {
                3
            } else {
                5
            }
        }
    }

    /**
     * Works in two stages. First it finds averageWidth, the column width left after spacing, and
     * scales every cover to that width to find the tallest height. Each row then sizes its covers
     * at that common height and scales them to share the row's width. Example: screenWidth 1000, 3
     * columns, spacing 20 gives updateWidth 960 and averageWidth 320. Covers of 200x300 and
     * 300x300 give heights 480 and 320, so commonHeight is 480. A last row holding only those two
     * sums widths 320+480=800 against 960-320=640 and gets 256x384 and 384x384.
     */
    private fun calculateCoverSizes(
        screenWidth: Int,
        columnCount: Int,
        rowCount: Int,
        issues: List<Edition>,
        context: Context,
    ): List<IntSize> {
        if (issues.isEmpty()) {
            return ArrayList()
        }

        val coverSizes = ArrayList<IntSize>(issues.size)
        val spacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing)
            .toInt()
        // Spacing is counted only between columns, not at the row's edges.
        val combinedSpacing: Int = (columnCount - 1) * spacing
        val updateWidth = screenWidth - combinedSpacing
        val averageWidth = (updateWidth.toFloat() / columnCount).toInt()

        // The tallest scaled cover sets the height shared by all rows.
        var commonHeight = 0
        for (issue in issues) {
            val height =
                floor((issue.coverSize.height * averageWidth).toFloat() / issue.coverSize.width).toInt()
            commonHeight = max(commonHeight, height)
        }

        // For each row, the first loop sums the widths at commonHeight, and the second loop hands
        // out width in proportion to them.
        for (row in 0 until rowCount) {
            var totalWidth = 0
            var actualColumns = 0
            for (column in 0 until columnCount) {
                val index = row * columnCount + column
                if (index >= issues.size) {
                    break
                }
                val width =
                    ((issues[index].coverSize.width * commonHeight).toFloat() / issues[index].coverSize.height).toInt()
                totalWidth += width
                actualColumns += 1
            }

            // Each empty column in a short last row keeps an averageWidth share unused, so the
            // remaining covers are not stretched over the whole row.
            val emptyColumns = columnCount - actualColumns
            val remainingWidthInRow = updateWidth - emptyColumns * averageWidth
            for (column in 0 until columnCount) {
                val index = row * columnCount + column
                if (index >= issues.size) {
                    break
                }
                val unscaledWidth =
                    ((issues[index].coverSize.width * commonHeight).toFloat() / issues[index].coverSize.height).toInt()

                // Share of the row's width proportional to this cover's width at the common height
                val width = ceil(
                    unscaledWidth.toFloat() / totalWidth * remainingWidthInRow,
                ).toInt()
                val height =
                    ceil(width.toFloat() * issues[index].coverSize.height / issues[index].coverSize.width).toInt()

                coverSizes.add(IntSize(width = width, height = height))
            }
        }
        return coverSizes
    }

    /**
     * Takes the first cover of each row as that row's height, since covers in a row share a height
     * up to rounding. It adds a 23 dp title band per row and twice the spacing between rows.
     * Example: 2 rows of height 384, density 2 (band 46) and spacing 20 give 384+46+384+46+40 =
     * 900.
     */
    private fun calculateTotalHeight(
        rowCount: Int,
        columnCount: Int,
        coverSizes: List<IntSize>,
        context: Context,
    ): Int {
        val spacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing)
            .toInt()
        val combinedVerticalSpacing = spacing * 2
        val textHeight = (23 * context.resources.displayMetrics.density).toInt()
        var totalHeight = 0
        for (row in 0 until rowCount) {
            totalHeight += coverSizes[row * columnCount].height
            totalHeight += textHeight
        }
        return totalHeight + combinedVerticalSpacing * (rowCount - 1)
    }

    /**
     * Any drawable that is not a BitmapDrawable counts as loaded. A bitmap counts only if it is at
     * least as wide as the target, so a narrower bitmap triggers a reload from onLayout.
     */
    private fun coverIsLoaded(coverImageView: ImageView, desiredTargetSize: Int): Boolean {
        val drawable = coverImageView.drawable ?: return false
        if (drawable !is BitmapDrawable) {
            return true
        }
        return drawable.bitmap != null && drawable.bitmap.width >= desiredTargetSize
    }

    /**
     * Creates no cards when there are no editions or no cover provider. In that case onMeasure
     * reports zero height.
     */
    private fun createViews() {
        editionViews = mutableListOf()

        if (editions.isEmpty()) {
            return
        }

        val provider = coverProvider ?: return

        val size = editions.size

        for (i in 0 until size) {
            val issue = editions[i]

            // Inflated without attaching, so that addView below adds each card exactly once, in
            // editions order.
            val editionView = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)

            editionView.mName.text = issue.title
            editionView.mName.setTextColor(editionsTitleColor)

            editionView.mImage.scaleType = ImageView.ScaleType.FIT_CENTER

            editionViews.add(editionView)

            addView(editionView.root)

            issueViewHolders[issue.id] = EditionViewHolder(
                binding = editionView,
                coverProvider = provider,
                mutableEditionTappedFlow = mutableEditionTappedFlow,
            )

            // The tag i is what onClick uses to find the tapped edition.
            editionView.root.tag = i
            editionView.root.isClickable = true
            editionView.root.setOnClickListener(this)
        }
    }

    /**
     * Ignores indexes past the current editions list. emit is suspending, so it runs in the stored
     * scope, and nothing is emitted before update() has set one.
     */
    override fun onClick(v: View) {
        val index = v.tag as Int

        if (index >= editions.size) {
            return
        }

        scope?.launch {
            mutableEditionTappedFlow.emit(editions[index])
        }
    }

    /**
     * Positions rows from the top, with each card as wide as its cover and as tall as the cover
     * plus the title band. The view's own padding is not applied.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (editionViews.isEmpty()) {
            return
        }

        if (columnCount == 0 || rowCount == 0) {
            return
        }

        val width = r - l

        val spacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing)
            .toInt()
        val combinedVerticalSpacing = spacing * 2
        val textHeight = (23 * context.resources.displayMetrics.density).toInt()

        var top = 0

        for (i in 0 until rowCount) {
            // Only the last row can hold fewer than columnCount cards.
            val issueCountInRow = kotlin.math.min(
                a = editionViews.size - i * columnCount,
                b = columnCount
            )

            var left = 0
            var horizontalSpacing = spacing

            // Centers only short rows. The gap is the smaller of the average cover width and the
            // free width split into issueCountInRow+1 parts, and the rest is split around the row.
            // Example: width 1000, spacing 20, covers 256 and 384 leave 340 free. The gap is
            // min(320, 113) = 113, so left = 113 and the covers span 113–369 and 482–866. A single
            // cover gets no gap and is centered exactly.
            if (this.gravity == Gravity.CENTER_HORIZONTAL && issueCountInRow < columnCount) {
                val offset = i * columnCount
                val totalRowWidth = (offset until offset + issueCountInRow)
                    .sumOf {
                        coverSizes[it].width
                    }

                val totalSpacingAndCoverWidth = totalRowWidth + (issueCountInRow - 1) * spacing
                val remainingWidth = width - totalSpacingAndCoverWidth

                val extraSpacingBetweenIssues = if (issueCountInRow > 1) {
                    val averageIssueWidth = totalRowWidth.toFloat() / issueCountInRow
                    val floatSpacingToUse = kotlin.math.min(
                        a = averageIssueWidth,
                        b = remainingWidth / (issueCountInRow + 1).toFloat(),
                    )
                    floatSpacingToUse.toInt()
                } else {
                    0
                }

                horizontalSpacing = extraSpacingBetweenIssues
                left = (remainingWidth - horizontalSpacing) / 2
            } else {
                // START gravity indents by one spacing. Other gravities start at x = 0 with the
                // normal spacing.
                if (this.gravity == Gravity.START) {
                    left = spacing
                }
            }

            for (j in 0 until columnCount) {
                val index = i * columnCount + j

                if (index >= editionViews.size) {
                    break
                }

                val coverSize = coverSizes[index]
                val editionView = editionViews[index]

                // The image is resized to the computed cover size, and the title is given the same
                // width so it wraps under its cover.
                val imageViewLayoutParams = editionView.mImage.layoutParams
                imageViewLayoutParams.width = coverSize.width
                imageViewLayoutParams.height = coverSize.height
                editionView.mImage.layoutParams = imageViewLayoutParams

                editionView.mName.setWidth(coverSize.width)

                editionView.root.measure(coverSize.width, coverSize.height + textHeight)
                editionView.root.layout(
                    left,
                    top,
                    left + coverSize.width,
                    top + coverSize.height + textHeight,
                )

                left += coverSize.width + horizontalSpacing

                val issue = editions[index]

                // Loads the cover only if the current image is missing or too narrow, so repeated
                // layouts do not reload covers that already fit.
                if (!coverIsLoaded(coverImageView = editionView.mImage, coverSize.width)) {
                    coverProvider?.let {
                        configureCoverWithoutResizing(issue, editionView, it)
                    }
                }
            }

            // Advances by the first cover's height in the row, matching calculateTotalHeight.
            top += coverSizes[i * columnCount].height + textHeight + combinedVerticalSpacing
        }
    }

    /**
     * An unspecified height, as from a vertically scrolling parent, produces a grid sized from the
     * screen rather than from the parent. Any other height mode puts every edition in one row
     * across the parent's width, and the view takes the parent's height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentViewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentViewHeight = MeasureSpec.getSize(heightMeasureSpec)
        val parentViewHeightMode = MeasureSpec.getMode(heightMeasureSpec)

        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(parentViewWidth, 0)
            return
        }

        val context = context

        if (parentViewHeightMode == MeasureSpec.UNSPECIFIED) {
            val screenSize = displaySize(context)
            val horizontalPadding =
                context.resources.getDimension(R.dimen.m_activity_horizontal_margin)
                    .toInt()

            // In portrait the content width is the shorter screen side; in landscape it is the
            // longer side. Both lose the horizontal margin on each side.
            val possibleWidth = max(screenSize.width, screenSize.height) - horizontalPadding * 2

            var contentWidth = min(screenSize.width, screenSize.height) - horizontalPadding * 2
            val isPortrait = screenSize.width < screenSize.height

            if (!isPortrait) {
                contentWidth = possibleWidth
            }

            // Converted to dp for the column rules. For example, 996 px at density 2.625 is 379
            // dp, which gets 2 columns in FILL_WIDTH.
            val screenWidth = (contentWidth / context.resources.displayMetrics.density).toInt()

            val imageSize = if (isPortrait) {
                portraitSize
            } else {
                landscapeSize
            }

            columnCount = calculateNumColumnsForEffectiveWidth(
                screenWidth = screenWidth,
                layoutMode = layoutMode,
                imageSize = imageSize,
            )
            // Rounds up, so 7 editions in 3 columns make 3 rows, with 1 card in the last row.
            rowCount = ceil(editions.size.toFloat() / columnCount).toInt()
            coverSizes =
                calculateCoverSizes(contentWidth, columnCount, rowCount, editions, context)
            setMeasuredDimension(
                parentViewWidth,
                calculateTotalHeight(rowCount, columnCount, coverSizes, context),
            )

        } else {
            // Single-row mode. Covers are scaled so that all editions fit across parentViewWidth.
            columnCount = editions.size
            rowCount = 1
            coverSizes =
                calculateCoverSizes(parentViewWidth, columnCount, rowCount, editions, context)
            setMeasuredDimension(parentViewWidth, parentViewHeight)
        }
    }

    /**
     * The stored color is applied to titles in createViews, so it reaches the cards built by the
     * next update().
     */
    public fun setIssuesTitleColor(editionsTitleColor: Int) {
        this.editionsTitleColor = editionsTitleColor
        invalidate()
    }
}
