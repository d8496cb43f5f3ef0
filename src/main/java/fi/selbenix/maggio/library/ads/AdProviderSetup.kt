/*
 * Registers banner ad providers in the shared registry, then gives them consent strings.
 * configureBannerAdProviders runs setupBannerAdProviders first. It then either forwards the
 * current consent values and subscribes the registry to later changes, or pushes empty strings
 * when no consent object is given. External providers are built by reflection from their classes;
 * one that cannot be built is logged and skipped.
 */
package fi.selbenix.maggio.library.ads

import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig

fun configureBannerAdProviders(config: AppConfig?, privacyPolicyConsent: PrivacyPolicyConsentInterface?) {
    val adProviderSDKConfig = config?.adProviderConfig
    // Runs before the consent push, so the providers registered here get the initial consent strings.
    setupBannerAdProviders(adProviderSDKConfig)
    // With no consent object, the registry still gets a push, with empty strings and an empty key
    // list.
    privacyPolicyConsent?.let {
        val registry = AdViewProviderRegistryHolder.adViewProviderRegistry
        registry.onPrivacyPolicyChanged(
            it.iabString,
            it.usString,
            it.getAcceptedKeys())
        // The registry listens for later consent changes.
        it.addListener(registry)
    } ?: AdViewProviderRegistryHolder.adViewProviderRegistry.onPrivacyPolicyChanged("", "", listOf<String>())
}

private fun createAdProviders(adViewProviderClasses: Collection<Class<out AdViewProvider>>, config: String?): List<AdViewProvider> {
    val array = mutableListOf<AdViewProvider>()
    adViewProviderClasses.forEach {
        try {
            // Needs a public constructor taking a single String. A class without one throws here,
            // and the catch below logs it and moves on.
            val constructor = it.getConstructor(String::class.java)
            array.add(constructor.newInstance(config))
        } catch (error: Exception) {
            Log.error(error)
        }
    }
    return array
}

fun setupBannerAdProviders(config: String?) {
    val adProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry
    val adManager = Provider.adManager.get()
    if (adManager != null) {
        // The built-in provider is registered first under "richie". Because the registry ignores a
        // repeated id, an external provider reporting that id is rejected with a warning.
        adProviderRegistry.registerAdProvider("richie", RichieAdViewProvider(adManager))
    }

    // External providers register in the order the collection yields them, so the first one with a
    // given id wins.
    createAdProviders(Dependencies.externalAdViewProviders(), config).forEach {
        adProviderRegistry.registerAdProvider(it.id, it)
    }
}
