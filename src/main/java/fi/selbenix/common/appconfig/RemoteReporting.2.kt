package fi.selbenix.common.appconfig

/**
 * Wraps the arguments in an event and applies the same first-decision rule.
 */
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
    // Config order matters: an earlier config that decides hides every later one.
    for (config in configs) {
        val action = config.action(event) ?: continue

        return action is RemoteReporting.Action.Enable
    }

    return true
}
