/*
 * Supplies GoogleAdViewProvider's class; Dependencies.externalAdViewProviders leaves it out on
 * NoClassDefFoundError.
 */
package fi.selbenix.maggio.library

import fi.selbenix.googleads.GoogleAdViewProvider

internal object GoogleAdViewProviderClass : () -> Class<*> {
    override fun invoke(): Class<*> = GoogleAdViewProvider::class.java
}
