package fi.selbenix.common.analytics.http

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import kotlinx.serialization.Serializable

/** A parameter of every analytics request, whose value the consent decides. */
@Serializable(with = BoundParameterSerializer::class)
interface BoundParameter {
    fun injectIntoContext(context: MutableMap<String, Any>, privacyPolicyConsent: PrivacyPolicyConsentInterface)
}

internal typealias HttpEventMustacheBodyRendererLambda = com.samskivert.mustache.Mustache.Lambda

/** Renders an Iterable as a JSON array, each element wrapped like a single value. */
internal class AnalyticsJsonWrapperArray(private val values: Iterable<*>) {
    override fun toString(): String = values.joinToString(",", "[", "]") { AnalyticsJsonWrapper(it).toString() }
}
