/*
 * Sits between a SwiperView and an origin data source and delegate, and mixes in AdView pages
 * keyed by their swiper index in adViews. Swiper indexes map to origin indexes by subtracting the
 * ads before them, and map back by stepping past each ad. Calls for ad pages are handled by the
 * AdView, and all other calls are forwarded with the mapped index. When a non-ad page appears, the
 * policy may supply an ad, which is inserted right after that page, and later ads shift up by one.
 */
package fi.selbenix.swiper

import android.content.Context
import android.view.View
import fi.selbenix.ads.AdView
import java.util.TreeMap

/**
 * Shows the origin data source's pages with slot ad pages placed between them by the policy. The
 * origin data source and delegate see only their own pages, numbered as they number them.
 */
class AdDisplayingDataSource(private val policy: SwiperSlotAdViewPolicy) :
    Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {
    private var originDataSource: Swiper.DataSource? = null
    private var originDelegate: Swiper.Delegate? = null
    private var swiperView: SwiperView? = null
    private var listener: Swiper.DataSource.Listener? = null
    /**
     * Keys are positions in the combined sequence of pages and ads, not origin indexes, and they
     * are kept sorted.
     */
    private val adViews = TreeMap<Int, AdView>()

    fun setOriginDataSource(dataSource: Swiper.DataSource) {
        originDataSource = dataSource
        dataSource.setListener(this)
    }

    fun setOriginDelegate(delegate: Swiper.Delegate) {
        originDelegate = delegate
    }

    fun setSwiper(swiper: SwiperView) {
        swiperView = swiper
    }

    /**
     * For example, with ads at 2 and 5, swiper page 6 has two ads before it, so it maps to origin
     * page 4.
     */
    private fun originPage(page: Int): Int = page - adViews.headMap(page).size

    /**
     * Walks the ads in ascending order and moves the page past each ad at or before it. For
     * example, with ads at 2 and 5, origin 4 becomes 5 after the ad at 2 and 6 after the ad at 5,
     * giving swiper page 6.
     */
    private fun swiperPage(originPage: Int): Int {
        var page = originPage
        for (adPage in adViews.keys) {
            if (adPage <= page) page++
        }
        return page
    }

    override fun getPageCount(): Int = (originDataSource?.pageCount ?: 0) + adViews.size

    /**
     * An empty View is the fallback when no origin data source is set.
     */
    override fun getContentForPage(page: Int, context: Context): View =
        adViews[page] ?: originDataSource?.getContentForPage(originPage(page), context) ?: View(context)

    override fun onDidRemovePage(view: View, page: Int) {
        // Ad views are not passed on because the origin did not create them.
        if (view !is AdView) {
            originDataSource?.onDidRemovePage(view, originPage(page))
        }
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        this.listener = listener
    }

    override fun onDataChanged() {
        listener?.onDataChanged()
    }

    override fun onPageDidAppear(page: Int) {
        val adView = adViews[page]
        if (adView != null) {
            adView.didAppear()
            return
        }
        originDelegate?.onPageDidAppear(originPage(page))
        // Insertion runs only for non-ad pages, and only after the origin delegate has been told
        // of the appearance.
        insertAdAfter(page)
    }

    override fun onPageDidDisappear(page: Int) {
        val adView = adViews[page]
        if (adView != null) {
            adView.didDisappear()
        } else {
            originDelegate?.onPageDidDisappear(originPage(page))
        }
    }

    override fun onPan(offset: Float, fromPage: Int, toPage: Int) {
        // Pans touching an ad page are dropped, so the origin sees only pans between two of its
        // own pages.
        if (fromPage !in adViews && toPage !in adViews) {
            originDelegate?.onPan(offset, originPage(fromPage), originPage(toPage))
        }
    }

    private fun insertAdAfter(page: Int) {
        val swiper = swiperView ?: return
        // No ad goes after the last page, because page+1 must already exist in the combined count.
        if (page + 1 >= pageCount) {
            return
        }
        val adView = policy.adViewAfterPage(isAdBefore = (page - 1) in adViews, isAdAfter = (page + 1) in adViews) ?: return
        // Copies the later entries with keys raised by one before removing them, so the re-keyed
        // ads don't overwrite each other. The new ad then takes page+1.
        val shifted = adViews.tailMap(page + 1).entries.map { it.key + 1 to it.value }
        adViews.keys.removeAll { it > page }
        adViews.putAll(shifted)
        adViews[page + 1] = adView
        // Inserts one page at page+1 quietly, then completes the update so the pager shows it.
        swiper.insertPagesQuietly(page + 1..page + 1)
        swiper.notifyOfUpdateCompletion()
    }

    /**
     * Reports the position in origin numbering. On an ad page, this is the index of the next
     * origin page; for example, an ad at 2 gives 2.
     */
    override fun getCurrentPage(): Int = originPage(swiperView?.currentPage ?: 0)

    override fun setCurrentPage(page: Int, animated: Boolean) {
        swiperView?.setCurrentPage(swiperPage(page), animated)
    }
}
