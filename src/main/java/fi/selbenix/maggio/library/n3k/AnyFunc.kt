package fi.selbenix.maggio.library.n3k

/**
 * A function of expressions, called with its evaluated arguments.
 */
fun interface AnyFunc {
    /**
     * Arguments come already evaluated, in call order; a null result is allowed.
     */
    fun run(args: List<Any?>): Any?
}
