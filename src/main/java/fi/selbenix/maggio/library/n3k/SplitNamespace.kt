package fi.selbenix.maggio.library.n3k

/**
 * Local names over a shadowed namespace: lookups try the local names first, and writes only ever
 * go to the local names. The item's "self" names are shared down the chain, so modifySelf changes
 * them for every namespace that sees them; copy() takes its own "self".
 */
class SplitNamespace(
    val shadow: EvaluationNamespace,
    names: Map<String, Any?> = emptyMap(),
) : EvaluationNamespaceWritable {
    // A hash map handed in is written through, so the caller sees what was set here.
    @Suppress("UNCHECKED_CAST")
    private val names: MutableMap<String, Any?> =
        if (names is HashMap<*, *>) names as MutableMap<String, Any?> else names.toMutableMap()

    /**
     * containsKey, not a null check: a local name set to null hides the shadowed value instead of
     * falling through.
     */
    override fun get(name: String): Any? =
        if (names.containsKey(name)) names[name] else shadow[name]

    override fun set(name: String, value: Any?) {
        // Null is stored, not removed, so it keeps shadowing the name.
        names[name] = value
    }

    override fun copy(): SplitNamespace {
        // The local names are copied, but the shadow is shared with the original.
        val copied = names.copyMutableMap()
        if (!copied.containsKey("self")) {
            // A "self" inherited from the shadow is copied into the new local names, so modifySelf
            // on the copy cannot change the original's.
            selfNamespace(create = false)?.let { copied["self"] = it.copy() }
        }
        return SplitNamespace(shadow, copied)
    }

    fun getAllLocalValues(): Map<String, Any?> = names.toMap()

    fun modifySelf(modifier: (MutableMap<String, Any>) -> Unit) {
        // A local "self" is created only when neither this namespace nor any SplitNamespace in its
        // shadow chain has one.
        selfNamespace(create = true)?.let { modifier(it.map) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun selfNamespace(create: Boolean): MutableMapNamespace? {
        if (names.containsKey("self")) {
            // A plain map under "self" is converted once and stored back, so later changes go to
            // one object. Any other value makes modifySelf do nothing.
            return when (val self = names["self"]) {
                is MutableMapNamespace -> self
                is Map<*, *> -> MutableMapNamespace((self as Map<String, Any>).toMutableMap()).also { names["self"] = it }
                else -> null
            }
        }
        // The search stops at the first shadow that is not a SplitNamespace.
        return (shadow as? SplitNamespace)?.selfNamespace(create = false)
            ?: if (create) MutableMapNamespace(mutableMapOf()).also { names["self"] = it } else null
    }

    override fun toString(): String = "SplitNamespace(${names.keys} over ${shadow::class.simpleName})"
}

internal fun modifySelf(namespace: SplitNamespace, modifier: (MutableMap<String, Any>) -> Unit) =
    namespace.modifySelf(modifier)
