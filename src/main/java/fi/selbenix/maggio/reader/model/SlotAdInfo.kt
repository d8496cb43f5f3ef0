package fi.selbenix.maggio.reader.model

import fi.selbenix.ads.SlotAdFlight

/**
 * A slot ad flight to be shown as its own page before the spread at the given index.
 */
data class SlotAdInfo(val flight: SlotAdFlight, val spreadIndex: Int)
