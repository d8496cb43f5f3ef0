/*
 * Asks Dependencies.classExists whether FirebaseAnalyticsEventLogger, referenced inside a lambda,
 * resolves at run time.
 */
package fi.selbenix.maggio.library

import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger

internal object HasFirebaseAnalyticsCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists { FirebaseAnalyticsEventLogger::class.java }
}
