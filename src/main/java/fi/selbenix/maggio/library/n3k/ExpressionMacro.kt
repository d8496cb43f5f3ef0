package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A template whose body is an expression: the arguments are evaluated in the caller's names and
 * bound to the parameters while the body is evaluated.
 */
internal data class ExpressionMacro(
    val body: ExpressionTreeNode,
    val params: List<String>,
) : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != params.size) {
            throw RunError.BadNumberOfArguments(params.size, args.size)
        }
        // Arguments are evaluated once, in the caller's names, before the body runs.
        val argValues = args.map { evaluate(it, context) }
        // Parameters shadow caller names only inside the body; a repeated parameter name takes its
        // last argument.
        return evaluate(body, context.withOverlayNamespace(MapNamespace(params.zip(argValues).toMap())))
    }
}
