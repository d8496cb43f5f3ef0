/*
 * Asks Dependencies.classExists whether ParselyEventLogger, referenced in a lambda, resolves.
 */
package fi.selbenix.maggio.library

import fi.selbenix.parsely.ParselyEventLogger

internal object HasParselyCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists { ParselyEventLogger::class.java }
}
