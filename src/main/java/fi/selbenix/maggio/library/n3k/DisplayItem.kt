/*
 * Models the items a layout produces: text, images, rectangles, styled containers that hold child
 * items, and a spacer. Text, Image, Rectangle and Styling also implement the EvaluationNamespace
 * get operator, so expressions can read values such as width or height by name. The base class
 * reads id and size through type checks over the subtypes and can return a copy with its height
 * clamped to a limit. Because Styling holds a list of child DisplayItems, items form a tree.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

import kotlin.math.max
import kotlin.math.min

sealed class DisplayItem {
    /**
     * Each subtype supplies its own value, and Spacer always returns null.
     */
    abstract val tapTarget: Any?

    val nodeId: String?
        get() {
            // Resolved by a type check on each subtype. Spacer has no id and gives null, and any
            // subtype not listed here throws NotImplementedError.
            return when {
                this is Text -> { this.id }
                this is Image -> { this.id }
                this is Rectangle -> { this.id }
                this is Styling -> { this.id }
                this is Spacer -> { null }
                else -> { throw NotImplementedError() }
            }
        }

    /**
     * Styling and Spacer give null even though Styling has its own width and height fields, so
     * callers must handle null.
     */
    val nodeSize: Size?
        get() {
            return when {
                this is Text -> { this.size }
                this is Image -> { this.size }
                this is Rectangle -> { this.size }
                this is Styling -> { null }
                this is Spacer -> { null }
                else -> { throw NotImplementedError() }
            }
        }

    /**
     * Returns a new item whose height is clamped to the range 0 to limit, with width unchanged.
     * With height 120 and limit 80 the result is 80, with height 50 it stays 50, and a negative
     * limit gives 0. Styling and Spacer come back unchanged. Copies are rebuilt with positional
     * constructor calls, so adding or reordering a constructor field means updating these calls
     * too.
     */
    fun limitHeight(limit: Double): DisplayItem {
        return when {
            this is Image -> {
                Image(backgroundColor, content, id, midY, mode, imageCrop, padding, positionSwitch, Size(size.width, max(0.0, min(size.height, limit))), sizeParameters, tapTarget, x, y)
            }
            this is Rectangle -> {
                Rectangle(background, id, midY, positionSwitch, Size(size.width, max(0.0, min(size.height, limit))), tapTarget, x, y)
            }
            this is Styling -> {
                this
            }
            this is Text -> {
                // Only the size changes here; textFirstBaseline and textLastBaseline are carried
                // over even if the new height cuts the text off.
                Text(backgroundColor, id, firstBaseline, fontDescriptor, foregroundColor, letterSpacing, lineHeightMultiplier,
                        lineSpacing, midY, padding, positionSwitch, Size(size.width, max(0.0, min(size.height, limit))), tapTarget, spannableString, textFirstBaseline, textLastBaseline, x, y)
            }
            this is Spacer -> {
                this
            }
            else -> {
                throw NotImplementedError()
            }
        }
    }

    data class Text(
            val backgroundColor: DisplayColorVariants,
            val id: String?,
            val firstBaseline: ExpressionTreeNode?,
            val fontDescriptor: FontDescriptor,
            val foregroundColor: DisplayColorVariants,
            val letterSpacing: Double,
            val lineHeightMultiplier: Double,
            val lineSpacing: Double,
            val midY: ExpressionTreeNode?,
            val padding: EdgeInsets,
            val positionSwitch: List<TextNode.ConditionalPositionNode>?,
            val size: Size,
            override val tapTarget: Any?,
            val spannableString: SpannableString,
            val textFirstBaseline: Double,
            val textLastBaseline: Double,
            val x: ExpressionTreeNode?,
            val y: ExpressionTreeNode?
    ): DisplayItem(), EvaluationNamespace {
        /**
         * Gives sizes by name for expression evaluation, and any other name gives null. The padded
         * variants add the padding's extent, so width 100 with padding.width 16 gives 116.
         */
        override operator fun get(name: String): Any? {
            return when (name) {
                "height" -> {
                    size.height
                }
                "width" -> {
                    size.width
                }
                "widthWithPadding" -> {
                    size.width + padding.width
                }
                "heightWithPadding" -> {
                    size.height + padding.height
                }
                else -> {
                    null
                }
            }
        }
    }

    data class Image(
            val backgroundColor: DisplayColorVariants,
            val content: ImageContent,
            val id: String?,
            val midY: ExpressionTreeNode?,
            val mode: ImageNode.Mode,
            val imageCrop: ImageNode.Crop,
            val padding: EdgeInsets,
            val positionSwitch: List<ImageNode.ConditionalPositionNode>?,
            val size: Size,
            val sizeParameters: ImageNode.SizeParameters,
            override val tapTarget: Any?,
            val x: ExpressionTreeNode?,
            val y: ExpressionTreeNode?
    ): DisplayItem(), EvaluationNamespace {
        /**
         * Content is either a URL to load or a Drawable already in memory.
         */
        sealed class ImageContent {
            data class URL(val url: java.net.URL): ImageContent()

            data class Image(val image: Drawable): ImageContent()
        }

        /**
         * Non-null only for URL content, and image below is non-null only for Image content, so
         * exactly one of the two is set. The smart cast works because content is a val.
         */
        val url: java.net.URL?
            get() {
                if (this.content is ImageContent.URL) {
                    return this.content.url
                }

                return null
            }

        val image: Drawable?
            get() {
                if (this.content is ImageContent.Image) {
                    return this.content.image
                }

                return null
            }

        /**
         * Only plain width and height are exposed, with no padded variants as Text has.
         */
        override operator fun get(name: String): Any? {
            return when (name) {
                "height" -> {
                    size.height
                }
                "width" -> {
                    size.width
                }
                else -> {
                    null
                }
            }
        }
    }

    data class Rectangle(
            val background: Background,
            val id: String?,
            val midY: ExpressionTreeNode?,
            val positionSwitch: List<RectangleNode.ConditionalPositionNode>?,
            val size: Size,
            override val tapTarget: Any?,
            val x: ExpressionTreeNode?,
            val y: ExpressionTreeNode?
    ): DisplayItem(), EvaluationNamespace {
        /**
         * Fill is either a solid color variant or a gradient.
         */
        sealed class Background {
            data class Color(val color: DisplayColorVariants): Background()
            data class Gradient(val gradient: DisplayGradient): Background()
        }

        override operator fun get(name: String): Any? {
            return when (name) {
                "height" -> {
                    size.height
                }
                "width" -> {
                    size.width
                }
                else -> {
                    null
                }
            }
        }
    }

    /**
     * anchor is the only var. Because this is a data class, changing it also changes equals and
     * hashCode, so a Styling should not be mutated while it is a key in a hashed collection.
     */
    data class Styling(
            var anchor: String?,
            val backgroundColor: DisplayColorVariants,
            val bindings: List<Map<String, ExpressionTreeNode>>,
            val borderColor: DisplayColorVariants?,
            val borderWidth: Double?,
            val childLayout: ChildLayout,
            val cornerRadius: Double,
            val children: List<DisplayItem>,
            val columnSpan: Int,
            val float: FloatSide?,
            val height: Double?,
            val id: String?,
            val listLayoutStyle: NewsListCellLayoutStyle?,
            val maxY: ExpressionTreeNode?,
            val minHeight: ExpressionTreeNode?,
            val padding: EdgeInsets,
            val positionSwitch: List<StylingContentNode.ConditionalPositionNode>?,
            val scrollBackground: DisplayColorVariants?,
            val shadow: DisplayShadow?,
            val sizingNames:  Map<String, Any> = mapOf(),
            val squeezeOrder: List<String>,
            override val tapTarget: Any?,
            val width: Double?,
            val x: ExpressionTreeNode?,
            val y: ExpressionTreeNode?
    ): DisplayItem(), EvaluationNamespace {
        /**
         * renderWidth becomes width, and sizingNames keeps its default empty map.
         */
        companion object {
            /**
             * A plain container of the children: clear, with no padding, border, id or position
             * of its own.
             */
            fun makeWithDefaults(
                children: List<DisplayItem>,
                childLayout: ChildLayout,
                columnSpan: Int,
                renderWidth: Double? = null,
                itemListLayoutStyle: NewsListCellLayoutStyle?,
            ): Styling = Styling(
                anchor = null, backgroundColor = DisplayColorVariants.clear, bindings = emptyList(), borderColor = null,
                borderWidth = null, childLayout = childLayout, cornerRadius = 0.0, children = children,
                columnSpan = columnSpan, float = null, height = null, id = null, listLayoutStyle = itemListLayoutStyle,
                maxY = null, minHeight = null, padding = EdgeInsets.zero, positionSwitch = null, scrollBackground = null,
                shadow = null, squeezeOrder = emptyList(), tapTarget = null, width = renderWidth, x = null, y = null,
            )
        }

        /**
         * Children are either stacked vertically or flowed horizontally with the given alignment.
         */
        sealed class ChildLayout {
            object LinearVertical: ChildLayout()

            data class FlowHorizontal(val flowAlignment: FlowAlignment): ChildLayout()
        }

        /**
         * Values come back in mixed types: x and y are expression nodes, while width and height
         * are plain doubles. Any of them may be null, and unknown names also give null.
         */
        override operator fun get(name: String): Any? {
            return when (name) {
                "x" -> {
                    x
                }
                "y" -> {
                    y
                }
                "width" -> {
                    width
                }
                "height" -> {
                    height
                }
                else -> {
                    null
                }
            }
        }
    }

    /**
     * Singleton with no id, size or tap target, and limitHeight returns it as is.
     */
    object Spacer: DisplayItem() {
        override val tapTarget: Any?
            get() = null
    }
}
