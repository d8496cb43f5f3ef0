package fi.selbenix.common.appconfig.n3k

/**
 * A text style made of expressions; what it leaves out comes from its base text style.
 */
data class TextStyleTemplate(
    val alignment: ExpressionTreeNode?,
    val base: ExpressionTreeNode?,
    val color: ExpressionTreeNode?,
    val extraHeight: ExpressionTreeNode?,
    val family: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode?,
    val style: ExpressionTreeNode?,
    val weight: ExpressionTreeNode?,
)
