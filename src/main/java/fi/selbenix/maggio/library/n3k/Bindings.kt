package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * Names bound for a node and its children.
 */
internal class Bindings(private val names: Map<String, Any?>) {
    /**
     * Runs the block in a namespace that has the bound names over the given one. What the block
     * sets there, other than the bound names, is set in the given namespace afterwards.
     */
    fun <T> run(namespace: SplitNamespace, block: (SplitNamespace) -> T): T {
        // The bound names are copied, so the block cannot change this Bindings' own map.
        val inner = SplitNamespace(namespace, names.toMutableMap())
        try {
            return block(inner)
        } finally {
            // Runs in finally, so values set before an exception still reach the outer namespace.
            for ((key, value) in inner.getAllLocalValues()) {
                // Bound names stay local: setting one inside neither leaks out nor overwrites the
                // outer value.
                if (!names.containsKey(key)) {
                    namespace[key] = value
                }
            }
        }
    }

    companion object {
        fun makeWithNames(names: Map<String, Any?>, context: EvaluationContext): Bindings = Bindings(names)

        /**
         * Each map of the spec is evaluated in the names that the maps before it bound. A binding
         * that fails to evaluate is logged and left out.
         */
        fun tryWithSpecBindings(
            specBindings: List<Map<String, ExpressionTreeNode>>?,
            log: StylingLog,
            context: EvaluationContext,
        ): Bindings {
            val names = mutableMapOf<String, Any?>()
            for (map in specBindings.orEmpty()) {
                // A snapshot of the names bound so far. Names in the same map do not see each
                // other: [{a: 1}, {b: a + 1}] binds b to 2, but [{a: 1, b: a + 1}] evaluates b
                // without this a.
                val scope = context.withOverlayNamespace(MapNamespace(names.toMap()))
                for ((name, expression) in map) {
                    try {
                        // A later binding of the same name replaces the earlier one.
                        names[name] = evaluate(expression, scope)
                    } catch (e: Exception) {
                        // A failed name is left unbound, and the other bindings still evaluate.
                        log.warn("Error evaluating binding", e, mapOf("name" to name, "expression" to expression))
                    }
                }
            }
            return Bindings(names)
        }
    }
}
