package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import java.lang.reflect.Type
import kotlinx.serialization.Serializable

/** A parameter of every analytics request, whose value the consent decides. */
@Serializable(with = BoundParameterSerializer::class)
@JsonAdapter(BoundParameterGsonDeserializer::class)
interface BoundParameter {
    /**
     * Called once per event, only when a consent is known, and before the event's attributes are
     * added, so an event attribute of the same name replaces what is injected here.
     */
    fun injectIntoContext(context: MutableMap<String, Any>, privacyPolicyConsent: PrivacyPolicyConsentInterface)
}

/** Gson's reader of a bound parameter (the app config's analytics_configuration), in the form [BoundParameterConsent.fromConfig] reads. */
internal class BoundParameterGsonDeserializer : JsonDeserializer<BoundParameter> {
    /**
     * asJsonObject throws on anything but a JSON object.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BoundParameter? =
        BoundParameterConsent.fromConfig(json.asJsonObject)
}

/** Renders an Iterable as a JSON array, each element wrapped like a single value. */
internal class AnalyticsJsonWrapperArray(private val values: Iterable<*>) {
    /**
     * Elements are joined by commas with no spaces. An empty Iterable gives "[]".
     */
    override fun toString(): String = values.joinToString(",", "[", "]") { AnalyticsJsonWrapper(it).toString() }
}
