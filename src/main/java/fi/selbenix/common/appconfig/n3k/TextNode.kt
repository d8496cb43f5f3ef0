/*
 * Describes one text element as expression trees: its content, required style expression,
 * position, size, padding, link, tap target and condition-bound alternative positions.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * The text comes from source, join or concatenate, the first one set.
 */
data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val concatenate: List<TextNode>?,
    val firstBaseline: ExpressionTreeNode?,
    val format: String?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val join: TextNodeJoin?,
    val link: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val source: ExpressionTreeNode?,
    val tapTarget: ExpressionTreeNode?,
    val textStyle: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * Null only when source, join and concatenate are all unset. Source wins over join, and join
     * over concatenate, so an empty concatenate list still counts as content.
     */
    val content: Any?
        get() = source ?: join ?: concatenate

    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val firstBaseline: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
