package fi.selbenix.common.appconfig.n3k

/**
 * Read from {"value": {..}} or {"expression": ..}.
 */
sealed class TextStyle {
    data class Value(val value: TextStyleValue) : TextStyle()

    /**
     * The style comes from an expression rather than from fixed values.
     */
    data class Expression(val expr: ExpressionTreeNode) : TextStyle()
}
