/*
 * Hands out the next ad flight for one or several slot names, or null.
 */
package fi.selbenix.ads.interfaces

import fi.selbenix.ads.SlotAdFlight

interface SlotAds {
    fun nextFlightForSlot(slotName: String): SlotAdFlight?

    fun nextFlightForSlots(vararg slotNames: String): SlotAdFlight?

    fun nextFlightForSlots(slotNames: Collection<String>): SlotAdFlight?
}
