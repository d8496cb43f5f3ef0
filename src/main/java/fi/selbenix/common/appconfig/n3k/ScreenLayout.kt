package fi.selbenix.common.appconfig.n3k

/**
 * The column grid of a screen whose conditional holds; lengths are in points.
 */
data class ScreenLayout(
    val backgroundColor: ExpressionTreeNode?,
    val columnSpacing: Double,
    val conditional: ExpressionTreeNode,
    val horizontalMargin: Double,
    val numberOfColumns: Int,
    val topMargin: Double,
)
