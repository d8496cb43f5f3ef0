/*
 * Maps provider ids to AdViewProvider instances and creates ad views through them by id. It pushes
 * the Android context and consent strings to every provider registered at the time of the push. A
 * provider registered later gets neither until the next push.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

public class AdViewProviderRegistry : PrivacyPolicyConsentListener {

    private val registeredAdProviders: MutableMap<String, AdViewProvider> = mutableMapOf()

    private var context: Context? = null

    public fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? {
        // An unknown id gives null rather than an error.
        return registeredAdProviders[adProvider]?.createAdView(adData, width, height)
    }

    public fun registerAdProvider(id: String, adProvider: AdViewProvider) {
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }

        registeredAdProviders[id] = adProvider
    }

    public fun updateContext(currentContext: Context, newContext: Context?) {
        // Only the caller whose context is the stored one may clear it. For example, if A's
        // context is stored, a call with (B, null) is ignored. Any non-null newContext is always
        // applied.
        if (currentContext != context && newContext == null) {
            return
        }
        context = newContext

        registeredAdProviders.values.forEach { it.context = context }
    }

    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        // Overwrites each provider's two consent strings.
        registeredAdProviders.values.forEach { adProvider ->
            adProvider.iabConsentString = iabString
            adProvider.usPrivacyConsentString = usString
        }
    }
}
