package fi.selbenix.common.javascript

import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper
import org.mozilla.javascript.lc.type.TypeInfoFactory

/**
 * Runs scripts from the app config (feed filters, merge functions, link parsers, triggers) in one
 * global scope with Rhino, so later scripts see what earlier ones defined.
 */
class JavaScriptEngine {
    /**
     * Made once, and every evaluate and set uses this scope, so globals persist from one script to
     * the next.
     */
    private val scope: ScriptableObject = withContext { it.initStandardObjects() }

    /**
     * The value of the script's last statement: a JS string as a String, a number as a Double, a
     * wrapped Java object unwrapped, undefined as null.
     */
    fun evaluate(script: String): Any? = withContext { context ->
        when (val result = context.evaluateString(scope, script, "script", 1, null)) {
            is Undefined -> null
            is CharSequence -> result.toString()
            is Wrapper -> result.unwrap()
            else -> result
        }
    }

    /** Makes [value] a global named [name] that scripts call through the methods of [type]. */
    fun <T : Any> set(name: String, type: Class<T>, value: T) {
        // The type decides which methods scripts can call on value, whatever the runtime class of
        // value is.
        withContext { ScriptableObject.putProperty(scope, name, NativeJavaObject(scope, value, TypeInfoFactory.GLOBAL.create(type))) }
    }

    /**
     * Nothing is held between calls, because each call exits its context.
     */
    fun close() = Unit

    private fun <R> withContext(block: (Context) -> R): R {
        // Rhino binds a Context to the current thread, so each enter must be paired with an exit
        // on the same thread.
        val context = Context.enter()
        try {
            // Interpreted mode runs scripts without generating JVM bytecode, which Android cannot
            // load.
            context.isInterpretedMode = true
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
