/*
 * Holds one AdViewProviderRegistry, created with this object and shared across the process.
 */
package fi.selbenix.maggio.library.ads

object AdViewProviderRegistryHolder {
    val adViewProviderRegistry: AdViewProviderRegistry = AdViewProviderRegistry()
}
