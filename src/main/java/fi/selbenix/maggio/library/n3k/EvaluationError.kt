/*
 * Errors raised while evaluating expressions and macros. Each case carries the offending node or
 * value, so a log can show what failed.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import kotlin.reflect.KClass

/**
 * Raised while evaluating expressions and macros.
 */
sealed class EvaluationError : Exception() {
    /**
     * expected and actual are descriptions, with actual being a class name or "null".
     */
    data class BadExpressionType(val node: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()
    data class IncompleteValue(val type: KClass<*>, val property: String) : EvaluationError()
    data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()
    data class FontNotFound(val family: String, val style: FontStyle, val weight: Int) : EvaluationError()
    data class NotCallable(val node: ExpressionTreeNode, val value: Any) : EvaluationError()
}
