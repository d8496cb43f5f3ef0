/*
 * Supplies the next slot ad flight, if there is one, and builds its AdView.
 */
package fi.selbenix.swiper

import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight

interface SwiperSlotAdProvider {
    fun nextFlight(): SlotAdFlight?

    fun viewForAdFlight(slotAdFlight: SlotAdFlight): AdView
}
