/*
 * Turns a GSON JSON array into a list of RemoteReporting rules, building each rule from its
 * action, its matcher and any nested filter_rules array. deserialize passes the element to
 * filterRules, which calls itself on nested arrays, so rule trees of any depth become nested Rule
 * lists. A missing or unknown action throws, while an object with no recognised matcher key gets
 * Matcher.None.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/** Manual GSON deserializer for [RemoteReporting.Rule] to handle nested filter_rules */
internal class RuleDeserializer : JsonDeserializer<List<RemoteReporting.Rule>> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<RemoteReporting.Rule> = filterRules(json)

    /**
     * The action string is lowercased first, so "Enable" and "ENABLE" both map to Enable; any
     * other string ends in an IllegalStateException from error.
     */
    private fun action(jsonObject: JsonObject): RemoteReporting.Action = when (jsonObject["action"].asString.lowercase()) {
        "enable" -> RemoteReporting.Action.Enable
        "disable" -> RemoteReporting.Action.Disable
        else -> error("Unknown action: ${jsonObject["action"]}")
    }

    private fun filterRules(element: JsonElement): List<RemoteReporting.Rule> {
        val rules = ArrayList<RemoteReporting.Rule>()
        val elements = element.asJsonArray.map { it.asJsonObject }

        for (jsonObject in elements) {
            val action = action(jsonObject)
            val matcher = matcher(jsonObject)

            // If filter_rules is present but is not an array, for example an object or JSON null,
            // the rule gets no child rules rather than failing.
            val filterRules = if (jsonObject.has("filter_rules") &&
                jsonObject["filter_rules"].isJsonArray
            ) {
                filterRules(jsonObject["filter_rules"].asJsonArray)
            } else {
                emptyList()
            }

            rules += RemoteReporting.Rule(action, matcher, filterRules)
        }

        return rules
    }

    /**
     * Keys are checked in a fixed order, so an object with both "all": true and context_key yields
     * All, while "all": false falls through to the later checks.
     */
    private fun matcher(jsonObject: JsonObject): RemoteReporting.Matcher = when {
        jsonObject.has("all") && jsonObject["all"].asBoolean -> RemoteReporting.Matcher.All
        jsonObject.has("context_key") -> {
            val contextKey = jsonObject["context_key"].asString
            if (jsonObject.has("context_value")) {
                val contextValue = jsonObject["context_value"].asString
                RemoteReporting.Matcher.ContextKeyValue(contextKey, contextValue)
            } else {
                RemoteReporting.Matcher.ContextKey(contextKey)
            }
        }
        jsonObject.has("message_has_prefix") -> {
            val messageHasPrefix = jsonObject["message_has_prefix"].asString
            RemoteReporting.Matcher.MessagePrefix(messageHasPrefix)
        }
        else -> RemoteReporting.Matcher.None
    }
}
