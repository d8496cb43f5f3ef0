package fi.selbenix.maggio.library.n3k

/**
 * Makes contexts that share the given one's services but evaluate in another namespace.
 */
internal class PlaceCalc(private val context: DefaultContext) : (EvaluationNamespace) -> EvaluationContext {
    /**
     * The copy keeps every service of the given context; only the namespace is replaced.
     */
    override fun invoke(namespace: EvaluationNamespace): EvaluationContext = context.copy(namespace = namespace)
}

/**
 * The context is captured as it is now; each call gives a new function.
 */
internal fun layoutSelectorBlock(context: DefaultContext): (EvaluationNamespace) -> EvaluationContext = PlaceCalc(context)
