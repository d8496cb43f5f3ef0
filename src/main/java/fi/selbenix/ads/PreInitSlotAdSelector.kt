package fi.selbenix.ads

/**
 * Stands in until a selector script has been loaded: no slot gets an ad.
 */
internal class PreInitSlotAdSelector : ISlotAdSelector {
    override fun adDidDisplay(adIdentifier: String, slotName: String) {}

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {}

    override fun enableAd(identifier: String) {}

    override fun getAd(slot: String): String? = null

    override fun getAdList(): List<SlotAdInfo>? = null

    override fun getState(): String? = null

    override fun release() {}

    /**
     * State given before a script is loaded is dropped, not kept for the real selector.
     */
    override fun setState(state: String) {}
}
