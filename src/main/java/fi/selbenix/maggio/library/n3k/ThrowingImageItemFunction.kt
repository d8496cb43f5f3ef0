/*
 * Turns an image layout node into a DisplayItem.Image for one evaluation context, or returns null
 * when the node is excluded or no source or height can be found. invoke first writes the available
 * size into the namespace. It then evaluates the background color and the source, and picks image
 * content from the source or, for articles, from a fallback image. Width is resolved before height
 * because the height branches divide the chosen width. A finished item with an id is stored in the
 * namespace under that id.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import java.net.URL

/**
 * The layout inputs are fixed at construction, and every invoke evaluates the node's expressions
 * again against the context it is given.
 */
internal class ThrowingImageItemFunction(
    private val node: ImageNode,
    private val calculator: SizeCalculator,
    private val namespace: SplitNamespace,
    private val itemInfo: ItemInfo?,
    private val availableWidth: Double,
    private val availableHeight: Double?,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Image? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Image? {
        // isFallback marks the placeholder image used when the node has no usable source
        class ImageSelectionInfo(val imageContent: DisplayItem.Image.ImageContent, val isFallback: Boolean = false)

        fun evaluate(expression: ExpressionTreeNode): Any? {
            return fi.selbenix.maggio.library.n3k.evaluate(expression, evaluationContext)
        }

        fun forceAsRoundedDouble(source: SizeCalculator, value: Any): Double {
            return source.rounder(value.forceAsDouble())
        }

        fun Drawable.toImageSelectionInfo(): ImageSelectionInfo =
            ImageSelectionInfo(imageContent = DisplayItem.Image.ImageContent.Image(this))

        fun URL.toImageSelectionInfo(): ImageSelectionInfo =
            ImageSelectionInfo(imageContent = DisplayItem.Image.ImageContent.URL(this), isFallback = false)

        // An excluded node returns here, before the namespace is changed, so it writes neither
        // available size.
        if (!node.includeIf.evaluateIncludeIf(calculator.log, evaluationContext)) return null

        // Exposes the available size to the expressions of this node
        namespace.modifySelf { ns ->
            availableHeight?.let { ns["availableHeight"] = it }
            ns["availableWidth"] = availableWidth
        }

        // This is null when the node has no color expression or it evaluates to null, and the item
        // then gets the clear color.
        val backgroundColor = node.backgroundColor?.let { evaluate(it) }?.let { calculator.color(it) }
        val evaluatedSource = evaluate(node.source)

        // Sources are tried in order: URL, String, Drawable, then drawable wrapper. A String that
        // does not parse as a URL falls through because runCatching absorbs the exception. A
        // non-article item with no usable source, or an article whose placeholder is omitted, ends
        // at the final warning and returns null.
        val imageInfo =
            (evaluatedSource as? URL)?.toImageSelectionInfo()
                ?: (evaluatedSource as? String)?.let { runCatching { URL(it) }.getOrNull()?.toImageSelectionInfo() }
                ?: (evaluatedSource as? Drawable)?.toImageSelectionInfo()
                ?: (evaluatedSource as? EvaluationNamespaceDrawableWrapper)?.drawable?.toImageSelectionInfo()
                ?: (itemInfo as? ItemInfo.Article)
                    ?.takeIf { !layoutModifiers.shouldOmitPlaceholder(it.info.article.originalIndex) }
                    ?.let {
                        // The return inside the else branch leaves invoke itself, because let is
                        // inline. Any other result of fallbackImage, null included, drops the
                        // whole item.
                        when (val fallbackImage = calculator.optionalEvaluate(
                            node.fallbackImage,
                            node,
                            "fallbackImage",
                            namespace)) {
                            is Drawable -> {
                                ImageSelectionInfo(imageContent = DisplayItem.Image.ImageContent.Image(fallbackImage),
                                                   isFallback = true)
                            }

                            is EvaluationNamespaceDrawableWrapper -> {
                                ImageSelectionInfo(imageContent = DisplayItem.Image.ImageContent.Image(fallbackImage.drawable),
                                                   isFallback = true)
                            }

                            else -> {
                                calculator.log.warn("No source or fallback image found for article")
                                return null
                            }
                        }
                    }
                ?: run {
                    calculator.log.warn("No source image found")
                    return null
                }

        val imageContent = imageInfo.imageContent

        // The priority is the explicit width, then the scaled intrinsic width of a non-fallback
        // drawable, then availableWidth. URL content and fallback images therefore fill
        // availableWidth unless a width is given.
        val width =
            calculator.optionalEvaluate(node.width, node, "width", namespace)
                ?.let { forceAsRoundedDouble(calculator, it) }
                ?: availableWidth.takeIf { !imageInfo.isFallback }
                    ?.let { (imageContent as? DisplayItem.Image.ImageContent.Image)?.image }
                    ?.let { calculator.scaler.scalePixels(it.intrinsicWidth.toDouble()) }
                ?: availableWidth

        val height =
            calculator.optionalEvaluate(node.height, node, "height", namespace)
                ?.let { forceAsRoundedDouble(calculator, it) }
                ?: (imageContent as? DisplayItem.Image.ImageContent.Image)?.image
                    ?.let {
                        // A drawable keeps its aspect ratio at the chosen width. With width 300
                        // and scaled intrinsic size 150x100, this gives 300 / 150 * 100 = 200
                        // before rounding. The branch also applies to fallback drawables.
                        calculator.rounder((width / calculator.scaler.scalePixels(it.intrinsicWidth.toDouble()) * calculator.scaler.scalePixels(
                            it.intrinsicHeight.toDouble())))
                    }
                ?: (itemInfo as? ItemInfo.Article)
                    ?.info?.article
                    ?.let { article ->
                        if (article.imageWidth > 0 && article.imageHeight > 0) {
                            // This is reached only for URL content. An article image of 1200x800
                            // gives ratio 1.5, so width 300 yields 200. Zero or negative article
                            // dimensions skip to the warning.
                            val aspectRatio = article.imageWidth.toDouble() / article.imageHeight
                            calculator.rounder(width / aspectRatio)
                        } else
                            null
                    }
                ?: run {
                    calculator.log.warn("Couldn't determine height for image", null)
                    return null
                }

        // A NaN height here would come from the ratio arithmetic above.
        RAssert.assert(!height.isNaN())

        // Padding is rounded with the same rounder as the size, and defaults to zero insets when
        // none is given.
        val padding = node.padding?.let { calculator.edgeInsets(it, namespace) }?.rounded(calculator.rounder)
            ?: EdgeInsets.zero

        val image =
            DisplayItem.Image(backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                              content = imageContent,
                              id = node.id,
                              midY = node.midY,
                              mode = node.mode,
                              imageCrop = node.imageCrop,
                              padding = padding,
                              positionSwitch = node.positionSwitch,
                              size = Size(width = width, height = height),
                              sizeParameters = node.sizeParameters,
                              tapTarget = node.tapTarget?.let { evaluate(it) },
                              x = node.x,
                              y = node.y)

        image.id?.let { namespace[it] = image }

        return image
    }
}
