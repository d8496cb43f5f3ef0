/*
 * The state sits under one data-store key as a map of the period start, in epoch milliseconds, and
 * the array of article ids used in it. Nothing is cached: every query reads the store again and
 * checks the clock, so once a period has ended, reads see no used articles even before the map is
 * overwritten.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.interfaces.Clock
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Counts the free articles read in the current period, keeping them in the data store. The period
 * starts with its first free article; when it ends the count starts over and
 * [periodChangeListener] is called.
 */
class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val dataStore: MeterDataStore,
    private val clock: Clock,
    private val scheduleAt: (Date, () -> Unit) -> Unit,
) {
    var periodChangeListener: (() -> Unit)? = null

    val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    val getAccessText: String?
        get() = meterConfig.displayConfig?.getAccessText

    val remainingFreeArticlesStateText: String
        get() = meterConfig.displayConfig?.freeArticlesText?.formattedForCount(numberOfRemainingFreeArticles()) ?: ""

    /**
     * With freeArticlesPerPeriod at 0 this is true from the start, so nothing is ever recorded.
     */
    val areAllFreeArticlesUsed: Boolean
        get() = numberOfRemainingFreeArticles() == 0

    init {
        currentPeriodStart()?.let(::schedulePeriodEnd)
    }

    fun hasAccessTo(publisherId: String): Boolean = usedArticles().contains(publisherId)

    fun numberOfUsedFreeArticles(): Int = usedArticles().size

    /**
     * Clamped at zero when the limit is lowered below the count already used: 3 allowed and 5 used
     * gives 0.
     */
    fun numberOfRemainingFreeArticles(): Int = maxOf(0, freeArticlesPerPeriod - numberOfUsedFreeArticles())

    fun useFreeArticle(publisherId: String) {
        // An article already counted costs no new slot; nothing is recorded once the limit is
        // reached.
        if (hasAccessTo(publisherId) || areAllFreeArticlesUsed) return
        // When no period runs, this article opens one at the current time and its end is
        // scheduled.
        val start = currentPeriodStart() ?: clock.currentDate.time.also(::schedulePeriodEnd)
        dataStore.set(KEY, mapOf(
            PERIOD_START_KEY to start,
            ARTICLES_KEY to (usedArticles() + publisherId).toTypedArray(),
        ))
    }

    fun debug_resetMeter() {
        dataStore.set(KEY, null)
    }

    private fun usedArticles(): List<String> {
        if (currentPeriodStart() == null) return emptyList()
        return (dataStore.get(KEY)?.get(ARTICLES_KEY) as? Array<*>)?.filterIsInstance<String>() ?: emptyList()
    }

    // Null when no period runs: none has started, or the last one has ended.
    private fun currentPeriodStart(): Long? {
        val start = (dataStore.get(KEY)?.get(PERIOD_START_KEY) as? Number)?.toLong() ?: return null
        // With 30 period days a start at 0 ms ends at 2,592,000,000 ms; at that exact time the
        // period already counts as over.
        return start.takeIf { clock.currentDate.time < periodEnd(it) }
    }

    private fun periodEnd(start: Long): Long = start + TimeUnit.DAYS.toMillis(meterConfig.periodDays.toLong())

    private fun schedulePeriodEnd(start: Long) {
        scheduleAt(Date(periodEnd(start))) { periodChangeListener?.invoke() }
    }

    private companion object {
        const val KEY = "news_paywall_meter"
        const val PERIOD_START_KEY = "period_start"
        const val ARTICLES_KEY = "articles"
    }
}
