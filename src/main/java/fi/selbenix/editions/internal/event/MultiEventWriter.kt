/*
 * Fans a single event out to each writer in the collection, in iteration order.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

internal class MultiEventWriter(
    private val writers: Collection<EventWriter>,
) : EventWriter {
    override fun write(event: Event) {
        writers.forEach { it.write(event) }
    }
}
