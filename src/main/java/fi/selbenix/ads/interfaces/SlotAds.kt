package fi.selbenix.ads.interfaces

import fi.selbenix.ads.SlotAdFlight

interface SlotAds {
    fun nextFlightForSlot(slotId: String): SlotAdFlight?

    fun nextFlightForSlots(vararg slotIds: String): SlotAdFlight?

    fun nextFlightForSlots(slotIds: Collection<String>): SlotAdFlight?
}
