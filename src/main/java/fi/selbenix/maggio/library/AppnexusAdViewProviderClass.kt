/*
 * Supplies AppnexusAdViewProvider's class to Dependencies, which catches NoClassDefFoundError when
 * the class is absent.
 */
package fi.selbenix.maggio.library

import fi.selbenix.appnexus.AppnexusAdViewProvider

internal object AppnexusAdViewProviderClass : () -> Class<*> {
    override fun invoke(): Class<*> = AppnexusAdViewProvider::class.java
}
