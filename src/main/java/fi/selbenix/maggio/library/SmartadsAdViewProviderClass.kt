/*
 * Supplies SmartadsAdViewProvider's class; Dependencies.externalAdViewProviders skips it when
 * resolving throws NoClassDefFoundError.
 */
package fi.selbenix.maggio.library

import fi.selbenix.smartads.SmartadsAdViewProvider

internal object SmartadsAdViewProviderClass : () -> Class<*> {
    override fun invoke(): Class<*> = SmartadsAdViewProvider::class.java
}
