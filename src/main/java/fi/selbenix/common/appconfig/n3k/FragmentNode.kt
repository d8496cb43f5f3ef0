package fi.selbenix.common.appconfig.n3k

/**
 * Lays out the fragment layout whose name source gives.
 */
data class FragmentNode(
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
)
