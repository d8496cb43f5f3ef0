/*
 * Holds one report: a service name, a message and optional context of any type.
 */
package fi.selbenix.common.appconfig

data class RemoteReportingEvent(val service: String, val message: String, val context: Any?)
