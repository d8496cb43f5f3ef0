/*
 * Keeps a stack of context maps that is pushed and popped around nested work. Each message merges
 * the maps in push order, then adds the call's own data, and writes the result to Log at the
 * matching level. Callers need to pair every push with a pop, as in a finally block, or stale
 * context will leak into later messages.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

/**
 * Logs layout problems with the context of the item and node being laid out: each addContext is
 * undone by one popContext.
 */
class StylingLog {
    private val contexts = mutableListOf<Map<String, Any?>>()

    fun addContext(context: Map<String, Any?>) {
        contexts.add(context)
    }

    fun addContextKey(key: String, value: Any?) {
        addContext(mapOf(key to value))
    }

    fun popContext() {
        // Popping an empty stack does nothing instead of throwing.
        contexts.removeLastOrNull()
    }

    fun clearContext() {
        contexts.clear()
    }

    fun debug(message: String, t: Throwable? = null, data: Map<String, Any?>? = null) {
        Log.debug(format(message, t, data))
    }

    fun warn(message: String, t: Throwable? = null, data: Map<String, Any?>? = null) {
        Log.warn(format(message, t, data))
    }

    fun error(message: String, t: Throwable? = null, data: Map<String, Any?>? = null) {
        Log.error(format(message, t, data))
    }

    private fun format(message: String, t: Throwable?, data: Map<String, Any?>?): String {
        // Later maps override earlier ones: [{item=a}, {item=c, node=b}] merges to {item=c,
        // node=b}, and the call's data then overrides that.
        val context = contexts.fold(mutableMapOf<String, Any?>()) { all, map -> all.apply { putAll(map) } }
        data?.let { context.putAll(it) }
        return buildString {
            append(message)
            // Empty context is omitted; the throwable is appended by its toString, so only its
            // class and message appear, not its stack trace.
            if (context.isNotEmpty()) append(" ").append(context)
            t?.let { append(": ").append(it) }
        }
    }
}
