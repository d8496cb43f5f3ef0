/*
 * Errors raised while running expression functions: a wrong argument count, an argument or result
 * of the wrong type, or a missing value required by an expression.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

sealed class RunError: Exception() {
    data class BadNumberOfArguments(val expected: Int, val count: Int): RunError()
    /**
     * `index` is the zero-based argument position, and `expectedType` is a class's string form.
     */
    data class ParameterConversionFailure(val index: Int, val value: Any?, val expectedType: String): RunError()
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String): RunError()
    data class MissingRequiredValue(val expression: ExpressionTreeNode): RunError()
}
