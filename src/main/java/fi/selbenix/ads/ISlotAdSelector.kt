package fi.selbenix.ads

/**
 * Chooses which downloaded slot ad each slot shows next and keeps the state of that choice.
 */
interface ISlotAdSelector {
    fun adDidDisplay(adIdentifier: String, slotName: String)

    /**
     * The counterpart of adDidDisplay, for an ad chosen for the slot but not shown.
     */
    fun adDidNotDisplay(adIdentifier: String, slotName: String)

    fun enableAd(identifier: String)

    /** JSON of the chosen ad, or null when the slot gets none. */
    fun getAd(slot: String): String?

    fun getAdList(): List<SlotAdInfo>?

    fun getState(): String?

    fun release()

    fun setState(state: String)
}
