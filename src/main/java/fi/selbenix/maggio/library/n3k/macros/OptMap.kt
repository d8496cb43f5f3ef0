/*
 * Macro that applies an expression to an optional value. If the first argument evaluates to null,
 * it returns null without evaluating the second. Otherwise the value is bound as "optValue" in an
 * overlay namespace, and the second argument's result is returned unchanged.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object OptMap : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, count = args.size)
        }
        
        val input = evaluate(args[0], context) ?: return null
        
        val newContext = context.withOverlayNamespace(MapNamespace(mapOf("optValue" to input)))
        return evaluate(args[1], newContext)
    }
}
