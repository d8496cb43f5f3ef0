package fi.selbenix.maggio.library.n3k

import java.util.Locale

interface FunctionEnvironment {
    val locale: Locale

    fun isSignedIn(): Boolean
}

/**
 * The expression function isSignedIn(), which asks the environment on each call.
 */
internal val FunctionEnvironment.isSignedIn: AnyFunc
    get() = AnyFunc { args ->
        if (args.isNotEmpty()) throw RunError.BadNumberOfArguments(0, args.size)
        // Asked on every call, not captured, so later evaluations see sign-in changes.
        isSignedIn()
    }
