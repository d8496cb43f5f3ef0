package fi.selbenix.swiper

import fi.selbenix.ads.AdView

/**
 * Decides where slot ads go between the pages: after a page the reader has seen, when the
 * provider has a flight, and never next to another ad.
 */
class SwiperSlotAdViewPolicy(private val provider: SwiperSlotAdProvider) {
    /**
     * A flight is taken only when neither neighbour is an ad, so a refused place uses up no
     * flight.
     */
    fun adViewAfterPage(isAdBefore: Boolean, isAdAfter: Boolean): AdView? {
        if (isAdBefore || isAdAfter) {
            return null
        }
        return provider.nextFlight()?.let { provider.viewForAdFlight(it) }
    }
}
