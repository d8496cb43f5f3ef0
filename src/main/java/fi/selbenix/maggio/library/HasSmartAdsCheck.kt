/*
 * Reports through Dependencies.classExists whether SmartadsAdViewProviderClass is present.
 */
package fi.selbenix.maggio.library

internal object HasSmartAdsCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists(SmartadsAdViewProviderClass)
}
