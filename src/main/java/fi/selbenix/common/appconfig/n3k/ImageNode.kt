/*
 * An image element of the layout whose source, size, position and tap target are unevaluated
 * expressions.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val imageCrop: Crop,
    val includeIf: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * JSON strings are lowercase, e.g. "fit" reads as FIT.
     */
    enum class Mode {
        @SerializedName("fill") FILL,
        @SerializedName("fit") FIT,
    }

    enum class Crop {
        @SerializedName("none") NONE,
        @SerializedName("circle") CIRCLE,
    }

    /**
     * Which size is asked of the image server: the screen's, the laid out one, or none.
     */
    enum class SizeParameters {
        /**
         * "screen" maps to SCREEN, "layout" to LAYOUT and "none" to NONE.
         */
        @SerializedName("screen") SCREEN,
        @SerializedName("layout") LAYOUT,
        @SerializedName("none") NONE,
    }

    /**
     * A condition together with its own optional x, y and midY; this type is separate from
     * RectangleNode's one of the same shape.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
