package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

/**
 * if(condition, then, else): only the chosen branch is evaluated; without an else branch a false
 * condition gives null.
 */
internal object If : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2 && args.size != 3) {
            throw RunError.BadNumberOfArguments(3, args.size)
        }
        // The condition must be a Boolean itself; null or any other value is a conversion failure,
        // with no truthiness.
        val condition = evaluate(args[0], context)
        val isTrue = condition as? Boolean ?: throw RunError.ParameterConversionFailure(0, condition, Boolean::class.toString())
        // Only the chosen branch is evaluated, so errors or side effects in the other branch never
        // happen.
        return if (isTrue) evaluate(args[1], context) else args.getOrNull(2)?.let { evaluate(it, context) }
    }
}
