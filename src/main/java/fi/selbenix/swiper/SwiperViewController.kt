/*
 * Wires a swiper together by wrapping the caller's data source and delegate in an
 * AdDisplayingDataSource. That object serves as both data source and delegate for the SwiperView
 * and is exposed as the Swiper. This controller acts as the SwiperSlotAdProvider for the ad view
 * policy, building a black AdView for each flight, while nextFlight always returns null.
 * handleEvent maps list changes onto SwiperView page updates.
 */
package fi.selbenix.swiper

import android.content.Context
import android.graphics.Color

import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

class SwiperViewController(
    private val context: Context,
    dataSource: Swiper.DataSource,
    delegate: Swiper.Delegate
) : SwiperSlotAdProvider {

    val swiperView: SwiperView

    private val adDisplayingDataSource: AdDisplayingDataSource

    val currentPageFlow: SharedFlow<Int>
        get() = swiperView.currentPageFlow

    val swiper: Swiper
        get() = adDisplayingDataSource

    /**
     * The wrapper must exist before SwiperView, which takes it in its constructor; setSwiper can
     * only run once the view exists.
     */
    init {
        val policy = SwiperSlotAdViewPolicy(this)
        adDisplayingDataSource = AdDisplayingDataSource(policy)
        adDisplayingDataSource.setOriginDataSource(dataSource)
        adDisplayingDataSource.setOriginDelegate(delegate)

        swiperView = SwiperView(context, adDisplayingDataSource, adDisplayingDataSource)

        adDisplayingDataSource.setSwiper(swiperView)
    }

    sealed class Event {
        data class EntriesAdded(val indexes: IntRange) : Event()
        data class EntryRemoved(val index: Int) : Event()
        object StateUpdated: Event()
    }

    fun handleEvent(event: Event) {
        when (event) {
            is Event.EntriesAdded -> {
                // Inserts the whole index range; the quiet variants are paired with StateUpdated,
                // which calls notifyOfUpdateCompletion.
                swiperView.insertPagesQuietly(event.indexes)
            }
            is Event.EntryRemoved -> {
                swiperView.removePageQuietly(event.index)
            }
            is Event.StateUpdated -> {
                swiperView.notifyOfUpdateCompletion()
            }
        }
    }

    /**
     * implementes as part of [SwiperSlotAdProvider]
     */
    override fun nextFlight(): SlotAdFlight? {
        // This provider never supplies a flight itself.
        return null
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swiperView.setSwipeEnabled(enabled)
    }

    /**
     * implementes as part of [SwiperSlotAdProvider]
     */
    override fun viewForAdFlight(slotAdFlight: SlotAdFlight): AdView {
        val adView = AdView(context)
        adView.setBackgroundColor(Color.BLACK)
        // Configured with the flight and null as the second argument.
        adView.configure(slotAdFlight, null)
        return adView
    }
}
