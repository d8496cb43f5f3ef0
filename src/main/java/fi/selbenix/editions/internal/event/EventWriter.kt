/*
 * Declares a sink that accepts analytics events one at a time.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

interface EventWriter {
    fun write(event: Event)
}
