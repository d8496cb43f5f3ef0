package fi.selbenix.common.appconfig.n3k

/**
 * The layout of an item whose conditional holds.
 */
data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode,
)
