package fi.selbenix.common.appconfig.n3k

/**
 * A padding given as an amount with a unit, e.g. {"amount": 8, "unit": "pt"}, or as an expression,
 * e.g. {"expr": ..}.
 */
sealed class ParsedPadding {
    /**
     * A bare JSON number also reads as a Value in PT.
     */
    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()

    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()
}
