/*
 * Read from a layout object's "rectangle" key; unlike ImageNode, its height is non-null.
 */
package fi.selbenix.common.appconfig.n3k

data class RectangleNode(
    val backgroundColor: ExpressionTreeNode?,
    val gradient: ParsedGradient?,
    val height: ExpressionTreeNode,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * Has the same shape as ImageNode.ConditionalPositionNode but is a separate type.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
