/*
 * Walks an expression tree and evaluates it against the context's namespace, which resolves both
 * names and callees. A Macro gets the raw argument nodes, while an AnyFunc gets their values.
 * Operators are split: short-circuit ones first, then comparisons, then null-propagating
 * arithmetic that keeps Int results whole where it can. The helpers then convert a result to a
 * Boolean or Double, and throw RunError when they cannot.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import java.util.Date

/**
 * Evaluates an expression. Arithmetic with a null operand gives null; "+" also joins strings;
 * "&&", "||" and "??" evaluate their right side only when it decides the result.
 */
internal fun evaluate(node: ExpressionTreeNode, context: EvaluationContext): Any? {
    return when (node) {
        is ExpressionTreeNode.Literal -> node.value
        is ExpressionTreeNode.ListLiteral -> node.elements.map { evaluate(it, context) }
        is ExpressionTreeNode.Name -> context.namespace.value(node.path)
        is ExpressionTreeNode.Operation -> operation(node, context)
        is ExpressionTreeNode.Call -> {
            // The callee is looked up by its path, like any name; an AnyFunc's arguments are all
            // evaluated, left to right, before it runs.
            when (val callee = context.namespace.value(node.function.path)) {
                is Macro -> callee.run(node.args, context)
                is AnyFunc -> callee.run(node.args.map { evaluate(it, context) })
                // A name that has no value and a value that cannot be called raise different
                // errors.
                null -> throw EvaluationError.MissingValue(node.function)
                else -> throw EvaluationError.NotCallable(node.function, callee)
            }
        }
    }
}

/**
 * The extension and the top-level function would otherwise compile to the same JVM signature,
 * because the receiver becomes the first parameter; the same holds for each pair below.
 */
@JvmName("evaluateExtension")
internal fun ExpressionTreeNode.evaluate(context: EvaluationContext): Any? = evaluate(this, context)

/**
 * Like evaluate, but a null result is an error.
 */
internal fun requireEvaluate(node: ExpressionTreeNode, context: EvaluationContext): Any =
    evaluate(node, context) ?: throw RunError.MissingRequiredValue(node)

@JvmName("requireEvaluateExtension")
internal fun ExpressionTreeNode.requireEvaluate(context: EvaluationContext): Any = requireEvaluate(this, context)

/**
 * The expression must give a Boolean; anything else, null included, is an error.
 */
internal fun evaluateConditional(node: ExpressionTreeNode, context: EvaluationContext): Boolean {
    val value = evaluate(node, context)
    // There is no truthiness: 1 or "true" fails the same way as null.
    return value as? Boolean ?: throw RunError.ReturnValueConversionFailure(value, Boolean::class.toString())
}

@JvmName("evaluateConditionalExtension")
internal fun ExpressionTreeNode.evaluateConditional(context: EvaluationContext): Boolean = evaluateConditional(this, context)

/**
 * No condition includes the node; a condition that fails to evaluate is logged and excludes it.
 */
internal fun evaluateIncludeIf(node: ExpressionTreeNode?, log: StylingLog, context: EvaluationContext): Boolean {
    // A missing condition includes the node without evaluating anything.
    node ?: return true
    return try {
        evaluateConditional(node, context)
    } catch (e: Exception) {
        log.warn("Error evaluating includeIf", e, mapOf("expression" to node))
        false
    }
}

@JvmName("evaluateIncludeIfExtension")
internal fun ExpressionTreeNode?.evaluateIncludeIf(log: StylingLog, context: EvaluationContext): Boolean =
    evaluateIncludeIf(this, log, context)

/**
 * Any Number converts, Int and Double alike; a String such as "3" gives null, because nothing is
 * parsed.
 */
internal fun asDouble(value: Any?): Double? = (value as? Number)?.toDouble()

@JvmName("asDoubleExtension")
internal fun Any?.asDouble(): Double? = asDouble(this)

internal fun forceAsDouble(value: Any?): Double =
    asDouble(value) ?: throw RunError.ReturnValueConversionFailure(value, Double::class.toString())

