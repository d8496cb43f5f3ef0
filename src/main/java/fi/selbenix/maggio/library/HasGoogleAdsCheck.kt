/*
 * Reports through Dependencies.classExists whether GoogleAdViewProviderClass is present.
 */
package fi.selbenix.maggio.library

internal object HasGoogleAdsCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists(GoogleAdViewProviderClass)
}
