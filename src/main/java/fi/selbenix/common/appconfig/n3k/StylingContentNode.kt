/*
 * Holds one styled element of the parsed configuration as expression trees plus its wrapped
 * content, with no behaviour of its own. Nullable fields may be absent, while columnSpan, content,
 * bindings and squeezeOrder must always be supplied.
 */
package fi.selbenix.common.appconfig.n3k

data class StylingContentNode(
    val anchor: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val cornerRadius: ExpressionTreeNode?,
    val columnSpan: ExpressionTreeNode,
    val content: ContainerContentNode,
    val float: FloatSide?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val minHeight: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val scrollBackgroundColor: ExpressionTreeNode?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * One entry of positionSwitch, pairing a condition expression with an x and a y, either of
     * which may be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
