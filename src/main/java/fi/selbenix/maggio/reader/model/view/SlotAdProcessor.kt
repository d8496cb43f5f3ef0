/*
 * Decides whether an issue gets slot ads and, if it does, asks the slot ad source for one flight
 * per eligible spread and stores them on the issue model. Issues with one spread or fewer, or with
 * no slot name, are rejected at once. While slot ads are still downloading, the work is handed to
 * a SlotListener; otherwise performPageViews runs straight away. The completion listener is called
 * directly on the early-return paths and at the end of performPageViews.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.model.SlotAdInfo

object SlotAdProcessor {
    @JvmStatic
    fun processAdSlot(adManager: AdManager, issue: IssueViewModel, completionListener: CompletionListener) {
        // The same AdManager serves as the manager, the listener registry and the slot ad source.
        processAdSlot(adManager, adManager, adManager, issue, completionListener)
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener,
    ) {
        // The last spread never takes an ad, so an issue with zero or one spread has nowhere to
        // place one.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }

        val adSlotName = issue.adSlotName
        if (adSlotName == null) {
            completionListener.onComplete()
            return
        }

        // While a download is in progress, flights are not requested now; a SlotListener
        // registered on adManagerListening carries the model, slot name and completion listener
        // instead.
        if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
            adManagerListening.addSlotListener(slotListener(adManagerListening, issue, adSlotName, slotAds, completionListener))
        } else {
            performPageViews(issue, adSlotName, slotAds, completionListener)
        }
    }

    fun interface CompletionListener {
        fun onComplete()
    }

    internal fun performPageViews(model: IssueViewModel, slotName: String, slotAds: SlotAds, completionListener: CompletionListener) {
        val slotPageInfos = ArrayList<SlotAdInfo>()
        // processAdSlot only reaches this point with at least two spreads, so the index is at
        // least 1.
        val lastSpread = model.getSpread(model.spreadCount() - 1)
        for (spread in model.spreads) {
            /* We never display on the last page. */
            if (!spread.noAdsAfter() && spread != lastSpread) {
                Log.debug { "Calling nextFlightForSlot for slot '$slotName', spread index: ${spread.indexInIssue}" }
                // Each call may return a different flight or null, and one call is made per
                // eligible spread.
                val flight = slotAds.nextFlightForSlot(slotName)
                if (flight != null) {
                    Log.debug { "Got flight: $flight" }
                    // The ad is placed after its spread: a flight drawn for spread index 3 is
                    // recorded at position 4.
                    slotPageInfos.add(SlotAdInfo(flight, spread.indexInIssue + 1))
                }
            }
        }
        // All infos are added in one batch before completion is signalled, so the listener sees
        // the finished list.
        model.addSlotInfos(slotPageInfos)
        completionListener.onComplete()
    }

    private fun slotListener(
        adManagerListening: AdManagerListening,
        model: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener,
    ) = SlotListener(adManagerListening, model, slotName, slotAds, completionListener)
}
