package fi.selbenix.common.appconfig.n3k

/**
 * Joins the texts of each element of the source list, with the separator between them.
 */
data class TextNodeJoin(
    val source: ExpressionTreeNode,
    val separator: ExpressionTreeNode,
    val each: List<TextNode>,
)
