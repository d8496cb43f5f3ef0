/*
 * Turns reporting configs into an accept-or-reject decision for one event made of a service, a
 * message and an optional context. Each config first checks its service list, then walks its rule
 * tree in order. A rule whose matcher fits returns the first decision from its nested rules, or
 * its own action if none of them decides. Configs are tried in turn until one of them returns a
 * non-null action.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decides, per reporting service and event, whether reporting is enabled or disabled.
 */
@Serializable
data class RemoteReporting(
    @SerializedName("services")
    val services: Collection<String>,
    @SerializedName("filter_rules")
    @SerialName("filter_rules")
    @JsonAdapter(RuleDeserializer::class)
    val filterRules: List<Rule>
) {
    /**
     * A null result, which comes from an unlisted service without "*" or from no matching rule,
     * lets the caller go on to the next config; top-level rule order sets priority.
     */
    fun action(event: RemoteReportingEvent): Action? {
        if (!services.contains("*") && !services.contains(event.service)) {
            return null
        }
        for (rule in filterRules) {
            val matchedAction = rule.action(event)

            if (matchedAction != null) {
                return matchedAction
            }
        }

        return null
    }

    @Serializable(with = MatcherSerializer::class)
    sealed class Matcher {

        fun matches(event: RemoteReportingEvent) : Boolean {
            when (this) {
                is None -> return false
                is All -> return true
                is MessagePrefix -> return event.message.startsWith(messagePrefix)
                is ContextKey -> return event.context?.safeUncheckedCast<Map<String, Any>>()?.containsKey(key) ?: false
                is ContextKeyValue -> {
                    // A context that does not cast to a string-keyed map yields null here, so the
                    // matcher fails.
                    val context = event.context?.safeUncheckedCast<Map<String, Any>>() ?: return false
                    // Equality is on Any, so a context value of 5 does not match the string "5".
                    return context.containsKey(key) && context[key] == value
                }
            }
        }
        data object None: Matcher()
        data object All: Matcher()
        data class MessagePrefix(val messagePrefix: String): Matcher()
        data class ContextKey(val key: String): Matcher()
        data class ContextKeyValue(val key: String, val value: String): Matcher()
    }

    @Serializable(with = ActionSerializer::class)
    sealed class Action {
        data object Enable: Action()
        data object Disable: Action()
    }

    @Serializable
    data class Rule(
        val action: Action,
        val matcher: Matcher?,
        @SerialName("filter_rules")
        val filterRules: List<Rule> = emptyList()
    ) {

        fun action(event: RemoteReportingEvent): Action? {
            // A null matcher never matches, which skips the rule and all of its children. Example:
            // a parent rule set to Disable on prefix "net" has a child set to Enable on context
            // key "retry". The event "net down" gives Enable when the context has "retry" and
            // Disable when it does not.
            if (matcher != null && matcher.matches(event)) {
                val childResult = filterRules.firstNotNullOfOrNull {
                    it.action(event)
                }

                return childResult ?: this.action
            }

            return null
        }
    }
}

fun shouldAcceptRemoteReportingEvent(
    configs: Collection<RemoteReporting>,
    service: String,
    message: String,
    context: Any?
): Boolean = shouldAcceptRemoteReportingEvent(configs, RemoteReportingEvent(service, message, context))

// The first config that yields an action decides; with no decision the event is accepted.
fun shouldAcceptRemoteReportingEvent(
    configs: Collection<RemoteReporting>,
    event: RemoteReportingEvent
): Boolean {
    for (config in configs) {
        // A null action defers to the next config instead of deciding.
        val action = config.action(event) ?: continue

        return action is RemoteReporting.Action.Enable
    }

    return true
}
