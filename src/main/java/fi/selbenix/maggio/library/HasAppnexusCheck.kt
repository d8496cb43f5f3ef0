/*
 * Reports through Dependencies.classExists whether AppnexusAdViewProviderClass is present.
 */
package fi.selbenix.maggio.library

internal object HasAppnexusCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists(AppnexusAdViewProviderClass)
}
