/*
 * Macro that returns the last list element for which a predicate expression evaluates to true, or
 * null if none match. Every element is first converted to an evaluation namespace. The list is
 * then scanned from the end, binding each namespace as "element" for the predicate, and the scan
 * stops at the first match.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

internal object LastWhere : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, count = args.size)
        }
        
        val value = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val elements = value as? List<*> ?: throw RunError.ParameterConversionFailure(0, value, expectedType = "List<*>")
        
        // All elements are converted before any predicate runs, so a null element, or one whose
        // asNamespace() gives null, fails the call even if a later one would match.
        val elementNamespaces: List<EvaluationNamespace> = elements.map { element ->
            element?.asNamespace() ?: throw RunError.ParameterConversionFailure(0, value, expectedType = "List<EvaluationNamespace>")
        }
        
        for (element in elementNamespaces.reversed()) {
            val localContext = context.withOverlayNamespace(
                MapNamespace(mapOf("element" to element))
            )

            val result = evaluate(args[1], localContext)
            val boolResult = result as? Boolean ?: throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())
            
            if (boolResult) {
                // Returns the converted namespace, not the raw list element.
                return element
            }
        }
        
        return null
    }
}
