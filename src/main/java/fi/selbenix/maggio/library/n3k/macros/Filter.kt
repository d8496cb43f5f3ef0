/*
 * Macro that keeps the list elements for which a predicate expression evaluates to true. The first
 * argument must evaluate to a list. The second is evaluated once per element, with that element
 * bound as "element" in an overlay namespace. Element order is kept, and a non-Boolean predicate
 * result aborts the whole call.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object Filter : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, count = args.size)
        }
        
        val value = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val elements = value as? List<*> ?: throw RunError.ParameterConversionFailure(0, value, expectedType = "List<*>")
        
        val transformed = mutableListOf<Any?>()
        
        for (element in elements) {
            val localContext = context.withOverlayNamespace(
                MapNamespace(mapOf("element" to element))
            )

            val result = evaluate(args[1], localContext)
            // A null result also fails here, because as? Boolean yields null.
            val boolResult = result as? Boolean ?: throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())
            
            if (boolResult) {
                transformed.add(element)
            }
        }
        
        return transformed
    }
}
