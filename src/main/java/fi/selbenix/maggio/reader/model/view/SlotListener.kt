package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds

/**
 * Waits for the slot ads being downloaded, then places them in the issue once.
 */
internal class SlotListener(
    private val adManagerListening: AdManagerListening,
    private val model: IssueViewModel,
    private val slotName: String,
    private val slotAds: SlotAds,
    private val completionListener: SlotAdProcessor.CompletionListener,
) : AdManager.SlotListener {
    override fun onAllAdsDownloaded() {
        // Removed before placing, so a further download notice cannot place the same slot's ads
        // twice through this listener.
        adManagerListening.removeSlotListener(this)
        SlotAdProcessor.performPageViews(model, slotName, slotAds, completionListener)
    }
}
