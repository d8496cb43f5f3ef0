/*
 * Turns a laid-out news feed into Android views and answers a list controller's requests for item
 * views, frames, scroll backgrounds and taps. Layouts arrive from the styling controller's
 * positionedArticles stream between viewDidAppear and viewDidDisappear. Each one replaces the
 * stored layoutOutput and is announced through positionedArticlesChangedObservable. Each top-level
 * item becomes a NewsItemView whose Styling container showItems fills recursively with pooled
 * views, which releaseView hands back to the pool. Images come from the Picasso memory cache, then
 * the local news cache, then a Picasso download, with the cancel token checked between steps. Taps
 * are matched first against clickable text spans and then against the layout model.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.core.widget.NestedScrollView

import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.PicassoHolder
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Acts as the list controller's delegate. When either tap handler returns NOT_HANDLED for a URL,
 * the URL is opened through CommonIntentLauncher and PRESENTED is reported. When
 * bannerAdViewProvider is null, banner ad rows get only their styling container.
 */
class News3000LayoutViewProvider(
    private val context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val articleTapHandler: (Any?) -> Boolean,
    private val urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?
) : News3000ListController.News3000ListControllerDelegate {
    /**
     * Emits once for every layout received in viewDidAppear, after layoutOutput has already been
     * replaced, so listeners can re-query the delegate methods.
     */
    private val positionedArticlesChangedPublisher = PublishSubject.create<Unit>()
    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles
    /**
     * Passed to the image URL maker so requested image sizes follow the display density.
     */
    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(context)

    /**
     * Searches every row and item in layout order and returns the first match. That frame is in
     * list coordinates, because each top-level frame is returned as is.
     */
    private fun findPositionedItemFrame(positionedItems: List<List<ListPositionedItem>>, target: String): LayoutRect? {
        for (listPositionedItem in positionedItems.flatten()) {
            val frame: LayoutRect? = findPositionedItemFrame(listPositionedItem.positionedItem, target)
            if (frame != null) {
                return frame
            }
        }

        return null
    }

    /**
     * Descends only through Styling items; other kinds never match and are not searched. A match
     * compares "#" plus the anchor, so the target "#intro" matches anchor "intro". A frame found
     * in a child is shifted by this item's origin. For example, a child match at (5, 5) inside a
     * container at (10, 20) comes back as (15, 25).
     */
    private fun findPositionedItemFrame(positionedItem: PositionedItem, target: String): LayoutRect? {
        (positionedItem.displayItem as? DisplayItem.Styling)?.let {
            if ("#${it.anchor}" == target) {
                return positionedItem.frame
            }

            positionedItem.children.forEach { childItem ->
                val frame = findPositionedItemFrame(childItem, target)
                if (frame != null) {
                    return LayoutRect(
                        positionedItem.frame.origin.x + frame.origin.x,
                        positionedItem.frame.origin.y + frame.origin.y,
                        frame.width,
                        frame.height
                    )
                }
            }
        }

        return null
    }

    /// The results of `drillToTapTarget` are top-level items, so we must add up the containers' frames recursively.
    private fun drillToTapTarget(positionedItem: PositionedItem, tapLocation: LayoutPoint, parentsFrame: LayoutRect, recursionDepth: Int = 0): DisplayItem? {
        // Converts the relative frame into list coordinates by adding the parent's origin. The
        // top-level call passes LayoutRect.zero, so a child at (10, 20) inside a top-level item at
        // (0, 300) is tested as (10, 320).
        val absoluteFrame = positionedItem.frame.moving(parentsFrame.origin.x, parentsFrame.origin.y)
        if (!absoluteFrame.contains(tapLocation)) {
            return null
        }

        // Children are tested last-first because later children are added later and draw on top.
        // The first child hit with a non-null tapTarget wins. Otherwise this item's own display
        // item is returned whether or not it has a tap target, so callers must check tapTarget
        // themselves.
        return positionedItem.children.mapNotNull { childItem ->
            drillToTapTarget(childItem, tapLocation, absoluteFrame, recursionDepth + 1)
        }
            .asReversed()
            .find { hit -> hit.tapTarget != null }
            ?: positionedItem.displayItem.tapTarget.let { positionedItem.displayItem }
    }

    /**
     * Depth-first search of the view tree for the first TextView with spans that both contains the
     * tap and has a CustomClickableSpan close enough to it. For a ViewGroup, the first child
     * subtree that yields a view is returned.
     */
    private fun drillToTapTargetLabel(view: View, tapLocation: LayoutPoint, rootView: ViewGroup, scrollView: NestedScrollView): View? {
        if (view is TextView && view.text is SpannedString && viewContains(view, rootView, scrollView, tapLocation)) {
            customClickableSpanInLocation(tapLocation, rootView, scrollView, view)?.let {
                return view
            }
        }

        if (view is ViewGroup) {
            return view.children.mapNotNull { childView ->
                drillToTapTargetLabel(childView, tapLocation, rootView, scrollView)
            }.firstOrNull()
        }

        return null
    }

    /**
     * Builds one hit rectangle for every line each clickable span covers, in widget coordinates
     * converted to points and shifted by the scroll offset. This puts the rectangles in the same
     * space as the tap point that is tested against layout frames.
     */
    private fun customClickableSpanInLocation(point: LayoutPoint, widgetView: ViewGroup, scrollView: NestedScrollView, textView: TextView): CustomClickableSpan? {
        val spannedString = textView.text as SpannedString
        // getSpans can return an empty array, in which case there are no candidates and the method
        // returns null.
        val candidates = spannedString.getSpans(0, textView.text.length, CustomClickableSpan::class.java).flatMap { span ->
            val spanStart = spannedString.getSpanStart(span)
            val spanEnd = spannedString.getSpanEnd(span)
            val rect = Rect()
            val layout = textView.layout
            // Horizontal offsets of the span's start and end within their own lines, used below to
            // trim the first and last line rectangles.
            val spanStartX = layout.getPrimaryHorizontal(spanStart).toDouble()
            val spanEndX = layout.getPrimaryHorizontal(spanEnd).toDouble()
            val spanStartLine = layout.getLineForOffset(spanStart)
            val spanEndLine = layout.getLineForOffset(spanEnd)
            (spanStartLine..spanEndLine).map { line ->
                layout.getLineBounds(line, rect)
                // Line will wrap around when the link is at end of the text. In that case it should take the padding into consideration to cover the widget bounds.
                val textStart = textView.left + textView.paddingLeft
                // Only the first line starts at the span's start offset; later lines start at the
                // text's left edge after padding.
                rect.left += if (line == spanStartLine) (textStart + spanStartX).toInt() else textStart
                rect.right = if (spanStartLine == spanEndLine) (rect.left + spanEndX - spanStartX).toInt() else if (line != spanEndLine) textView.right - textView.paddingRight else (rect.left + spanEndX).toInt()
                widgetView.offsetDescendantRectToMyCoords(textView, rect)
                Pair(
                    LayoutRect(
                        rect.left.pxToPoints(),
                        rect.top.pxToPoints(),
                        rect.width().pxToPoints(),
                        rect.height().pxToPoints()
                    ).moving(0.0, scrollView.scrollY.pxToPoints()),
                    span
                )
            }
        }

        // Picks the span line whose centre is nearest the tap by straight-line distance. Centres
        // are truncated to integers before measuring.
        val closest = candidates.minByOrNull { hit ->
            val center = Point(hit.first.midX.toInt(), hit.first.midY.toInt())
            sqrt((center.x - point.x).toDouble().pow(2.0) + (center.y - point.y).toDouble().pow(2.0))
        }

        // Accepts the nearest span only when the tap falls inside its rectangle grown by 20% of
        // its width and height on each side. A rect at (0, 0) sized 100 by 20 becomes (-20, -4)
        // sized 140 by 28, so a tap at (130, 10) still counts.
        return if (closest != null && LayoutRect(
                closest.first.x - closest.first.width * 0.2,
                closest.first.y - closest.first.height * 0.2,
                closest.first.width + closest.first.width * 0.4,
                closest.first.height + closest.first.height * 0.4
            ).contains(point)
        ) {
            closest.second
        } else {
            null
        }
    }

    /**
     * Converts the view's drawing rect into the root's coordinates, in points and shifted by the
     * scroll offset, so it matches the coordinates of the span hit rectangles.
     */
    private fun viewContains(view: View, rootView: ViewGroup, scrollView: NestedScrollView, point: LayoutPoint): Boolean {
        val rect = Rect()
        view.getDrawingRect(rect)
        rootView.offsetDescendantRectToMyCoords(view, rect)
        return LayoutRect(
            rect.left.pxToPoints(),
            rect.top.pxToPoints(),
            rect.width().pxToPoints(),
            rect.height().pxToPoints()
        ).moving(0.0, scrollView.scrollY.pxToPoints()).contains(point)
    }

    @SuppressLint("WrongConstant")
    private fun showItems(items: List<PositionedItem>, parentFrameLayout: FrameLayout, rootFrameLayout: FrameLayout, colorMode: ColorMode) {
        items.forEach { item ->
            when (item.displayItem) {
                is DisplayItem.Text -> {
                    val text = item.displayItem
                    val frameLayout = viewPool.dequeueLabelWrapper()
                    // Clipping is turned off on the wrapper because a pooled view may still carry
                    // clipping flags from its previous use.
                    frameLayout.clipChildren = false
                    frameLayout.clipToOutline = false
                    frameLayout.clipToPadding = false
                    parentFrameLayout.addView(frameLayout)
                    // The wrapper is framed before the label is configured and framed again
                    // afterwards.
                    frameLayout.setFrame(item.frame)

                    // The label frame is local to the wrapper, so it starts at zero and is then
                    // inset by the text item's padding.
                    val textLabelFrame = LayoutRect(0.0, 0.0, item.frame.width, item.frame.height)
                    frameLayout.label.apply {
                        setLineSpacing(text.lineSpacing.toFloat(), text.lineHeightMultiplier.toFloat())
                        letterSpacing = text.letterSpacing.toFloat()

                        includeFontPadding = true
                        maxLines = Int.MAX_VALUE

                        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                        textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                        justificationMode = Layout.JUSTIFICATION_MODE_NONE
                        // isFallbackLineSpacing exists only from API 28, so older versions keep
                        // their default.
                        if (Build.VERSION.SDK_INT >= 28) {
                            isFallbackLineSpacing = false
                        }

                        this.text = text.spannableString
                        setFrame(textLabelFrame.inset(text.padding))
                    }

                    frameLayout.setFrame(item.frame)
                    frameLayout.setBackgroundColor(text.backgroundColor.color(colorMode))
                }

                is DisplayItem.Image -> {
                    val image = item.displayItem

                    val imageView: NewsImageView = viewPool.dequeueImageView()

                    // The token belongs to the pooled image view. Every asynchronous step below
                    // checks it so that a late result is not drawn into a view that has been
                    // reused.
                    val cancelToken = imageView.cancelToken
                    if (imageView.imageView.drawable != null) {
                        Log.debug("Image in image view is not null")
                    }
                    if (cancelToken.isCancelled) {
                        Log.debug("Image loading has been cancelled for this image")
                    }
                    parentFrameLayout.addView(imageView)
                    imageView.setFrame(item.frame)

                    imageView.setCardBackgroundColor(image.backgroundColor.color(colorMode))
                    imageView.elevation = 0f

                    when (image.mode) {
                        ImageNode.Mode.FILL -> imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                        ImageNode.Mode.FIT -> imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                        else -> {
                            // TODO: implement other modes
                        }
                    }

                    when (image.imageCrop) {
                        ImageNode.Crop.NONE -> imageView.setRadius(0f)
                        // A circle crop uses a corner radius of half the frame width in pixels,
                        // which is a full circle only when the frame is square.
                        ImageNode.Crop.CIRCLE -> imageView.setRadius((item.frame.width.dpToPixels() / 2.0).toFloat())
                    }

                    // When the token is cancelled, any Picasso request still targeting this image
                    // view is cancelled.
                    cancelToken.whenCancelled {
                        picasso.subscribeBy { it.cancelRequest(imageView.imageView) }
                    }
                    when (val content = image.content) {
                        is DisplayItem.Image.ImageContent.URL -> {
                            val url = imageURLMaker.layoutUrl(image, screenScale, image.mode.scaledImageMode)
                            url?.let {
                                picassoLruCache.subscribeBy { picassoLruCache ->
                                    val nextFrameBitmap = picassoLruCache[url.toString() + "\n"]
                                    val bitmap = nextFrameBitmap ?: picassoLruCache[url.toString()]
                                    if (bitmap != null) {
                                        imageView.imageView.setImageBitmap(bitmap)
                                    } else {
                                        // On a cache miss, an image already stored in the local
                                        // news cache is shown if the view has not been cancelled.
                                        localAsyncImageProvider.existingImage(url).subscribeBy { (existingBitmap) ->
                                            if (existingBitmap != null && !cancelToken.isCancelled) {
                                                imageView.imageView.setImageBitmap(existingBitmap)
                                            } else if (!cancelToken.isCancelled) {
                                                // Both the largest cached variant of the URL,
                                                // ignoring query parameters, and a Picasso download
                                                // are started from this branch. The code does not
                                                // order their results.
                                                localAsyncImageProvider.largestImageIgnoringQueryParameters(url).subscribeBy { (largestBitmap) ->
                                                    if (largestBitmap != null && !cancelToken.isCancelled) {
                                                        imageView.imageView.setImageBitmap(largestBitmap)
                                                        val imageAspectRatio =
                                                            largestBitmap.width.toDouble() / largestBitmap.height.toDouble()
                                                        if (!imageAspectRatio.almostEquals(
                                                                imageView.imageView.width.toDouble() / imageView.imageView.height
                                                                    .toDouble()
                                                            )
                                                        ) {
                                                            imageView.imageView.scaleType =
                                                                ImageView.ScaleType.CENTER_CROP
                                                        }
                                                    }
                                                }

                                                picasso.subscribeBy {
                                                    if (!cancelToken.isCancelled) {
                                                        // The request is tagged with the cancel token,
                                                        // decoded as RGB_565, given high priority and shown
                                                        // without a fade.
                                                        it
                                                            .load(url.toString())
                                                            .config(Bitmap.Config.RGB_565)
                                                            .priority(Picasso.Priority.HIGH)
                                                            .tag(cancelToken)
                                                            .noFade()
                                                            .into(
                                                                imageView.imageView,
                                                                object : Callback {
                                                                    // Nothing is needed on success because Picasso has
                                                                    // already set the bitmap into the image view.
                                                                    override fun onSuccess() {
                                                                    }

                                                                    // Failures are logged only for requests that were
                                                                    // not cancelled, so recycling views does not flood
                                                                    // the log.
                                                                    override fun onError(e: Exception) {
                                                                        if (!cancelToken.isCancelled) {
                                                                            Log.debug("Image loading failed")
                                                                        }
                                                                    }
                                                                }
                                                            )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        is DisplayItem.Image.ImageContent.Image -> {
                            // Content that is already a drawable is set directly, with no cache or
                            // network step.
                            imageView.imageView.setImageDrawable(content.image)
                        }
                    }
                }

                is DisplayItem.Rectangle -> {
                    val background = item.displayItem.background

                    // Each background kind picks its own pooled view type; both branches return a
                    // FrameLayout so the attach-and-frame steps below are shared.
                    val frameLayout: FrameLayout = when (background) {
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            val gradient = background.gradient

                            val gradientView: GradientView = viewPool.dequeueGradientView()
                            gradientView.setGradient(
                                gradient.startPoint,
                                gradient.endPoint,
                                gradient.type,
                                gradient.colors,
                                gradient.locations,
                                colorMode
                            )

                            gradientView
                        }

                        is DisplayItem.Rectangle.Background.Color -> {
                            val rectangleColor = background.color

                            val colorView = viewPool.dequeueView()
                            colorView.setBackgroundColor(rectangleColor.color(colorMode))

                            colorView
                        }
                    }

                    parentFrameLayout.addView(frameLayout)
                    frameLayout.setFrame(item.frame)
                }

                is DisplayItem.Styling -> {
                    val styling = item.displayItem

                    // The card is framed before it is attached, and its children are added to it
                    // after it is attached.
                    val cardView = viewPool.dequeueStyleView()
                    cardView.setFrame(item.frame)

                    cardView.setCardBackgroundColor(styling.backgroundColor.color(colorMode))

                    val borderColor = styling.borderColor
                    val borderWidth = styling.borderWidth
                    // A border is applied only when both its colour and its width are present.
                    // Otherwise the pooled card's previous border values are left untouched.
                    if (borderColor != null && borderWidth != null) {
                        cardView.borderColor = borderColor.color(colorMode)
                        cardView.borderWidth = borderWidth.toFloat().dpToPixels()
                    }

                    // A non-zero corner radius turns clipping on so children are cut to the
                    // rounded shape. A zero radius turns all three flags off, which resets a
                    // reused card.
                    if (!styling.cornerRadius.isAlmostZero()) {
                        cardView.setRadius(styling.cornerRadius.dpToPixels().toFloat())
                        cardView.clipChildren = true
                        cardView.clipToOutline = true
                        cardView.clipToPadding = true
                    } else {
                        cardView.setRadius(0f)
                        cardView.clipChildren = false
                        cardView.clipToOutline = false
                        cardView.clipToPadding = false
                    }

                    // The shadow radius becomes the card's elevation in pixels, and elevation is
                    // zero when there is no shadow.
                    cardView.elevation = styling.shadow?.radius?.dpToPixels()?.toFloat() ?: 0f

                    parentFrameLayout.addView(cardView)

                    showItems(items = item.children, parentFrameLayout = cardView, rootFrameLayout = rootFrameLayout, colorMode = colorMode)
                }

                is DisplayItem.Spacer -> {
                    // Spacer is an empty view, we can ignore rendering it
                }
            }
        }
    }

    /**
     * Top-level items must be Styling containers; any other kind throws IllegalStateException.
     */
    private fun showItem(item: PositionedItem, itemView: NewsItemView) {
        val colorMode = context.colorMode()

        when (item.displayItem) {
            is DisplayItem.Text,
            is DisplayItem.Image,
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer -> throw IllegalStateException(
                "Unexpected top-level display item in $item"
            )

            is DisplayItem.Styling -> {
                val frameLayout = viewPool.dequeueView()
                frameLayout.clipChildren = false
                frameLayout.clipToOutline = false
                frameLayout.clipToPadding = false

                itemView.addView(frameLayout)
                // The item view itself takes the item's position in the list.
                itemView.setFrame(item.frame)

                frameLayout.setFrame(item.frame)
                // The container keeps the item's size but moves to origin zero, because its parent
                // item view already sits at the item's position.
                frameLayout.setOrigin(LayoutPoint.zero)

                val styling = item.displayItem
                // Only the Styling background colour is applied to the top-level container; its
                // border, corner and shadow settings are not used here.
                frameLayout.setBackgroundColor(styling.backgroundColor.color(colorMode))

                showItems(
                    items = item.children,
                    parentFrameLayout = frameLayout,
                    rootFrameLayout = frameLayout,
                    colorMode = colorMode
                )
            }
        }
    }

    /**
     * Item views are created fresh on every call, with clipping off so content such as shadows can
     * draw past the item's bounds. Only their children come from the pool.
     */
    private fun makeView(listPositionedItem: ListPositionedItem): NewsItemView {
        val itemView = NewsItemView(context)
        itemView.clipChildren = false
        itemView.clipToOutline = false
        itemView.clipToPadding = false
        showItem(listPositionedItem.positionedItem, itemView)
        return itemView
    }

    /**
     * Builds the styling container first and then lays the provider's banner view over it, offset
     * by the top padding.
     */
    private fun makeBannerAdView(newsListIndex: NewsListIndex, listPositionedItem: ListPositionedItem.BannerAd): NewsItemView {
        val bannerAd = listPositionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val itemView = NewsItemView(context)
        showItem(listPositionedItem.positionedItem, itemView)

        val bannerAdView = bannerAdViewProvider?.bannerViewForBanner(bannerAd)
        if (bannerAdView != null) {
            // The provider may hand back a banner view that is still attached to an earlier item
            // view, and Android throws when adding a view that already has a parent, so it is
            // detached first.
            if (bannerAdView.parent != null) {
                (bannerAdView.parent as ViewGroup).removeView(bannerAdView)
            }
            val styling = listPositionedItem.positionedItem.displayItem as? DisplayItem.Styling
            val edgeInsets = styling?.padding
            // Height changes are forwarded with the row and item index and the padding, so the
            // styling controller can recompute the layout around the ad.
            bannerAdView.heightChangeListener = { height ->
                feedStylingController.bannerAdHeightChanged(newsListIndex, height, edgeInsets)
            }

            val top = edgeInsets?.top ?: 0.0

            itemView.addView(bannerAdView)
            bannerAdView.setOrigin(LayoutRect.point(0.0, top))
        }
        return itemView
    }

    // News3000ListControllerDelegate

    override fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView? {
        Assertions.assertMainThread()

        // Looks up the row first and then the item within the row. An out-of-range index gives
        // null, which is returned as null once the assertion has run.
        val item: ListPositionedItem? = layoutOutput.positionedItems.getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(item != null)

        return when (item) {
            is ListPositionedItem.BannerAd -> {
                makeBannerAdView(index, item)
            }
            else -> {
                item?.let { makeView(it) }
            }
        }
    }

    /**
     * The item view is not pooled. Only its children are returned, and the view must already be
     * detached from the list.
     */
    override fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }

        // The children are copied to a list so the loop does not walk the live child sequence
        // while children are handed back.
        for (child in view.children.toList()) {
            viewPool.returnViewHierarchy(child)
        }
    }

    /**
     * Only Styling items can supply a scroll background. Every other item, and any index that is
     * out of range, gives null.
     */
    override fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int? {
        Assertions.assertMainThread()

        val item: ListPositionedItem? = layoutOutput.positionedItems.getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(item != null)

        if (item == null) {
            return null
        }

        val displayItem = item.positionedItem.displayItem
        val colorMode = context.colorMode()
        val backgroundColorVariants = (displayItem as? DisplayItem.Styling)?.scrollBackground

        return backgroundColorVariants?.color(colorMode)
    }

    override fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        // Has the same rows-of-items shape as the layout, so indexes line up with the
        // NewsListIndex row and item used in viewAt.
        return layoutOutput.positionedItems.map { it.map { it.positionedItem.frame } }
    }

    /**
     * Checks clickable text links first, then the layout model. A string target is tried as an
     * anchor to scroll to before it is treated as a URL. Toggles and article wrappers are handled
     * last.
     */
    override fun didSelectItem(point: LayoutPoint, newsViewController: News3000ListController): SelectionItemAction {
        Assertions.assertMainThread()

        val scrollView = newsViewController.view.findViewById<NestedScrollView>(fi.selbenix.maggio.library.standalone.R.id.m_n3k_content_scroll_view)
        val widgetView = newsViewController.view as? ViewGroup
        if (scrollView != null && widgetView != null) {
            // Finds the label again from the controller's whole view tree and then reruns the span
            // lookup to get the span itself.
            val labelView = drillToTapTargetLabel(newsViewController.view, point, widgetView, scrollView)
            if (labelView != null && labelView is TextView && labelView.text is SpannedString) {
                customClickableSpanInLocation(point, widgetView, scrollView, labelView)?.let { customClickableSpan ->
                    Log.info("found url, yay! ${customClickableSpan.url}")
                    val actionForUrl = urlTapHandler(customClickableSpan.url)
                    if(actionForUrl == SelectionItemAction.NOT_HANDLED) {
                        CommonIntentLauncher.openUrl(customClickableSpan.url, context)
                        return SelectionItemAction.PRESENTED
                    }

                    return actionForUrl
                }
            }
        }

        // Roll the recursive implementation and our models together to find the deepest view at the tap location.
        val tappedItem = layoutOutput.positionedItems.flatten().firstOrNull { item ->
            item.positionedItem.frame.contains(point)
        } ?: return SelectionItemAction.NOT_HANDLED
        // Uses the first top-level item whose frame contains the tap, then drills into its
        // children. A null result means nothing was hit inside that item.
        val tappedItemTap = drillToTapTarget(tappedItem.positionedItem, point, LayoutRect.zero) ?: return SelectionItemAction.NOT_HANDLED
        when (val tapTarget = tappedItemTap.tapTarget) {
            is String -> {
                // A string that matches a "#" anchor in the layout scrolls there. Any other string
                // falls through to the URL handling below.
                val scrollTo = findPositionedItemFrame(layoutOutput.positionedItems, tapTarget)
                if (scrollTo != null) {
                    val x = scrollTo.x.dpToPixels().toInt()
                    val y = scrollTo.y.dpToPixels().toInt()
                    // Anchor frames are in points, so they are converted to pixels and the scroll
                    // moves by the difference from the current position. For example, an anchor at
                    // y 500 with scrollY already at 200 scrolls by 300.
                    scrollView.smoothScrollBy(x - scrollView.scrollX, y - scrollView.scrollY)
                    return SelectionItemAction.NAVIGATION_HANDLED
                }
            }
        }
        when (val tapTarget = tappedItemTap.tapTarget) {
            is String -> {
                val actionForUrl = urlTapHandler(tapTarget)
                if(actionForUrl == SelectionItemAction.NOT_HANDLED) {
                    CommonIntentLauncher.openUrl(tapTarget, context)
                    return SelectionItemAction.PRESENTED
                }
                return actionForUrl
            }
            is SavedArticles.Toggle -> {
                // Flips the saved state of the article behind the toggle and reports the tap as
                // handled without navigating.
                savedArticles.toggleSaved(tapTarget)
                return SelectionItemAction.INTERACTION_HANDLED
            }
            is EvaluationNamespaceArticleWrapper -> {
                // The article handler's Boolean decides between PRESENTED and NOT_HANDLED.
                return if (articleTapHandler(tapTarget.article)) {
                    SelectionItemAction.PRESENTED
                } else {
                    return SelectionItemAction.NOT_HANDLED
                }
            }
            else -> {
                return SelectionItemAction.NOT_HANDLED
            }
        }
    }

    /**
     * Created once per provider, so pooled views are reused across layouts and across appear and
     * disappear cycles.
     */
    private val viewPool: News3000ViewPool = News3000ViewPool(context)

    private val disposeBag: CompositeDisposable = CompositeDisposable()

    fun viewDidAppear() {
        // Each layout that arrives replaces the whole stored layout before listeners are told.
        // Delegate calls made afterwards index into the new rows.
        feedStylingController.positionedArticles.subscribeBy { layoutOutput ->
            this.layoutOutput = layoutOutput
            positionedArticlesChangedPublisher.onNext(Unit)
        }.disposeIn(disposeBag)

    }

    fun viewDidDisappear() {
        // Clearing the composite disposes the current subscriptions but keeps it usable, so a
        // later viewDidAppear subscription stays active.
        disposeBag.clear()
    }

    /**
     * Starts empty, so lookups before the first layout arrives find nothing: viewAt gets null and
     * taps return NOT_HANDLED.
     */
    private var layoutOutput: LayoutOutput = LayoutOutput(
        backgroundColor = null,
        positionedItems = listOf()
    )

    val positionedArticlesChangedObservable: Observable<Unit>
        get() = positionedArticlesChangedPublisher

    /**
     * Picasso and its memory cache are held as Singles, so every use above goes through
     * subscribeBy rather than a direct call.
     */
    private val picasso: Single<Picasso> = PicassoHolder.picasso
    private val picassoLruCache: Single<LruCache> = PicassoHolder.lruCache
    private val newsCache = Provider.asyncSingle { this.newsCache.single }
    /**
     * Adapts the news cache's two image lookups into the provider used by the image-loading chain
     * in showItems.
     */
    private val localAsyncImageProvider = LocalAsyncImageProvider(
        existingImage = { url ->
            newsCacheImage(newsCache) { it.existingImage(url) }
        },
        largestImageIgnoringQueryParameters = { url ->
            newsCacheImage(newsCache) { it.largestImageIgnoringQueryParameters(url) }
        },
    )
}