@JvmName("forceAsDoubleExtension")
internal fun Any?.forceAsDouble(): Double = forceAsDouble(this)

private fun operation(node: ExpressionTreeNode.Operation, context: EvaluationContext): Any? {
    // The report names the offending value's class, or "null" when there is no value.
    fun badType(value: Any?, expected: String): Nothing =
        throw EvaluationError.BadExpressionType(node, expected, value?.let { it::class.toString() } ?: "null")

    fun bool(operand: ExpressionTreeNode): Boolean {
        val value = evaluate(operand, context)
        return value as? Boolean ?: badType(value, "Boolean")
    }

    // These return before both operands are evaluated eagerly below; moving them after that step
    // would evaluate sides they are meant to skip.
    when (node.operator) {
        ExpressionOperator.AND -> return bool(node.lhs) && bool(node.rhs)
        ExpressionOperator.OR -> return bool(node.lhs) || bool(node.rhs)
        ExpressionOperator.NIL_COALESCE -> return evaluate(node.lhs, context) ?: evaluate(node.rhs, context)
        else -> {}
    }

    val lhs = evaluate(node.lhs, context)
    val rhs = evaluate(node.rhs, context)
    return when (node.operator) {
        // Numbers compare by their Double value, so 1 == 1.0 is true, although the Int and Double
        // themselves differ.
        ExpressionOperator.EQUALS -> areEqual(lhs, rhs)
        ExpressionOperator.NOT_EQUALS -> !areEqual(lhs, rhs)
        ExpressionOperator.LT, ExpressionOperator.GT, ExpressionOperator.LTE, ExpressionOperator.GTE -> {
            val comparison = when {
                // Mixed numeric types compare as Doubles, so 2 < 2.5 is true; strings compare
                // lexicographically and dates chronologically.
                lhs is Number && rhs is Number -> lhs.toDouble().compareTo(rhs.toDouble())
                lhs is String && rhs is String -> lhs.compareTo(rhs)
                lhs is Date && rhs is Date -> lhs.compareTo(rhs)
                else -> badType(if (lhs is Number || lhs is String || lhs is Date) rhs else lhs, "comparable values of one type")
            }
            when (node.operator) {
                ExpressionOperator.LT -> comparison < 0
                ExpressionOperator.GT -> comparison > 0
                ExpressionOperator.LTE -> comparison <= 0
                else -> comparison >= 0
            }
        }
        else -> {
            // Nulls propagate before any string joining, so null + "a" is null, not "nulla".
            if (lhs == null || rhs == null) return null
            // One String side turns addition into joining: 2 + "px" gives "2px".
            if (node.operator == ExpressionOperator.ADDITION && (lhs is String || rhs is String)) {
                return lhs.toString() + rhs.toString()
            }
            // badType never returns, so lhs and rhs count as Number from here on.
            if (lhs !is Number) badType(lhs, "Number")
            if (rhs !is Number) badType(rhs, "Number")
            // Whole numbers stay whole, except in division.
            if (lhs is Int && rhs is Int && node.operator != ExpressionOperator.DIVISION) {
                when (node.operator) {
                    ExpressionOperator.ADDITION -> lhs + rhs
                    ExpressionOperator.SUBTRACTION -> lhs - rhs
                    else -> lhs * rhs
                }
            } else {
                val l = lhs.toDouble()
                val r = rhs.toDouble()
                when (node.operator) {
                    ExpressionOperator.ADDITION -> l + r
                    ExpressionOperator.SUBTRACTION -> l - r
                    ExpressionOperator.MULTIPLICATION -> l * r
                    else -> l / r
                }
            }
        }
    }
}

/**
 * Both arithmetic equality operators go through this, so numeric equality ignores the boxed type.
 */
private fun areEqual(lhs: Any?, rhs: Any?): Boolean =
    if (lhs is Number && rhs is Number) lhs.toDouble() == rhs.toDouble() else lhs == rhs
