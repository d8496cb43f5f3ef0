package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * Called with its unevaluated arguments, so it decides what to evaluate and in which names.
 */
interface Macro {
    /**
     * The result becomes the call's value; null is allowed.
     */
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}
